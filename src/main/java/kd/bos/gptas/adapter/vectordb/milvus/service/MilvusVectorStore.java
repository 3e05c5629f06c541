/*
 * Stores, searches, pages through and deletes embedding vectors in a Milvus collection named for
 * the tenant, form and embedding model. Client calls go through MilvusCollectionManager and row
 * mapping through MilvusConverter. initialize must run first for each tenant: it opens the tenant's
 * collection and records whether it has the newer schema with group ids, which doSearch and doStore
 * use to choose fields.
 * Writes are checked against the configured dimension and split into batches of 1000, and failed
 * batches are collected instead of thrown. Search results are filtered by a score ceiling.
 */
package kd.bos.gptas.adapter.vectordb.milvus.service;

import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.milvus.client.MilvusCollectionManager;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

/**
 * Milvus向量数据库存储实现
 */
public class MilvusVectorStore extends KnowledgeVectorStoreService {

    private static final Log logger = LogFactory.getLog(MilvusVectorStore.class);

    /**
     * Maximum number of chunks sent in one insert call by doBatchStore.
     */
    private static final int BATCH_SIZE = 1000;

    private final Set<String> initialized = ConcurrentHashMap.newKeySet();
    private final MilvusCollectionManager collectionManager;
    private final MilvusConverter converter;
    private final MilvusConfig config;
    private final String formId;
    /**
     * Written only by initialize, per collection, so it reads false until initialize succeeds for
     * that collection. Until then, searches omit group ids and stores use the older field layout.
     */
    private final Map<String, Boolean> newVersionCollection = new ConcurrentHashMap<>();

    public MilvusVectorStore(MilvusConfig config, String formId) {
        this.config = config;
        this.collectionManager = new MilvusCollectionManager(config);
        this.formId = formId;
        this.converter = new MilvusConverter(formId);
    }

    /**
     * 初始化Milvus向量存储服务
     */
    public synchronized void initialize() throws VectorException {
        // add together with synchronized makes the setup run once per collection, that is per
        // tenant, even under concurrent calls. A VectorException removes the name so that a later
        // call can retry.
        String collectionName = generateCollectionName();
        if (initialized.add(collectionName)) {
            try {
                logger.info("Initializing Milvus collection: {}", collectionName);

                collectionManager.initialize(collectionName);

                newVersionCollection.put(collectionName, collectionManager.isNewVersionCollection(collectionName));
                logger.info("Successfully initialized Milvus collection: {}", collectionName);
            } catch (VectorException e) {
                initialized.remove(collectionName);
                throw e;
            }
        }
    }

