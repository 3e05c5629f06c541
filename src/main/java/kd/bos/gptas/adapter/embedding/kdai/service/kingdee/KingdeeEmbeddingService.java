/*
 * Converts an embedding response object into vectors tagged KINGDEE_EMBEDDING with a fixed
 * dimension of 768, through the parseResponse hook of KDAIEmbeddingService. The service reports
 * that it does not support batching.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class KingdeeEmbeddingService extends KDAIEmbeddingService {


    public static final int DIMENSION = 768;

    public static final String MODEL_TYPE = "KINGDEE_EMBEDDING";

    public KingdeeEmbeddingService(int dimension) {
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // The body must be an object with a "data" array. If the key is absent, fastjson returns
        // null here and the size call below throws NullPointerException.
        JSONArray jsonArray =  contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each entry's "embedding" value is read as text, then parsed again as a JSON list.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            // The dimension is the fixed 768, whatever the parsed list length is.
            vector.setDimension(DIMENSION);
            vectors.add(vector);
        }
        // Output order matches the order of the "data" entries.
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
        return false;
    }
}
