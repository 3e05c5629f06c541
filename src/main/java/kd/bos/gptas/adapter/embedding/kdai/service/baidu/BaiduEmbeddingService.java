/*
 * Converts a Baidu embedding reply into EmbeddingVector objects by overriding the parsing hook of
 * KDAIEmbeddingService. A body without a usage key is rejected as an error. Otherwise, each entry
 * of data becomes one float vector, kept in reply order. Every vector is tagged BAIDU_EMBEDDING_V1
 * and 384, and batch requests are reported as supported.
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

public class BaiduEmbeddingService extends KDAIEmbeddingService {
    // 模型类型常量
    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_V1";
    /**
     * This fixed 384 is what each vector records as its dimension; the parsed list's size is never
     * compared with it.
     */
    public static final int DIMENSION = 384;

    public BaiduEmbeddingService(int dimension) {
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        // Only the presence of usage separates success from failure; a failing body is copied
        // whole into the exception text.
        if (!contentJson.containsKey("usage")) {
            // 判断是否请求报错了
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, "Invalid Baidu embedding response: " + response);
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // The embedding array comes back as JSON text here and is parsed a second time into
            // floats on the next line.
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
        // Reports batch support, unlike BaiduTao8KEmbeddingService.
        return true;
    }


}
