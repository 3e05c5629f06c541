/*
 * Base for embedding services that call a remote AI service by model type; subclasses supply the
 * model type, the dimension and how the response text becomes vectors. Single and batch calls both
 * end in embeds, and a batch is first split into chunks of batchSize. Each chunk is one remote
 * request, and its results are appended in order. Each request is built by parseRequest, sent with
 * streaming off and checked for an error code. It is then parsed by parseResponse, and its
 * reported token usage is written back to the matching aicc_task record. Any failure that is not
 * an EmbeddingException is logged and rethrown as an EmbeddingException.
 */
package kd.bos.gptas.adapter.embedding.kdai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public abstract class KDAIEmbeddingService implements EmbeddingService {


    private static final  Log log = LogFactory.getLog(KDAIEmbeddingService.class);

    @Override
    public EmbeddingVector embed(String text) throws EmbeddingException {
        // Returns null when the subclass parses no vectors from the response.
        List<EmbeddingVector> vectors = embeds(Collections.singletonList(text));
        return vectors.isEmpty() ? null : vectors.get(0);
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException {
        return splitBatchEmbed(texts);
    }

    private List<EmbeddingVector>  splitBatchEmbed(List<String> texts) {
        List<EmbeddingVector>  result = new ArrayList<>(texts.size());
        List<List<String>> lists = splitChunks(texts, batchSize());
        for (List<String> list : lists) {
            List<EmbeddingVector>  embeddingVectors = embeds(list);
            result.addAll(embeddingVectors);
        }
        return result;
    }

    /**
     * Chunks are subList views of the caller's list, so that list must not be structurally changed
     * while they are in use.
     */
    private List<List<String>> splitChunks(List<String> chunks, int size) {
        List<List<String>> result = new ArrayList<>(16);
        // Example: 40 texts with size 16 give chunks [0,16), [16,32) and [32,40), meaning three
        // remote calls. Size must be positive or i never advances.
        for (int i = 0; i< chunks.size(); i = i + size) {
            List<String> subList = chunks.subList(i, Math.min(i + size, chunks.size()));
            result.add(subList);
        }
        return result;
    }

    private List<EmbeddingVector> embeds(List<String> texts)  {
        try {
            Map<String, Object> params = parseRequest(texts);
            Map<String,String> context = new HashMap<>();
            // Requests a non-streamed call; the vectors are then read from the "result" entry of
            // the returned map.
            context.put("stream","false");
            String userName = getCurrentUserName();
            log.debug("User {} calling embedding service {} with params: {}",
                    userName, getModelType(), JSON.toJSON(params));
            long startTime = System.currentTimeMillis();
            GptasSourceCodeUtil.addGptasSourceCodeToMap(context);
            // The model type doubles as the service identifier for the AI proxy, and the
            // parameters are sent as one JSON string.
            Map<String, String> result = AIServiceProxy.invokeAICCService(context, getModelType(), SerializationUtils.toJsonString(params));
            long duration = System.currentTimeMillis() - startTime;
            log.debug("Embedding completed for user {} using {} in {}ms",
                    userName, getModelType(), duration);
            // Checked before any parsing, so an error response never reaches parseResponse or the
            // token update.
            validateResponse(result);
            String taskId = result.get("id");
            String response = result.get("result");
            List<EmbeddingVector> embeddingVectors = parseResponse(response);
            // Usage handling has its own catch, so a missing or malformed usage block, or a failed
            // task update, is only logged and the parsed vectors are still returned.
            try {
                // When there is no usage object both counts are 0, which updateToken treats as
                // nothing to record.
                Long usedToken = JSONPath.contains(response,"$.usage") ? JSONPath.read(response,"$.usage.total_tokens", Long.class) : 0L;
                Long promptToken = JSONPath.contains(response,"$.usage") ? JSONPath.read(response,"$.usage.prompt_tokens", Long.class) : 0L;
                updateToken(taskId, usedToken, promptToken);
            } catch (Exception ex2) {
                log.warn("get usage token failed.", ex2);
            }
            return embeddingVectors;
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            log.error("Embedding failed", e);
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_ERROR, "Embedding failed: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the texts under "input" and adds "dimension" only when isApiDimension() is true;
     * subclasses may override this to change the request shape.
     */
    protected Map<String, Object> parseRequest(List<String> texts) {
        Map<String, Object> params = new HashMap<>();
        params.put("input", texts);
        if (isApiDimension()) {
            params.put("dimension", dimension());
        }
        return params;
    }

    /**
     * Parses the raw service response into embedding vectors.
     */
    protected abstract List<EmbeddingVector> parseResponse(String response) throws EmbeddingException;

    /**
     * Throws if the service result carries a non-zero error code.
     */
    private void validateResponse(Map<String, String> result) throws EmbeddingException {
        String errorCode = result.get("errorCode");
        // A missing errorCode is also treated as a failure, since null never equals "0".
        if (!"0".equals(errorCode)) {
            String errMessage = result.get("message");
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_SERVICE_ERROR,
                    String.format("Embedding service error (code: %s): %s", errorCode, errMessage));
        }
    }

    private String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

    public int batchSize() {
        // Read per tenant from the VECTOR_BATCH_SPLIT_SIZE system property, defaulting to 16 texts
        // per request.
        return  SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(),"VECTOR_BATCH_SPLIT_SIZE", 16);
    }

    private void updateToken(String taskId, Long tokens, Long promptTokens) {
        Map<String, Object> map = new HashMap<>(16);
        // Zero, negative or null counts are skipped, so a response without usage causes no
        // database access at all.
        if (null != tokens && tokens > 0) {
            map.put("totaltokens", tokens);
        }
        if (null != promptTokens && promptTokens > 0) {
            map.put("prompttokens", promptTokens);
        }
        if (!map.isEmpty()) {
            log.info("update taskId {}, totaltokens {} prompttokens {} ", taskId, tokens, promptTokens);
            // The task id from the service response must be a numeric string; a non-numeric id
            // throws here and is caught and logged by the caller.
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "aicc_task");
            for (Map.Entry<String, Object> kv: map.entrySet()) {
                taskObject.set(kv.getKey(), kv.getValue());
            }
            SaveServiceHelper.update(taskObject);
        }
    }

}
