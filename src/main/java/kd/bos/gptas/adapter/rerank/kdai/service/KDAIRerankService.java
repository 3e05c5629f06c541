/*
 * Sends a question and the chunk texts to a rerank service through AIServiceProxy and turns the
 * reply into RerankResult objects bound back to their chunks. rerank splits large inputs into
 * batches. getRerankResults rejects blank chunks, builds the request with parseRequest, checks the
 * proxy's errorCode, records token usage on the aicc_task record and then calls parseResponse.
 * parseRequest, parseResponse and getUsageTokens are the hooks that subclasses override for other
 * wire formats; the rest of the flow is shared.
 */
package kd.bos.gptas.adapter.rerank.kdai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * KDAI rerank 服务
 */
public class KDAIRerankService implements RerankService {
    private static final Log log = LogFactory.getLog(KDAIRerankService.class);
    private static final String AI_SERVICE = "ai";

    private static final String AI_MODULE = "aicc";
    private static final String AI_CLASS = "AiccService";
    private static final String AI_METHOD = "syncService";
    private static OpenApiClient openApiClient;
    /**
     * Names the AICC service that every call invokes; it is fixed for the life of the instance.
     */
    private final String rerankNumber;
    /**
     * Limits how many chunks go into one remote call. It is public and non-final, so it can be
     * changed on each instance.
     */
    public int MAX_BATCH_SIZE = 64;

    public KDAIRerankService(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }

    /**
     * 对问题和知识点进行rerank
     *
     * @param content rerank的问题
     * @param chunks  相关的知识点
     * @param topK    返回最相关的前k个知识点
     * @return 相关的前topK个知识点
     */
    public List<RerankResult> rerank(String content, List<Chunk> chunks, int topK) {

        if (CollectionUtils.isEmpty(chunks)) {
            // 如果知识点为空，则直接返回空
            return new ArrayList<>(1);
        }

        // Batches are reranked independently and then merged. With 150 chunks and a batch size of
        // 64, the calls cover 0-63, 64-127 and 128-149. Each call returns up to topK results; the
        // merge orders them by score, highest first, keeps topK and ranks them from 1, with origin
        // indexes into the whole chunk list.
        if (chunks.size() > MAX_BATCH_SIZE) {
            List<RerankResult> list = new ArrayList<RerankResult>(16);
            // 超过模型限制， 分批rerank
            for (int i = 0; i < chunks.size(); i += MAX_BATCH_SIZE) {
                int end = i + MAX_BATCH_SIZE;
                if (end > chunks.size()) {
                    end = chunks.size();
                }

                // 这里截取原本的chunk范围，获取rerank后的结果
                List<RerankResult> subChunks = getRerankResults(content, chunks.subList(i, end), topK);
                for (RerankResult subChunk : subChunks) {
                    subChunk.setOriginIndex(subChunk.getOriginIndex() + i);
                }
                list.addAll(subChunks);
            }
            list.sort((a, b) -> Float.compare(b.getRelevanceScore(), a.getRelevanceScore()));
            List<RerankResult> topList = topK > 0 && list.size() > topK ? new ArrayList<>(list.subList(0, topK)) : list;
            for (int k = 0; k < topList.size(); k++) {
                topList.get(k).setRank(k + 1);
            }
            return topList;
        } else {
            return getRerankResults(content, chunks, topK);
        }
    }

