/*
 * Adapts the generic rerank flow to a Text Embeddings Inference style rerank service: the request
 * is {"query": question, "texts": documents} and the reply a bare JSON array of {"index", "score"}
 * items, highest score first. As in DoubaoRerankService, parseRequest keeps topK on the instance
 * and parseResponse cuts the results to it, 0 meaning no limit.
 */
package kd.bos.gptas.adapter.rerank.kdai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class HuaWeiRerankService extends KDAIRerankService {

    private int topK;

    public HuaWeiRerankService(String rerankNumber) {
        super(rerankNumber);
    }

    @Override
    protected Map<String, Object> parseRequest(String question, int topK, List<String> documents) {
        Map<String, Object> map = new HashMap<>(16);
        this.topK = topK;
        map.put("query", question);
        map.put("texts", documents);
        return map;
    }

    @Override
    protected List<RerankResult> parseResponse(String response) {
        Object contentJson = JSON.parse(response);
        if (!(contentJson instanceof JSONArray)) {
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Invalid huawei rerank response: " + response);
        }
        JSONArray jsonArray = (JSONArray) contentJson;
        int limit = topK == 0 ? jsonArray.size() : topK;
        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size() && i < limit; i++) {
            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(jsonArray.getJSONObject(i).getFloat("score"));
            rerankResult.setOriginIndex(jsonArray.getJSONObject(i).getInteger("index"));
            rerankResult.setRank(i + 1);
            rerankResults.add(rerankResult);
        }
        return rerankResults;
    }
}
