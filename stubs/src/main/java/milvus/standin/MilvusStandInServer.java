/*
 * Stand-in for a Milvus server: a gRPC server on a localhost port that answers the RPCs the
 * SDK's MilvusServiceClient sends for connect, hasCollection, createCollection, describeCollection,
 * createIndex (and the describeIndex it polls), loadCollection (and the showCollections it polls),
 * insert, search, query, delete and dropCollection. Collections live in memory. search ranks the
 * rows that match the filter by L2 distance (squared, as Milvus reports it); filters are
 * "field in [v, ...]" and "field > n", joined by "&&". A request it cannot serve fails with
 * INVALID_ARGUMENT. Run main to serve alone (port argument, default 19530).
 */
package milvus.standin;

import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MilvusStandInServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s+\\[(.*)]");
    private static final Pattern GREATER = Pattern.compile("(\\w+)\\s*>\\s*(-?\\d+)");

    private final Map<String, Collection> collections = new ConcurrentHashMap<>();

    /** One collection: its schema, index and rows (field name to value). */
    private static class Collection {
        private final CollectionSchema schema;
        private final List<Map<String, Object>> rows = new ArrayList<>();
        private IndexDescription index;

        Collection(CollectionSchema schema) {
            this.schema = schema;
        }
    }

    /**
     * Starts a server on the localhost port (0: a free one); Server.getPort() tells which.
     */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(new MilvusStandInServer())
                .build()
                .start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 19530);
        System.out.println("Milvus stand-in listening on localhost:" + server.getPort());
        server.awaitTermination();
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
        answer(observer, ConnectResponse::getDefaultInstance);
    }

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        answer(observer, () -> BoolResponse.newBuilder()
                .setValue(collections.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        answer(observer, () -> {
            try {
                CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
                if (collections.putIfAbsent(request.getCollectionName(), new Collection(schema)) != null) {
                    throw new IllegalArgumentException("collection already exists: " + request.getCollectionName());
                }
                return Status.getDefaultInstance();
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("bad schema", e);
            }
        });
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request,
            StreamObserver<DescribeCollectionResponse> observer) {
        answer(observer, () -> DescribeCollectionResponse.newBuilder()
                .setCollectionName(request.getCollectionName())
                .setSchema(collection(request.getCollectionName()).schema).build());
    }

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        answer(observer, () -> {
            // The index is recorded as Finished at once and never built, and its field name is not
            // checked against the schema; Milvus builds an index in the background, so its
            // describeIndex can report InProgress before Finished.
            collection(request.getCollectionName()).index = IndexDescription.newBuilder()
                    .setIndexName(request.getIndexName())
                    .setFieldName(request.getFieldName())
                    .addAllParams(request.getExtraParamsList())
                    .setState(IndexState.Finished).build();
            return Status.getDefaultInstance();
        });
    }

    @Override
    public void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> observer) {
        answer(observer, () -> {
            IndexDescription index = collection(request.getCollectionName()).index;
            DescribeIndexResponse.Builder response = DescribeIndexResponse.newBuilder();
            return index == null ? response.build() : response.addIndexDescriptions(index).build();
        });
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        answer(observer, () -> {
            // Only the collection's existence is checked and no loaded state is kept, so search
            // and query here serve a collection that was never loaded, which Milvus refuses.
            collection(request.getCollectionName());
            return Status.getDefaultInstance();
        });
    }

    /** Every collection is in memory, so each named one is reported fully loaded. */
    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        answer(observer, () -> {
            ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder();
            for (String name : request.getCollectionNamesList()) {
                collection(name);
                response.addCollectionNames(name).addInMemoryPercentages(100);
            }
            return response.build();
        });
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        answer(observer, () -> {
            Collection collection = collection(request.getCollectionName());
            int count = request.getNumRows();
            List<Map<String, Object>> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rows.add(new HashMap<>());
            }
            for (FieldData data : request.getFieldsDataList()) {
                List<?> values = values(data);
                for (int i = 0; i < count; i++) {
                    rows.get(i).put(data.getFieldName(), values.get(i));
                }
            }
            // Ids are read from the rows as sent; an autoID primary key gets no generated values
            // here, unlike Milvus, which makes them itself, so each inserted row must carry its
            // own key.
            String key = primaryKey(collection.schema).getName();
            LongArray.Builder ids = LongArray.newBuilder();
            synchronized (collection) {
                for (Map<String, Object> row : rows) {
                    collection.rows.add(row);
                    ids.addData((Long) row.get(key));
                }
            }
            return MutationResult.newBuilder().setInsertCnt(count)
                    .setIDs(IDs.newBuilder().setIntId(ids)).build();
        });
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        answer(observer, () -> {
            Collection collection = collection(request.getCollectionName());
            Predicate<Map<String, Object>> filter = filter(request.getExpr());
            long deleted;
            synchronized (collection) {
                int before = collection.rows.size();
                collection.rows.removeIf(filter);
                deleted = before - collection.rows.size();
            }
            return MutationResult.newBuilder().setDeleteCnt(deleted).build();
        });
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        answer(observer, () -> {
            if (collections.remove(request.getCollectionName()) == null) {
                throw new IllegalArgumentException("collection not found: " + request.getCollectionName());
            }
            return Status.getDefaultInstance();
        });
    }

    @Override
    public void query(QueryRequest request, StreamObserver<QueryResults> observer) {
        answer(observer, () -> {
            Collection collection = collection(request.getCollectionName());
            Map<String, String> params = params(request.getQueryParamsList());
            long offset = Long.parseLong(params.getOrDefault("offset", "0"));
            long limit = Long.parseLong(params.getOrDefault("limit", String.valueOf(Long.MAX_VALUE)));
            List<Map<String, Object>> rows;
            synchronized (collection) {
                rows = collection.rows.stream().filter(filter(request.getExpr()))
                        .skip(offset).limit(limit).collect(Collectors.toList());
            }
            QueryResults.Builder results = QueryResults.newBuilder()
                    .setCollectionName(request.getCollectionName())
                    .addAllOutputFields(request.getOutputFieldsList());
            for (String field : request.getOutputFieldsList()) {
                results.addFieldsData(fieldData(field(collection.schema, field), rows));
            }
            return results.build();
        });
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        answer(observer, () -> {
            Collection collection = collection(request.getCollectionName());
            Map<String, String> params = params(request.getSearchParamsList());
            String vectorField = params.get("anns_field");
            // Only anns_field and topk are read; metric_type and the other search params are
            // ignored and every search ranks by squared L2, where Milvus uses the metric the
            // request or index names.
            int topK = Integer.parseInt(params.get("topk"));
            String key = primaryKey(collection.schema).getName();
            List<Map<String, Object>> candidates;
            synchronized (collection) {
                candidates = collection.rows.stream().filter(filter(request.getDsl())).collect(Collectors.toList());
            }
            SearchResultData.Builder data = SearchResultData.newBuilder().setTopK(topK)
                    .addAllOutputFields(request.getOutputFieldsList());
            LongArray.Builder ids = LongArray.newBuilder();
            List<Map<String, Object>> hits = new ArrayList<>();
            List<float[]> targets = targets(request);
            for (float[] target : targets) {
                Map<Map<String, Object>, Float> distances = new IdentityHashMap<>();
                candidates.forEach(row -> distances.put(row, distance(target, row.get(vectorField))));
                List<Map<String, Object>> nearest = candidates.stream()
                        .sorted(Comparator.comparing(distances::get)).limit(topK).collect(Collectors.toList());
                for (Map<String, Object> row : nearest) {
                    ids.addData((Long) row.get(key));
                    data.addScores(distances.get(row));
                }
                data.addTopks(nearest.size());
                hits.addAll(nearest);
            }
            for (String field : request.getOutputFieldsList()) {
                data.addFieldsData(fieldData(field(collection.schema, field), hits));
            }
            data.setNumQueries(targets.size()).setIds(IDs.newBuilder().setIntId(ids));
            return SearchResults.newBuilder().setCollectionName(request.getCollectionName())
                    .setResults(data).build();
        });
    }

    /** Answers with the value, or fails the call with INVALID_ARGUMENT and the reason. */
    private static <T> void answer(StreamObserver<T> observer, Supplier<T> response) {
        T value;
        try {
            value = response.get();
        } catch (RuntimeException e) {
            // Milvus itself answers most failed requests with an error code and reason inside the
            // response's status on a successful call; here the whole gRPC call fails, so a client
            // sees a transport error instead.
            observer.onError(io.grpc.Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        observer.onNext(value);
        observer.onCompleted();
    }

    private Collection collection(String name) {
        Collection collection = collections.get(name);
        if (collection == null) {
            throw new IllegalArgumentException("collection not found: " + name);
        }
        return collection;
    }

    private static FieldSchema field(CollectionSchema schema, String name) {
        return schema.getFieldsList().stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("field not found: " + name));
    }

    private static FieldSchema primaryKey(CollectionSchema schema) {
        return schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no primary key"));
    }

    private static Map<String, String> params(List<KeyValuePair> pairs) {
        return pairs.stream().collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue, (a, b) -> b));
    }

    /** The rows' values of one field, in the field's wire form. */
    @SuppressWarnings("unchecked")
    private static FieldData fieldData(FieldSchema field, List<Map<String, Object>> rows) {
        List<Object> column = rows.stream().map(row -> row.get(field.getName())).collect(Collectors.toList());
        FieldData.Builder data = FieldData.newBuilder().setFieldName(field.getName())
                .setFieldId(field.getFieldID()).setType(field.getDataType());
        switch (field.getDataType()) {
            case Int64:
                return data.setScalars(ScalarField.newBuilder().setLongData(LongArray.newBuilder()
                        .addAllData((List<Long>) (List<?>) column))).build();
            case VarChar:
                return data.setScalars(ScalarField.newBuilder().setStringData(StringArray.newBuilder()
                        .addAllData((List<String>) (List<?>) column))).build();
            case FloatVector:
                FloatArray.Builder floats = FloatArray.newBuilder();
                column.forEach(vector -> floats.addAllData((List<Float>) vector));
                long dimension = Long.parseLong(params(field.getTypeParamsList()).get("dim"));
                return data.setVectors(VectorField.newBuilder().setDim(dimension).setFloatVector(floats)).build();
            default:
                throw new IllegalArgumentException("unsupported field type: " + field.getDataType());
        }
    }

    /** The values of an inserted field, one per row. */
    private static List<?> values(FieldData data) {
        switch (data.getType()) {
            case Int64:
                return data.getScalars().getLongData().getDataList();
            case VarChar:
                return data.getScalars().getStringData().getDataList();
            case FloatVector:
                // The dimension is taken from the request rather than the schema, and leftover
                // floats that do not fill a whole vector are dropped without complaint; Milvus
                // rejects an insert whose vectors do not match the collection's dimension.
                int dimension = (int) data.getVectors().getDim();
                List<Float> floats = data.getVectors().getFloatVector().getDataList();
                List<List<Float>> vectors = new ArrayList<>();
                for (int i = 0; i + dimension <= floats.size(); i += dimension) {
                    vectors.add(new ArrayList<>(floats.subList(i, i + dimension)));
                }
                return vectors;
            default:
                throw new IllegalArgumentException("unsupported field type: " + data.getType());
        }
    }

    /** The search's target vectors, from the little-endian floats of its placeholder group. */
    private static List<float[]> targets(SearchRequest request) {
        try {
            return PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholders(0).getValuesList()
                    .stream().map(bytes -> {
                        ByteBuffer buffer = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                        float[] vector = new float[buffer.remaining() / Float.BYTES];
                        buffer.asFloatBuffer().get(vector);
                        return vector;
                    }).collect(Collectors.toList());
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("bad placeholder group", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static float distance(float[] target, Object vector) {
        List<Float> row = (List<Float>) vector;
        if (row.size() != target.length) {
            throw new IllegalArgumentException("vector dimension " + target.length + " does not match " + row.size());
        }
        float sum = 0;
        for (int i = 0; i < target.length; i++) {
            float d = target[i] - row.get(i);
            sum += d * d;
        }
        return sum;
    }

    /** The rows an expression selects: terms "field in [v, ...]" or "field > n", joined by "&&". */
    private static Predicate<Map<String, Object>> filter(String expr) {
        Predicate<Map<String, Object>> filter = row -> true;
        if (expr == null || expr.trim().isEmpty()) {
            return filter;
        }
        for (String term : expr.split("&&")) {
            Matcher in = IN.matcher(term.trim());
            Matcher greater = GREATER.matcher(term.trim());
            if (in.matches()) {
                String field = in.group(1);
                Set<String> values = Arrays.stream(in.group(2).split(","))
                        .map(v -> v.trim().replaceAll("^\"|\"$", "")).collect(Collectors.toSet());
                filter = filter.and(row -> values.contains(String.valueOf(row.get(field))));
            } else if (greater.matches()) {
                String field = greater.group(1);
                long bound = Long.parseLong(greater.group(2));
                filter = filter.and(row -> row.get(field) instanceof Number
                        && ((Number) row.get(field)).longValue() > bound);
            } else {
                throw new IllegalArgumentException("unsupported expression: " + term.trim());
            }
        }
        return filter;
    }
}
