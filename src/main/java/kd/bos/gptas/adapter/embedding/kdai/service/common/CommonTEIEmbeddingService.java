/*
 * Adapts a Text Embeddings Inference style endpoint configured by a DynamicEmbeddingModel. The
 * request map built by the base class is reused with its input entry renamed to inputs. The reply
 * is expected to be a bare JSON array of number arrays, one per text. Each inner array must hold
 * exactly the configured number of values, or parsing stops with a KDBizException.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

/**
 * 通用 TEI 向量服务实现
 */
public class CommonTEIEmbeddingService extends KDAIEmbeddingService {

    /**
     * Supplies model type, dimension, batch flag, batch size and API-dimension flag, read afresh
     * on every call.
     */
    private DynamicEmbeddingModel dynamicEmbeddingModel;

    public CommonTEIEmbeddingService(DynamicEmbeddingModel dynamicEmbeddingModel) {
        this.dynamicEmbeddingModel = dynamicEmbeddingModel;
    }

    @Override
    public String getModelType() {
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
    protected Map<String, Object> parseRequest(List<String> texts) {
        Map<String, Object> result = super.parseRequest(texts);
        // Moves the value the base class stored under input to the key inputs and keeps every
        // other entry, so the map returned by super must be modifiable.
        result.put("inputs", result.remove("input"));
        return result;
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // JSON.parse is used rather than parseObject because the body's top level is an array, not
        // an object.
        Object contentJson = JSON.parse(response);
        List<EmbeddingVector> vectorList = new ArrayList<>(16);
        // Any top-level value that is not an array, such as an object, yields an empty list rather
        // than an error.
        if (contentJson instanceof JSONArray) {
            JSONArray jsonArray = ((JSONArray) contentJson);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONArray arrayItem = jsonArray.getJSONArray(i);
                List<Float> vectors = arrayItem.toJavaList(Float.class);
                // For example, with 1024 configured and an item of 768 numbers, this throws and
                // the vectors already built are discarded.
                if (vectors.size() != dimension()) {
                    throw new KDBizException(String.format("embedding parse error，result dimension：%d,config dimension：%d", vectors.size(), dimension()));
                }
                EmbeddingVector vector = new EmbeddingVector();
                vector.setVector(vectors);
                vector.setModel(getModelType());
                vector.setDimension(dimension());
                vectorList.add(vector);
            }
        }
        return vectorList;
    }

}
