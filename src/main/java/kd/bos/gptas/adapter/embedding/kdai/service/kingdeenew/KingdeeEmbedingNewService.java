/*
 * Parses embedding responses shaped as {"data":[{"embedding":[...]}, ...]} into vectors tagged
 * KINGDEE_EMBEDDING_NEW with a dimension of 1024, through the parseResponse hook of
 * KDAIEmbeddingService. Unlike KingdeeEmbeddingService, it reports batch support.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.kingdeenew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class KingdeeEmbedingNewService extends KDAIEmbeddingService {

    /**
     * This constant is private, so other code can read the value only through dimension().
     */
    private static final int DIMENSION = 1024;
    public static final String MODEL_TYPE = "KINGDEE_EMBEDDING_NEW";

    public KingdeeEmbedingNewService(int dimension) {
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // A missing "data" key gives null here, so the size call on the next line fails with
        // NullPointerException.
        JSONArray jsonArray =  contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // The TypeReference makes fastjson convert every element to Float; for example [0.5,1]
            // becomes 0.5f and 1.0f.
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            // The dimension is the constant, not the measured length of the list.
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
        // true tells callers that several inputs may be embedded in one request.
        return true;
    }
}