    public List<VectorResult> doSearch(VectorQuery query) throws VectorException {
        validateQuery(query);
        long startTime = System.currentTimeMillis();
        String collectionName = generateCollectionName();
        logger.debug("Performing vector search in collection: {}, topK: {}", collectionName, Objects.toString(query.getTopK(), "NULL"));

        try {
            SearchResults results = collectionManager.search(
                    collectionName,
                    query.getQueryVector(),
                    query.getChunkTypes(),
                    query.getKnowledgeIds(),
                    query.getChunkIds(),
                    newVersionCollection.getOrDefault(collectionName, false) ? query.getGroupIds() : null,
                    query.getTopK()
            );

            List<VectorResult> vectorResults = converter.toVectorResults(results);
            // Results from Milvus are converted first and then reduced by the query's score limit;
            // the log reports both counts.
            List<VectorResult> filterVectorResults = filterResults(vectorResults, query.getLimitScore());

            logger.info("Search completed. Results: {}, filtered: {}, cost:{} ms ", vectorResults.size(), filterVectorResults!=null?filterVectorResults.size():0, (System.currentTimeMillis()-startTime));

            return filterVectorResults;

        } catch (Exception e) {
            logger.error("Search operation failed", e);
            throw new VectorException(GptasErrorCode.VECTOR_STORE_READ_ERROR,
                    "Search operation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps one chunk in a list and hands it to the private batch insert. A dimension mismatch
     * throws IllegalArgumentException before the try block and is not wrapped. Insert failures
     * become VECTOR_STORE_WRITE_ERROR.
     */
    public boolean doStore(VectorChunk vectorChunk) throws VectorException {
        validateVector(vectorChunk);

        try {
            logger.debug("Storing single vector chunk with id: {}", vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL");
            doStore(Collections.singletonList(vectorChunk));
            logger.info("Successfully stored vector chunk: {}", vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL");
            return true;
        } catch (Exception e) {
            logger.error("Failed to store vector chunk: " + (vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL"), e);
            throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR,
                    "Store operation failed: " + e.getMessage(), e);
        }
    }

    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) throws VectorException {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            return new Pair<>(new ArrayList<>(1), new ArrayList<>(1));
        }

        logger.info("Starting batch store operation for {} chunks", vectorChunks.size());

        // 验证所有向量
        for (VectorChunk vectorChunk : vectorChunks) {
            validateVector(vectorChunk);
        }

        // 分批处理
        List<VectorChunk> failedChunks = new ArrayList<>();
        List<VectorChunk> succeededChunks = new ArrayList<>();
        List<List<VectorChunk>> batches = partition(vectorChunks, BATCH_SIZE);
        logger.info("Split into {} batches of size {}", batches.size(), BATCH_SIZE);

        // Each batch succeeds or fails as a unit, and the loop continues past failures. With 2500
        // chunks split 1000/1000/500, a failure in the second batch returns 1500 stored and 1000
        // failed.
        for (List<VectorChunk> batch : batches) {
            try {
                doStore(batch);
                succeededChunks.addAll(batch);
                logger.info("Successfully stored batch of {} chunks", batch.size());
            } catch (Exception e) {
                logger.error("Batch store failed for " + batch.size() + " chunks", e);
                failedChunks.addAll(batch);
            }
        }

        if (!failedChunks.isEmpty()) {
            logger.warn("Failed to store {} chunks out of {}", failedChunks.size(), vectorChunks.size());
        }

        // The first element holds the stored chunks and the second the failed ones; both lists are
        // always non-null.
        return new Pair<>(succeededChunks, failedChunks);
    }

    public void delete(String entityId, List<Long> chunkIds) throws VectorException {
        if (chunkIds == null || chunkIds.isEmpty()) {
            return;
        }

        try {
            String collectionName = generateCollectionName();
            logger.debug("Deleting {} chunks from collection: {}", chunkIds.size(), collectionName);

            // Deleting from a collection that does not exist is treated as a no-op, not an error.
            if (!collectionManager.existsCollection(collectionName)) {
                logger.info("Collection {} does not exist, skipping delete operation", collectionName);
                return;
            }

            // Ids 5 and 9, for example, give the filter "id in [5,9]".
            String expr = buildDeleteExpression(chunkIds);
            DeleteParam deleteParam = DeleteParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withExpr(expr)
                    .build();
            collectionManager.delete(deleteParam);

            logger.info("Successfully deleted {} chunks from collection: {}", chunkIds.size(), collectionName);

        } catch (Exception e) {
            logger.error("Failed to delete chunks: " + chunkIds, e);
            throw new VectorException(GptasErrorCode.VECTOR_STORE_DELETE_ERROR,
                    "Delete operation failed: " + e.getMessage(), e);
        }
    }

    public void close() {
        try {
            logger.info("Closing MilvusVectorStore client");
            collectionManager.close();
            logger.info("Successfully closed MilvusVectorStore client");
        } catch (Exception e) {
            logger.error("Error closing Milvus client", e);
        }
    }

    /**
     * 验证单个向量
     */
    private void validateVector(VectorChunk vectorChunk) {
        // Only the vector length is checked, against the dimension from MilvusConfig.
        if (vectorChunk.getVector().size() != config.getDimension()) {
            throw new IllegalArgumentException(
                    "Invalid vector dimension: expected " + config.getDimension() +
                            ", got " + vectorChunk.getVector().size()
            );
        }
    }

    /**
     * 验证查询参数
     */
    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        if (query.getQueryVector() == null && query.getQueryText() == null) {
            throw new IllegalArgumentException("Either query vector or query text must be provided");
        }

        // topK must lie between 1 and 1000 inclusive.
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
    }

    /**
     * 执行实际的存储操作
     */
    private void doStore(List<VectorChunk> vectorChunks) throws VectorException {
        String collectionName = generateCollectionName();
        logger.info("Storing {} vectors in collection: {}", vectorChunks.size(), collectionName);

        // newVersionCollection decides whether the converter emits the newer schema's fields, so
        // the value set by initialize must match the collection.
        List<InsertParam.Field> fields = converter.toMilvusFields(vectorChunks,
                newVersionCollection.getOrDefault(collectionName, false));
        // 构建插入请求
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(generateCollectionName())
                .withFields(fields)
                .build();

        collectionManager.insert(insertParam);
    }

    /**
     * Keeps results whose score is at most limitScore. With a limit of 0.5, scores 0.3 and 0.5
     * stay and 0.7 is dropped.
     */
    private List<VectorResult> filterResults(List<VectorResult> results, float limitScore) {
        return results.stream()
                .filter(r -> r.getScore()<=limitScore)
                .collect(Collectors.toList());
    }

    private String buildDeleteExpression(List<Long> chunkIds) {
        return "id in [" + chunkIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",")) + "]";
    }

    private List<List<VectorChunk>> partition(List<VectorChunk> chunks, int batchSize) {
        List<List<VectorChunk>> batches = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i += batchSize) {
            // Returns subList views of the input, so the input must not be structurally changed
            // while the batches are in use. For example, 2500 chunks with size 1000 give 0-999,
            // 1000-1999 and 2000-2499.
            batches.add(chunks.subList(i, Math.min(chunks.size(), i + batchSize)));
        }
        return batches;
    }

