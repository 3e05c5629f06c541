/*
 * Converts a Baidu tao-8k embedding reply into EmbeddingVector objects by overriding the parsing
 * hook of KDAIEmbeddingService. A body missing the usage key raises an EmbeddingException carrying
 * the raw text. Otherwise, every entry of data yields one float vector, in order, tagged
 * BAIDU_EMBEDDING_TAO_8K and 1024. This is the one Baidu service here that reports no batch
 * support.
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

public class BaiduTao8KEmbeddingService extends KDAIEmbeddingService {
    // 模型类型常量
    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_TAO_8K";
    /**
     * The recorded dimension is always this constant, not the length of the list parsed from the
     * reply.
     */
    public static final int DIMENSION = 1024;

    public BaiduTao8KEmbeddingService(int dimension) {
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        // A reply counts as successful only when it contains usage; anything else stops here.
        if (!contentJson.containsKey("usage")) {
            // 判断是否请求报错了
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, "Invalid Baidu embedding response: " + response);
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // getString yields the embedding as JSON text, so it is parsed again into a float list
            // below.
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
        // Returns false, while the other two Baidu services return true.
        return false;
    }


}
