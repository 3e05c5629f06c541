/*
 * Adapts the generic rerank flow to a service that takes one query/content pair per document and
 * returns a flat array of scores in input order. parseRequest stores topK on the instance and
 * parseResponse reads it back, so the two must run in that order on the same instance, as the
 * inherited getRerankResults does. Token usage is read from data.token_usage instead of
 * usage.total_tokens.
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class DoubaoRerankService extends KDAIRerankService {

    /**
     * Written by parseRequest and read, and possibly rewritten, by parseResponse; it is never sent
     * to the remote service.
     */
    private int topK;

    public DoubaoRerankService(String rerankNumber) {
        super(rerankNumber);
    }

    @Override
    protected Map<String, Object> parseRequest(String question, int topK, List<String> documents) {
        Map<String, Object> map = new HashMap<>(16);

        // The request has no top-n field, so every document is scored remotely and the result is
        // cut to topK locally in parseResponse.
        List<Map<String, String>> list = new ArrayList<>(16);
        this.topK = topK;
        for (String document : documents) {
            Map<String, String> data = new HashMap<>(16);
            data.put("query", question);
            data.put("content", document);
            list.add(data);
        }

        map.put("datas", list);
        return map;
    }

    @Override
    protected List<RerankResult> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        if (!contentJson.containsKey("request_id")) {
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Invalid doubao rerank response: " + response);
        }

        JSONArray jsonArray = contentJson.getJSONObject("data")
                .getJSONArray("scores");
        if (jsonArray == null || jsonArray.size() == 0) {
            return new ArrayList<>(1);
        }
        // Zero means no limit, so five scores with topK 0 yield five results. The base class has
        // already clamped topK to the document count, so 0 only arrives here when the caller asked
        // for 0.
        if (topK == 0) {
            topK = jsonArray.size();
        }
        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());
        // Scores come in input order, so they are ordered highest first, each keeping its origin
        // index: rank 1 and the topK cut go to the most relevant documents.
        List<Integer> order = IntStream.range(0, jsonArray.size()).boxed()
                .sorted((a, b) -> Float.compare(jsonArray.getFloat(b), jsonArray.getFloat(a)))
                .collect(Collectors.toList());
        for (int i = 0; i < jsonArray.size()&&i<topK; i++) { // 遍历rerank结果
            Float relevanceScore = jsonArray.getFloat(order.get(i));
            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(relevanceScore);
            rerankResult.setOriginIndex(order.get(i));
            rerankResult.setRank(i + 1); // rerank模型计算indexRow重排，但仅输出top_k个，从1开始到topK
            rerankResults.add(rerankResult);
        }
        return rerankResults;
    }

    /**
     * doubao 通用接口 计算token消耗
     * {
     *     "data": {
     *         "scores": [
     *             0.9628906,
     *             0.56396484,
     *             0.08520508,
     *             0.0002848228,
     *             9.981261e-6
     *         ],
     *         "token_usage": 26
     *     },
     *     "request_id": "02177640987683500000000000000000000ffff0a02009508ed6b"
     * }
     */
    @Override
    protected Long getUsageTokens(String response) {
        // Returns 0 when the response has no data object. The base class logs a failure here and
        // does not let it stop the rerank.
        return JSONPath.contains(response, "$.data")?
                JSONPath.read(response, "$.data.token_usage", Long.class) : Long.valueOf(0L);
    }
}
