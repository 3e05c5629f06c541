/*
 * Talks to the Milvus server for MilvusVectorStore through one MilvusServiceClient: creates and
 * loads a collection, tells its layout, searches it by L2 distance under the store's filters,
 * and passes inserts, deletes, queries and drops on. A failed call becomes a VectorException with
 * the server's message.
 */
package kd.bos.gptas.adapter.vectordb.milvus.client;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every server call is unwrapped by check, so callers get the response data or a VectorException,
 * never a failed R. The one client is made in the constructor and must be released with close.
 */
public class MilvusCollectionManager {

    private static final Log logger = LogFactory.getLog(MilvusCollectionManager.class);

    private final MilvusConfig config;
    private final MilvusServiceClient client;

    public MilvusCollectionManager(MilvusConfig config) {
        this.config = config;
        this.client = new MilvusServiceClient(ConnectParam.newBuilder()
                .withHost(config.getHost())
                .withPort(config.getPort())
                .build());
    }

    /**
     * Creates the collection in the newer layout, with its L2 index, when it is missing, then
     * loads it.
     */
    public void initialize(String collectionName) {
        // The collection is created only when it is missing, but it is loaded every time, because
        // Milvus searches and queries only loaded collections.
        if (!existsCollection(collectionName)) {
            logger.info("Creating Milvus collection: {}", collectionName);
            // id is the primary key with autoID off, so the ids come from the chunks. chunkType is
            // a VarChar of at most 64 characters, and the vector length is fixed by
            // config.getDimension().
            CreateCollectionParam createParam = CreateCollectionParam.newBuilder()
                    .withCollectionName(collectionName)
                    .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64)
                            .withPrimaryKey(true).withAutoID(false).build())
                    .addFieldType(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector)
                            .withDimension(config.getDimension()).build())
                    .addFieldType(FieldType.newBuilder().withName("knowledgeId").withDataType(DataType.Int64).build())
                    .addFieldType(FieldType.newBuilder().withName("repoId").withDataType(DataType.Int64).build())
                    .addFieldType(FieldType.newBuilder().withName("chunkType").withDataType(DataType.VarChar)
                            .withMaxLength(64).build())
                    .addFieldType(FieldType.newBuilder().withName("groupId").withDataType(DataType.Int64).build())
                    .build();
            check(client.createCollection(createParam), GptasErrorCode.VECTOR_STORE_WRITE_ERROR);
            // The index is built after the collection exists; FLAT searches exactly, and its L2
            // metric matches the metric that search asks for.
            check(client.createIndex(CreateIndexParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withFieldName("vector")
                    .withIndexType(IndexType.FLAT)
                    .withMetricType(MetricType.L2)
                    .build()), GptasErrorCode.VECTOR_STORE_WRITE_ERROR);
        }
        check(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(collectionName).build()),
                GptasErrorCode.VECTOR_STORE_READ_ERROR);
    }

    /**
     * The newer layout has a groupId field.
     */
    public boolean isNewVersionCollection(String collectionName) {
        // Collections that initialize creates always have groupId, so this is true for them and
        // false for older collections without it; the answer tells MilvusConverter whether to send
        // a groupId column.
        DescribeCollectionResponse response = check(client.describeCollection(DescribeCollectionParam.newBuilder()
                .withCollectionName(collectionName).build()), GptasErrorCode.VECTOR_STORE_READ_ERROR);
        return response.getSchema().getFieldsList().stream().anyMatch(f -> "groupId".equals(f.getName()));
    }

    public boolean existsCollection(String collectionName) {
        return check(client.hasCollection(HasCollectionParam.newBuilder().withCollectionName(collectionName).build()),
                GptasErrorCode.VECTOR_STORE_READ_ERROR);
    }

    /**
     * The topK nearest rows by L2 distance, filtered by each list that is not empty.
     */
    public SearchResults search(String collectionName, List<Float> vector, List<String> chunkTypes,
            List<Long> knowledgeIds, List<Long> chunkIds, List<Long> groupIds, int topK) {
        // Each null or empty list adds no condition, and the rest are joined with &&. For example,
        // chunkTypes [text] and knowledgeIds [101, 102] give chunkType in ["text"] && knowledgeId
        // in [101,102]. Only chunkType values are quoted.
        List<String> filters = new ArrayList<>(4);
        addFilter(filters, "chunkType", chunkTypes, "\"");
        addFilter(filters, "knowledgeId", knowledgeIds, "");
        addFilter(filters, "id", chunkIds, "");
        addFilter(filters, "groupId", groupIds, "");
        // Only id and knowledgeId are returned per hit, the two values
        // MilvusConverter.toVectorResults reads.
        SearchParam.Builder builder = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(MetricType.L2)
                .withVectorFieldName("vector")
                .withVectors(Collections.singletonList(vector))
                .withTopK(topK)
                .withOutFields(Arrays.asList("id", "knowledgeId"));
        // With no condition at all the expression is left unset, so the search runs over the whole
        // collection.
        if (!filters.isEmpty()) {
            builder.withExpr(String.join(" && ", filters));
        }
        // A single query vector is sent, so the results hold the hits of exactly one query.
        return check(client.search(builder.build()), GptasErrorCode.VECTOR_STORE_READ_ERROR);
    }

    public void insert(InsertParam insertParam) {
        check(client.insert(insertParam), GptasErrorCode.VECTOR_STORE_WRITE_ERROR);
    }

    public void delete(DeleteParam deleteParam) {
        check(client.delete(deleteParam), GptasErrorCode.VECTOR_STORE_DELETE_ERROR);
    }

    public QueryResults query(QueryParam queryParam) {
        return check(client.query(queryParam), GptasErrorCode.VECTOR_STORE_READ_ERROR);
    }

    public void dropCollection(DropCollectionParam dropCollectionParam) {
        check(client.dropCollection(dropCollectionParam), GptasErrorCode.VECTOR_STORE_DELETE_ERROR);
    }

    public void close() {
        client.close();
    }

    private static void addFilter(List<String> filters, String field, List<?> values, String quote) {
        if (values != null && !values.isEmpty()) {
            filters.add(field + " in [" + values.stream().map(v -> quote + v + quote)
                    .collect(Collectors.joining(",")) + "]");
        }
    }

    /**
     * Any status other than Success throws with the server's message. Each caller picks the error
     * code for its kind of call: read for has, describe, load, search and query; write for create
     * and insert; delete for delete and drop.
     */
    private static <T> T check(R<T> response, GptasErrorCode errorCode) {
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(errorCode, response.getMessage());
        }
        return response.getData();
    }
}
