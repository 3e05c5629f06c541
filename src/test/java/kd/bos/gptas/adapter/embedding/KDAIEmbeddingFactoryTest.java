/*
 * The embedding jobs through KDAIEmbeddingFactory, answered by the AI platform stand-in: choosing
 * the service, embedding one text and a batch, the caches, the token bookkeeping and the failures.
 */
package kd.bos.gptas.adapter.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.adapter.embedding.kdai.KDAIEmbeddingFactory;
import kd.bos.gptas.adapter.embedding.kdai.service.CacheEmbeddingService;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.EmbeddingDBCacheService;
import kd.bos.gptas.common.embedding.EmbeddingTextData;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tests count entries in the shared static BusinessDataServiceHelper.TABLES before and after a
 * call, and read one new entry as one request to the platform. Each test therefore uses texts that
 * no other test embeds, so that a cache hit cannot change a count.
 */
class KDAIEmbeddingFactoryTest {

    private final KDAIEmbeddingFactory factory = new KDAIEmbeddingFactory();

    @BeforeAll
    static void context() {
        RequestContext.get().setUserName("tester");
        RequestContext.get().setTenantId("t1");
    }

    @Test
    void eachNamedModelEmbedsInItsOwnReplyFormat() {
        // Every named model, "None" included, must come back wrapped in CacheEmbeddingService,
        // with a vector as long as dimension() and a positive sum. The lowercase name afterwards
        // shows that names are matched case by case and fail with EMBEDDING_MODEL_ERROR.
        List<String> names = Arrays.asList("AZURE_EMBEDDING_ADA_002", "BAIDU_EMBEDDING_V1",
                "BAIDU_EMBEDDING_BGE_LARGE_ZH", "BAIDU_EMBEDDING_TAO_8K", "KINGDEE_EMBEDDING", "KINGDEE_EMBEDDING_NEW",
                "SHENGTENG_EMBEDDING", "DOUBAO_EMBEDDING", "DOUBAO_EMBEDDING_LARGE", "None");
        for (String name : names) {
            EmbeddingService service = factory.getEmbeddingService(0, name);
            assertTrue(service instanceof CacheEmbeddingService, name);
            EmbeddingVector vector = service.embed("named model text " + name);
            assertEquals(name, service.getModelType());
            assertEquals(service.dimension(), vector.getVector().size(), name);
            float sum = 0;
            for (float value : vector.getVector()) {
                sum += value;
            }
            assertTrue(sum > 0, name);
        }
        EmbeddingException e = assertThrows(EmbeddingException.class,
                () -> factory.getEmbeddingService(0, "baidu_embedding_v1"));
        assertEquals(GptasErrorCode.EMBEDDING_MODEL_ERROR, e.getErrorCode());
    }

    @Test
    void configuredModelsChooseTheirServiceByType() {
        // With apiDimension on, the requested dimension decides the vector length, here 64 values.
        DynamicEmbeddingModel openAi = model(2274975213248610304L, "openai_small", 64, true);
        EmbeddingVector vector = factory.getEmbeddingService(openAi).embed("configured text");
        assertEquals("openai_small", vector.getModel());
        assertEquals(64, vector.getVector().size());

        DynamicEmbeddingModel tei = model(2279835924491665408L, "tei_bge", 384, false);
        assertEquals(384, factory.getEmbeddingService(tei).embed("tei text").getVector().size());
        // The model object is changed after its first service was made; the new service built from
        // it with dimension 512 throws on embed, where 384 succeeded.
        tei.setDimension(512);
        assertThrows(EmbeddingException.class, () -> factory.getEmbeddingService(tei).embed("tei text 2"));

        // An unlisted type id with a named model as its service number still embeds under that
        // named model.
        EmbeddingService named = factory.getEmbeddingService(model(1L, "DOUBAO_EMBEDDING", 2560, false));
        assertEquals("DOUBAO_EMBEDDING", named.embed("named by number").getModel());
    }

