/*
 * Converts a DouBao embedding reply into EmbeddingVector objects tagged DOUBAO_EMBEDDING and 2560.
 * Each entry of the data array becomes one vector, in the same order. The embedding value is read
 * as JSON text and then parsed into floats. Unlike the Baidu services, no usage check is done, and
 * batch requests are reported as unsupported.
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

public class DouBaoEmbeddingService extends KDAIEmbeddingService {
    // 模型类型常量
    public static final String MODEL_TYPE = "DOUBAO_EMBEDDING";
    /**
     * The length recorded on each vector; the real size of the parsed list is not compared with
     * it.
     */
    public static final int DIMENSION = 2560;

    public DouBaoEmbeddingService(int dimension) {
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // The embedding was read as JSON text above, so it is parsed a second time into a
            // float list here.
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
        // Reports no batch support, while DouBaoLargeEmbeddingService reports true.
        return false;
    }


}
