/*
 * Converts a DouBao large-model embedding reply into EmbeddingVector objects tagged
 * DOUBAO_EMBEDDING_LARGE and 2048. The entries of data are read in order, and each embedding is
 * parsed from JSON text into a float list. No usage key is checked before reading. This service
 * reports batch support.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.doubao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class DouBaoLargeEmbeddingService extends KDAIEmbeddingService {
    // 模型类型常量
    public static final String MODEL_TYPE = "DOUBAO_EMBEDDING_LARGE";
    /**
     * Every vector records 2048 as its dimension whatever the parsed length; this differs from
     * DouBaoEmbeddingService's 2560.
     */
    public static final int DIMENSION = 2048;

    public DouBaoLargeEmbeddingService(int dimension) {
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // getString returns the embedding array as text, which the next line turns back into
            // floats.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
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
        // Reports batch support, unlike DouBaoEmbeddingService.
        return true;
    }


}