    @Test
    void embeddingTheSameTextAgainIsServedFromTheCache() {
        EmbeddingService service = factory.getEmbeddingService(0, "BAIDU_EMBEDDING_V1");
        Set<String> before = new HashSet<>(BusinessDataServiceHelper.TABLES.keySet());
        EmbeddingVector first = service.embed("cache me please");
        Set<String> tasks = new HashSet<>(BusinessDataServiceHelper.TABLES.keySet());
        tasks.removeAll(before);
        assertEquals(1, tasks.size());
        // The new key holds the task id after '#'; the task row records 15 total and 15 prompt
        // tokens for this one text.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(tasks.iterator().next().split("#")[1], "aicc_task");
        assertEquals(15L, task.get("totaltokens"));
        assertEquals(15L, task.get("prompttokens"));

        int count = BusinessDataServiceHelper.TABLES.size();
        // The repeat call adds no entry to TABLES, so it made no request, yet returns the same
        // vector with model BAIDU_EMBEDDING_V1 and dimension 384.
        EmbeddingVector second = service.embed("cache me please");
        assertEquals(count, BusinessDataServiceHelper.TABLES.size());
        assertEquals(first.getVector(), second.getVector());
        assertEquals("BAIDU_EMBEDDING_V1", second.getModel());
        assertEquals(384, second.getDimension());
    }

    @Test
    void batchesSkipStoredTextsAndSplitTheRest() {
        List<String> texts = Arrays.asList("batch one", "batch two", "batch stored", "batch four", "batch five");
        List<Float> stored = Arrays.asList(1f, 0f, 0f);
        // The third text is put in the database cache under its hash before the service exists.
        // That leaves four texts to request, and with batch size 2 that is two requests, hence
        // count + 2.
        new EmbeddingDBCacheService("openai_small")
                .saveToCache(new EmbeddingTextData("batch stored").getHashValue(), stored);
        EmbeddingService service = factory.getEmbeddingService(model(2274975213248610304L, "openai_small", 3, true));

        int count = BusinessDataServiceHelper.TABLES.size();
        List<EmbeddingVector> vectors = service.batchEmbed(texts);
        assertEquals(count + 2, BusinessDataServiceHelper.TABLES.size());
        // The stored vector [1, 0, 0] comes back unchanged at index 2, so results keep the order
        // of the input texts.
        assertEquals(stored, vectors.get(2).getVector());
        for (int i = 0; i < texts.size(); i++) {
            assertEquals(service.embed(texts.get(i)).getVector().size(), vectors.get(i).getVector().size());
        }
        assertEquals(service.embed("batch five").getVector(), vectors.get(4).getVector());
    }

    @Test
    void batchSizeComesFromTheSystemProperty() {
        // With the system property set to 2, five texts go in requests of 2, 2 and 1, so three new
        // entries; the finally block clears the property so other tests keep the default.
        System.setProperty("VECTOR_BATCH_SPLIT_SIZE", "2");
        try {
            int count = BusinessDataServiceHelper.TABLES.size();
            factory.getEmbeddingService(0, "KINGDEE_EMBEDDING_NEW").batchEmbed(Arrays.asList("p1", "p2", "p3", "p4", "p5"));
            assertEquals(count + 3, BusinessDataServiceHelper.TABLES.size());
        } finally {
            System.clearProperty("VECTOR_BATCH_SPLIT_SIZE");
        }
    }

    @Test
    void anUnknownServiceNumberFails() {
        // Building the service with an unknown number succeeds; the failure,
        // EMBEDDING_SERVICE_ERROR, comes only on the first embed.
        EmbeddingService service = factory.getEmbeddingService(model(2274975213248610304L, "no_such_service", 8, true));
        EmbeddingException e = assertThrows(EmbeddingException.class, () -> service.embed("unknown service"));
        assertEquals(GptasErrorCode.EMBEDDING_SERVICE_ERROR, e.getErrorCode());
    }

    /**
     * Every configured model here supports batches with a batch size of 2, so the batch tests can
     * count requests.
     */
    private static DynamicEmbeddingModel model(long type, String number, int dimension, boolean apiDimension) {
        DynamicEmbeddingModel model = new DynamicEmbeddingModel();
        model.setLLMTypeID(type);
        model.setServiceNumber(number);
        model.setDimension(dimension);
        model.setApiDimension(apiDimension);
        model.setSupportBatch(true);
        model.setBatchSize(2);
        return model;
    }
}
