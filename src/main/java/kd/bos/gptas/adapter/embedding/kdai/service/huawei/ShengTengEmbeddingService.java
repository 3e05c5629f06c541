/*
 * Turns the body returned by an embedding endpoint into vectors, through the parseResponse hook of
 * KDAIEmbeddingService. Each vector is tagged with SHENGTENG_EMBEDDING and a fixed dimension of
 * 1024. The body must be a top-level JSON array, and any other shape yields an empty list rather
 * than an error. The service reports that it does not support batching.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.huawei;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ShengTengEmbeddingService extends KDAIEmbeddingService {

    private static final Log log = LogFactory.getLog(ShengTengEmbeddingService.class);

    public static final int DIMENSION = 1024;

    public static final String MODEL_TYPE = "SHENGTENG_EMBEDDING";

    public ShengTengEmbeddingService(int dimension) {
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // JSON.parse returns a JSONArray only for an array body, so an object body, a scalar or
        // the literal null all skip the loop.
        Object contentJson = JSON.parse(response);
        if(contentJson instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) contentJson;
            List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element must be an object whose "embedding" field is a number array. The
                // field is read back as text and parsed again into a Float list, so
                // [{"embedding":[0.1,0.2]}] yields one vector holding 0.1 and 0.2.
                String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
                List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
                });
                EmbeddingVector vector = new EmbeddingVector();
                vector.setVector(vectorData);
                vector.setModel(MODEL_TYPE);
                // The dimension is the class constant, not the length of the parsed list.
                vector.setDimension(DIMENSION);
                vectors.add(vector);
            }
            // Vectors keep the order of the response array.
            return vectors;
        }

        return Collections.emptyList();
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
