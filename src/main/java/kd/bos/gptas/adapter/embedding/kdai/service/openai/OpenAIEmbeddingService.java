/*
 * Reads OpenAI-style embedding responses and tags each vector AZURE_EMBEDDING_ADA_002 with a fixed
 * dimension of 1536. The response is first checked for a "usage" key, which serves as proof of a
 * successful reply. The "data" entries are then turned, in order, into Float vectors. The service
 * reports batch support.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.openai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class OpenAIEmbeddingService extends KDAIEmbeddingService {

    public static final int DIMENSION = 1536;

    public static final String MODEL_TYPE = "AZURE_EMBEDDING_ADA_002";

    public OpenAIEmbeddingService(int dimension) {
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // A body without "usage" is rejected with EMBEDDING_RESPONSE_ERROR, and the whole raw
        // response is appended to the message. The check happens before "data" is touched, so such
        // a body never reaches the loop.
        if (!contentJson.containsKey("usage")) {
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_RESPONSE_ERROR, "Invalid OpenAI embedding response: " + response);
        }

        // With "usage" present but "data" absent, jsonArray is null and the size call throws
        // NullPointerException.
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // Each "embedding" value is re-parsed from its text form into a typed Float list.
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            // All vectors report 1536, independent of the list length.
            vector.setDimension(DIMENSION);
            vectors.add(vector);
        }
        return vectors;
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return DIMENSION;
    }

    @Override
    public boolean supportBatch() {
        return true;
    }
}
