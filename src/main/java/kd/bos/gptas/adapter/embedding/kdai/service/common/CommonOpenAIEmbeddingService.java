/*
 * Parses replies from an OpenAI-compatible embedding endpoint whose settings come from a
 * DynamicEmbeddingModel instead of constants. The model's service number serves as the model type.
 * Its dimension, batch flag, batch size and API-dimension flag pass through unchanged.
 * parseResponse walks the data array in order, turning each embedding into a float list tagged
 * with those configured values.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

/**
 * 通用 OpenAI 兼容向量服务实现
 */
public class CommonOpenAIEmbeddingService extends KDAIEmbeddingService {

    /**
     * Every override reads its setting from this object on each call; nothing is copied or cached
     * in this class.
     */
    private DynamicEmbeddingModel dynamicEmbeddingModel;

    public CommonOpenAIEmbeddingService(DynamicEmbeddingModel dynamicEmbeddingModel) {
        this.dynamicEmbeddingModel = dynamicEmbeddingModel;
    }

    @Override
    public String getModelType() {
        // The service number doubles as the model type, so it is also the model label stamped on
        // every parsed vector.
        return dynamicEmbeddingModel.getServiceNumber();
    }

    @Override
    public int dimension() {
        return dynamicEmbeddingModel.getDimension();
    }

    @Override
    public boolean supportBatch() {
        return dynamicEmbeddingModel.isSupportBatch();
    }

    @Override
    public boolean isApiDimension() {
        return dynamicEmbeddingModel.isApiDimension();
    }

    @Override
    public int batchSize() {
        return dynamicEmbeddingModel.getBatchSize();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Unlike the Baidu services, no usage key is required; only the data array is read.
        JSONObject contentJson = JSON.parseObject(response);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // The embedding field is fetched as JSON text and parsed again into floats.
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(getModelType());
            // The configured dimension is recorded as given and is not checked against the parsed
            // list's size.
            vector.setDimension(dimension());
            vectors.add(vector);
        }
        return vectors;
    }
}
