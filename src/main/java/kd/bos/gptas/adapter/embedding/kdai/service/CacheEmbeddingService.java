/*
 * Decorates another EmbeddingService with caching keyed by the model type and a hash of each text,
 * and passes model type, dimension and batch support through to it unchanged. Single texts go
 * through a shared distributed cache with a 600 expiry. Batches are looked up in
 * EmbeddingDBCacheService, and only the missing texts are sent to the wrapped service. Both paths
 * rebuild a cached vector from the stored floats plus the wrapped service's dimension and model
 * type.
 */
package kd.bos.gptas.adapter.embedding.kdai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.gptas.common.embedding.EmbeddingDBCacheService;
import kd.bos.gptas.common.embedding.EmbeddingTextData;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.util.StringUtils;

public class CacheEmbeddingService implements EmbeddingService {

    private final EmbeddingService embeddingService;

    public CacheEmbeddingService(EmbeddingService embeddingService) {
        this.embeddingService = embeddingService;
    }

    /**
     * One cache is shared by all instances and models; keys include the model type so identical
     * texts embedded by different models don't collide.
     */
    private static final  DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(
                    "EmbeddingCacheServiceCache",
                    new DistributeCacheHAPolicy(false, true));

    @Override
    public EmbeddingVector embed(String text) throws EmbeddingException {

        EmbeddingTextData embeddedTextData = new EmbeddingTextData(text);

        String hashValue = embeddedTextData.getHashValue();

        // Example: model type "None" and hash h give the key "embeddingcache.None.h".
        String key = String.format("embeddingcache.%s.%s", embeddingService.getModelType(), hashValue);

        String value = (String) cache.get(key);

        // A null or empty cached string counts as a miss, so the wrapped service is called
        // instead.
        if (StringUtils.isNotEmpty(value)) {
            // Each hit pushes the expiry out by another 600, so texts that are embedded often stay
            // cached.
            cache.expireAfter(key, 600);
            List<Float>  vector = JSON.parseObject(value, new TypeReference<List<Float>>(){});
            EmbeddingVector embeddingVector = new EmbeddingVector();
            embeddingVector.setDimension(embeddingService.dimension());
            embeddingVector.setModel(embeddingService.getModelType());
            embeddingVector.setVector(vector);
            return embeddingVector;
        }
        EmbeddingVector embeddingVector = embeddingService.embed(text);
        // Only the float list is stored; dimension and model are filled back in from the wrapped
        // service on later hits.
        cache.put(key, JSON.toJSONString(embeddingVector.getVector()), 600);
        return embeddingVector;
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException {

        List<EmbeddingTextData>  textDatas = new ArrayList<>(texts.size());

        for (String text: texts) {
            EmbeddingTextData textData = new EmbeddingTextData(text);
            textDatas.add(textData);
        }

        // Batch lookups use the database-backed cache for this model, not the distributed cache
        // used by embed, and the returned map holds only the hashes that were found.
        Map<String,List<Float>> map = new EmbeddingDBCacheService(getModelType()).loadFromCache(textDatas.stream().map(o -> o.getHashValue()).toArray(String[]::new));

        for (int i=0;i< textDatas.size();i++) {
            EmbeddingTextData textData = textDatas.get(i);
            if (map.containsKey(textData.getHashValue())) {
                EmbeddingVector embeddingVector = new EmbeddingVector();
                embeddingVector.setDimension(embeddingService.dimension());
                embeddingVector.setModel(embeddingService.getModelType());
                embeddingVector.setVector(map.get(textData.getHashValue()));
                textDatas.get(i).setEmbeddingVector(embeddingVector);
            }
        }

        // Insertion order is kept so that the k-th vector returned by the wrapped service can be
        // matched to the k-th missing text.
        Map<EmbeddingTextData, String> noExisting = new LinkedHashMap<>(16);
        for (EmbeddingTextData textData: textDatas) {
            if (textData.getEmbeddingVector() == null) {
                noExisting.put(textData, textData.getText());
            }
        }

        if (!noExisting.isEmpty()) {
            // Assumes the wrapped service returns one vector per text in input order. For texts
            // [a, b, c] with b cached, it receives [a, c], and vector 0 goes to a while vector 1
            // goes to c.
            List<EmbeddingVector> embeddingVectors = embeddingService.batchEmbed(new ArrayList<>(noExisting.values()));
            int k  = 0;
            for (EmbeddingTextData textData: noExisting.keySet()) {
                textData.setEmbeddingVector(embeddingVectors.get(k));
                k++;
            }
        }
        // The output has the same size and order as the input list.
        return textDatas.stream().map(o -> o.getEmbeddingVector()).collect(Collectors.toList());
    }

    @Override
    public String getModelType() {
        return embeddingService.getModelType();
    }

    @Override
    public int dimension() {
        return embeddingService.dimension();
    }

    @Override
    public boolean supportBatch() {
        return embeddingService.supportBatch();
    }
}
