/*
 * Converts a Baidu bge-large-zh embedding reply into EmbeddingVector objects by overriding the
 * parsing hook of KDAIEmbeddingService. A body that has no usage key is treated as a failed
 * request. Otherwise, each entry of the data array becomes one vector, in the same order. Every
 * vector is tagged with MODEL_TYPE and DIMENSION, and the service reports batch support.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.baidu;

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

public class BaiduBgeLargeZhEmbeddingService extends KDAIEmbeddingService {
    // 模型类型常量
    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_BGE_LARGE_ZH";
    /**
     * Every returned vector is labelled 1024, whatever the length of the array the service
     * actually sent.
     */
    public static final int DIMENSION = 1024;

    public BaiduBgeLargeZhEmbeddingService(int dimension) {
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        // The presence of usage is the only success test, so any body lacking it ends here with
        // its full text in the exception message.
        if (!contentJson.containsKey("usage")) {
            // 判断是否请求报错了
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, "Invalid Baidu embedding response: " + response);
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // getString returns the embedding array as JSON text, which the next line parses again
            // into a list of floats.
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
        // Reports batch support, like BaiduEmbeddingService and unlike BaiduTao8KEmbeddingService.
        return true;
    }


}
