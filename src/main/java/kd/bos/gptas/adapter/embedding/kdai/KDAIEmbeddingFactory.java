/*
 * Chooses and builds the embedding service for a model, and always returns it wrapped in a
 * CacheEmbeddingService so that callers get cached vectors. Configured models arrive through the
 * DynamicEmbeddingModel method. That method picks a generic OpenAI-style or TEI-style service by
 * the model's LLM type ID. Otherwise it falls back to the deprecated name-based switch, passing
 * the model's dimension and service number as the name. The switch maps each fixed model name to
 * its concrete service, so a service number must equal one of those case labels or the call fails.
 */
package kd.bos.gptas.adapter.embedding.kdai;

import kd.bos.gptas.adapter.embedding.kdai.service.CacheEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.NoneEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduBgeLargeZhEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduTao8KEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.common.CommonOpenAIEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.common.CommonTEIEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoLargeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.huawei.ShengTengEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdee.KingdeeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdeenew.KingdeeEmbedingNewService;
import kd.bos.gptas.adapter.embedding.kdai.service.openai.OpenAIEmbeddingService;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public class KDAIEmbeddingFactory implements EmbeddingFactory {

    /**
     * LLM type ID that routes a dynamic model to CommonOpenAIEmbeddingService, matched by exact
     * long equality in the DynamicEmbeddingModel overload.
     */
    private static final  long EMBEDDING_OPENAI = 2274975213248610304L;

    /**
     * LLM type ID that routes a dynamic model to CommonTEIEmbeddingService, matched the same exact
     * way and checked only after EMBEDDING_OPENAI.
     */
    private static final  long EMBEDDING_HUAWEI_TEI = 2279835924491665408L;

    @SuppressWarnings("all")
    @Override
    @Deprecated
    public EmbeddingService getEmbeddingService(int dimension, String modelName) {
        EmbeddingService embeddingService;
        // A null modelName makes this string switch throw NullPointerException before any case is
        // tried. Matching is exact and case-sensitive, so "baidu_embedding_v1" falls to the
        // default branch.
        switch (modelName) {
            case "AZURE_EMBEDDING_ADA_002":
                embeddingService = new OpenAIEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_V1":
                embeddingService = new BaiduEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_BGE_LARGE_ZH":
                embeddingService = new BaiduBgeLargeZhEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_TAO_8K":
                embeddingService = new BaiduTao8KEmbeddingService(dimension);
                break;
            case "KINGDEE_EMBEDDING":
                embeddingService = new KingdeeEmbeddingService(dimension);
                break;
            case "KINGDEE_EMBEDDING_NEW":
                embeddingService = new KingdeeEmbedingNewService(dimension);
                break;
            case "SHENGTENG_EMBEDDING":
                embeddingService = new ShengTengEmbeddingService(dimension);
                break;
            case "DOUBAO_EMBEDDING":
                embeddingService = new DouBaoEmbeddingService(dimension);
                break;
            case "DOUBAO_EMBEDDING_LARGE":
                embeddingService = new DouBaoLargeEmbeddingService(dimension);
                break;
            // The "None" label comes from NoneEmbeddingService.MODEL_TYPE, which keeps this key
            // and that service's reported model type the same string.
            case NoneEmbeddingService.MODEL_TYPE:
                embeddingService =  new NoneEmbeddingService(dimension);
                break;
            default:
                throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, "Unsupported embedding type: " + modelName);
        }
        // Every concrete service is wrapped, so its vectors are cached under its own
        // getModelType() value.
        return new CacheEmbeddingService(embeddingService);
    }

    @Override
    public EmbeddingService getEmbeddingService(DynamicEmbeddingModel dynamicEmbeddingModel) {
        if (dynamicEmbeddingModel.getLLMTypeID() == EMBEDDING_OPENAI) {
            return new CacheEmbeddingService(new CommonOpenAIEmbeddingService(dynamicEmbeddingModel));
        } else if (dynamicEmbeddingModel.getLLMTypeID() == EMBEDDING_HUAWEI_TEI) {
            return new CacheEmbeddingService(new CommonTEIEmbeddingService(dynamicEmbeddingModel));
        }
        // Any other type ID is treated as a named model. For example, a service number of
        // "DOUBAO_EMBEDDING" with dimension 1024 yields a cached DouBaoEmbeddingService(1024),
        // while an unknown service number throws EmbeddingException.
        return getEmbeddingService(dynamicEmbeddingModel.getDimension(), dynamicEmbeddingModel.getServiceNumber());
    }
}