    /**
     * Makes one remote call for one batch. The blank-content check runs before the try block, so
     * its RuntimeException reaches the caller unwrapped. Any failure inside the try block,
     * including a GptasException from validateResponse or parseResponse, is rewrapped as a
     * GptasException with UNKNOWN_ERROR.
     */
    private List<RerankResult> getRerankResults(String content, List<Chunk> chunks, int topK) {
        Optional<Chunk> emptyChunk = chunks.stream()
                .filter(chunk -> StringUtils.isBlank(chunk.getContent()))
                .findFirst();
        if (emptyChunk.isPresent()) {
            throw new RuntimeException("chunk content mustn't be empty");
        }
        List<String> documents = chunks.stream().map(Chunk::getContent).collect(Collectors.toList());
        // Clamps topK to the document count, so topK 10 with 4 documents sends 4. It is never
        // raised, so 0 or a negative value passes through.
        topK = Math.min(topK, documents.size());

        try {
            Map<String, Object> params = parseRequest(content, topK, documents);
            Map<String, String> context = new HashMap<>();
            // Non-streaming mode makes the whole reply arrive in the single result map read below.
            context.put("stream", "false");
            GptasSourceCodeUtil.addGptasSourceCodeToMap(context);
            String userName = getCurrentUserName();
            log.info("User {} calling embedding service {} with params: {}", userName, rerankNumber,
                    JSON.toJSON(params));

            long startTime = System.currentTimeMillis();
            GptasSourceCodeUtil.addGptasSourceCodeToMap(context);
            Map<String, String> result = AIServiceProxy.invokeAICCService(context, rerankNumber,
                    SerializationUtils.toJsonString(params));

            long duration = System.currentTimeMillis() - startTime;
            log.info("Rerank completed for user {} using {} in {}ms", userName, rerankNumber, duration);

            // 解析响应
            validateResponse(result);
            String response = result.get("result");
            String taskId = result.get("id");
            // Token bookkeeping is best-effort. Any failure here, such as a null or non-numeric
            // task id, is only logged, and the rerank still returns its results.
            try {
                Long usedToken = getUsageTokens(response);
                // Prompt tokens always come from usage.prompt_tokens, whichever subclass is in
                // use. A response without a usage block yields 0, and updateTokens then skips that
                // field.
                Long promptToken = JSONPath.contains(response, "$.usage")?
                        JSONPath.read(response, "$.usage.prompt_tokens", Long.class):Long.valueOf(0L);
                updateTokens(taskId,usedToken,promptToken);
            } catch (Exception ex) {
                log.warn("get usage token failed.", ex);
            }

            // Each origin index must be a valid position in chunks. Otherwise chunks.get throws,
            // and the catch below reports it as a rerank failure.
            List<RerankResult> rerankResults = parseResponse(response);
            for (RerankResult rerankResult : rerankResults) {
                rerankResult.setChunk(chunks.get(rerankResult.getOriginIndex()));
            }
            return rerankResults;

        } catch (Exception e) {
            log.error("Embedding failed", e);
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Rerank failed: " + e.getMessage(), e);
        }
    }

    /**
     * 常规输出
     *      "usage": {
     *     "total_tokens": 33,
     *     "estimated_generation_tokens": 0,
     *     "prompt_tokens": 33,
     *     "estimated_chat_template_tokens": 0,
     *     "completion_tokens": 0
     *   }
     */
    protected Long getUsageTokens(String response) {
        return JSONPath.contains(response, "$.usage")?
                JSONPath.read(response, "$.usage.total_tokens", Long.class) : Long.valueOf(0L);
    }

    /**
     * Writes only positive counts, so a 0 leaves the stored field unchanged. When neither count is
     * positive, the task record is never loaded. taskId must parse as a long.
     */
    private void updateTokens(String taskId, Long usageTokens,Long promptTokens) {
        Map<String ,Object> map = new HashMap<>(16);
        if (null !=usageTokens && usageTokens > 0) {
            map.put("totaltokens", usageTokens);
        }

        if (null !=promptTokens && promptTokens > 0) {
            map.put("prompttokens", promptTokens);
        }

        if(! map.isEmpty()){
            log.info("update taskId {}, totaltokens {} prompttokens {} ", taskId, usageTokens,promptTokens);
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(taskId), "aicc_task");
            for(Map.Entry<String,Object> kv: map.entrySet()){
                taskObject.set(kv.getKey(), kv.getValue() );
            }
            SaveServiceHelper.update(taskObject);
        }
    }

    // 构建请求参数
    protected Map<String, Object> parseRequest(String content, int topK, List<String> documents) {
        Map<String, Object> params = new HashMap<>();
        params.put("query", content);
        params.put("documents", documents);
        // top_n carries the clamped topK, so in this format the service itself limits the number
        // of results.
        params.put("top_n", topK);
        return params;
    }

    private void validateResponse(Map<String, String> result) throws EmbeddingException {
        String errorCode = result.get("errorCode");
        // Only the exact string "0" counts as success; a missing errorCode is treated as an error
        // too.
        if (!"0".equals(errorCode)) {
            String errMessage = result.get("message");
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR,
                    String.format("Rerank service error (code: %s): %s, result: %s", errorCode, errMessage, result.toString()));
        }
    }

    protected List<RerankResult> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        if (!contentJson.containsKey("id")) {
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Invalid Baidu rerank response: " + response);
        }

        // Results are kept in the order the service returns them. Rank is the position in that
        // array plus one, and the origin index comes from each item's index field. For example,
        // [{index:2},{index:0}] gives rank 1 to document 2 and rank 2 to document 0.
        JSONArray jsonArray = contentJson.getJSONArray("results");
        if (jsonArray == null || jsonArray.size() == 0) {
            return new ArrayList<>(1);
        }
        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            Float relevanceScore = jsonArray.getJSONObject(i).getFloat("relevance_score");
            Integer index = jsonArray.getJSONObject(i).getInteger("index");
            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(relevanceScore);
            rerankResult.setOriginIndex(index);
            rerankResult.setRank(i + 1); // rerank模型计算indexRow重排，但仅输出top_k个，从1开始到topK
            rerankResults.add(rerankResult);
        }
        return rerankResults;
    }

    private String getCurrentUserName() {
        // Reads the user from the current RequestContext; the name is used only in log messages.
        return RequestContext.get().getUserName();
    }
}