    /**
     * Pages through stored rows using Milvus offset and limit. It returns a map from field name to
     * column list, and the same position in every list refers to the same row.
     */
    public Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit) {
        List<String> outFields = new ArrayList<>();
        outFields.add("id");
        outFields.add("vector");
        outFields.add("knowledgeId");
        outFields.add("repoId");
        // Unlike doSearch, this asks collectionManager for the schema on each call instead of
        // using the flag cached by initialize.
        if (collectionManager.isNewVersionCollection(generateCollectionName())) {
            outFields.add("groupId");
        }

        QueryParam.Builder builder = QueryParam.newBuilder().withCollectionName(generateCollectionName())
                .withOutFields(outFields)
                .withOffset(start)
                .withLimit(limit);

        if (knowledgeIds != null && !knowledgeIds.isEmpty()) {
            String knowledgeIdsExpr = " knowledgeId in ["
                    + (knowledgeIds.stream().map(String::valueOf).collect(Collectors.joining(","))) + "]";
            builder.withExpr(knowledgeIdsExpr);
        }else{
            // With no knowledge ids given, the expression selects every row whose knowledge id is
            // positive.
            builder.withExpr("knowledgeId > 0");
        }
        QueryParam queryParam = builder.build();
        QueryResults queryResults= this.collectionManager.query(queryParam);
        QueryResultsWrapper queryResultsWrapper = new QueryResultsWrapper(queryResults);

        Map<String, List<?>> map = new HashMap<>(16);
        map.put("id", queryResultsWrapper.getFieldWrapper("id").getFieldData());
        map.put("vector", queryResultsWrapper.getFieldWrapper("vector").getFieldData());
        map.put("knowledgeId", queryResultsWrapper.getFieldWrapper("knowledgeId").getFieldData());
        map.put("repoId", queryResultsWrapper.getFieldWrapper("repoId").getFieldData());
        if (collectionManager.isNewVersionCollection(generateCollectionName())) {
            map.put("groupId", queryResultsWrapper.getFieldWrapper("groupId").getFieldData());
        }
        return map;
    }

    /**
     * Account A1, form F and embedding E, for example, give "KM_A1_F_E". Because the account comes
     * from RequestContext, one instance reaches a different collection for each tenant.
     */
    private String generateCollectionName() {
        // 使用租户+表单编码+key作为collection name
        String accountId = RequestContext.get().getAccountId();
        return String.format("KM_%s_%s_%s", accountId, formId, config.getEmbeddingName());
    }

    @Override
    public void deleteAll(String entityId) {
        String collectionName = generateCollectionName();
        DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build();
        collectionManager.dropCollection(dropCollectionParam);
    }

    @FunctionalInterface
    private interface SupplierWithException<T> {
        T get() throws Exception;
    }

}
