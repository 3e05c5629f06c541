/*
 * The rerank jobs through KDAIRerankFactory and its three services, answered by the AI platform
 * stand-in: the choice of service, the order and binding of the results, batches, token
 * bookkeeping and the failures.
 */
package kd.bos.gptas.adapter.rerank.kdai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.rerank.kdai.KDAIRerankFactory;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KDAIRerankFactoryTest {

    /**
     * Each test runs its checks over these three numbers, so all three service classes must meet
     * the same contract.
     */
    private static final List<String> NUMBERS = Arrays.asList("baidu_rerank", "shengteng_rerank", "doubao_rerank");

    private final KDAIRerankFactory factory = new KDAIRerankFactory();

    @BeforeAll
    static void context() {
        RequestContext.get().setUserName("tester");
    }

    @Test
    void theServiceFollowsThePlatformsType() {
        // getClass is compared exactly, so a subclass would fail. An unknown number must throw
        // KDBizException, not give null.
        assertSame(KDAIRerankService.class, factory.getRerankService("baidu_rerank").getClass());
        assertSame(HuaWeiRerankService.class, factory.getRerankService("shengteng_rerank").getClass());
        assertSame(DoubaoRerankService.class, factory.getRerankService("doubao_rerank").getClass());
        assertThrows(KDBizException.class, () -> factory.getRerankService("no_such_rerank"));
    }

    @Test
    void theMostRelevantChunkComesFirstBoundToItsChunk() {
        List<Chunk> chunks = chunks("an invoice lists goods", "the weather is mild", "vector search ranks chunks",
                "search vectors by distance");
        for (String number : NUMBERS) {
            // From four chunks with topK 2 only two results come back, and the one chunk holding
            // "vector search" in that order must be first.
            List<RerankResult> results = factory.getRerankService(number).rerank("vector search", chunks, 2);
            assertEquals(2, results.size(), number);
            assertEquals("vector search ranks chunks", results.get(0).getChunk().getContent(), number);
            for (int i = 0; i < results.size(); i++) {
                RerankResult result = results.get(i);
                // Ranks run 1, 2, ... in list order, and originIndex points into the input list at
                // the very Chunk object passed in.
                assertEquals(i + 1, result.getRank(), number);
                assertSame(chunks.get(result.getOriginIndex()), result.getChunk(), number);
            }
            assertTrue(results.get(0).getRelevanceScore() >= results.get(1).getRelevanceScore(), number);
        }
    }

    @Test
    void largeInputsGoInBatchesAndTokensAreRecorded() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            texts.add("document " + i);
        }
        for (String number : NUMBERS) {
            // Task keys are taken before each call and subtracted after it, so tasks left by the
            // previous service in the loop are not counted.
            Set<String> before = new HashSet<>(BusinessDataServiceHelper.TABLES.keySet());
            List<Chunk> chunks = chunks(texts.toArray(new String[0]));
            List<RerankResult> results = factory.getRerankService(number).rerank("document 65", chunks, 3);
            Set<String> tasks = new HashSet<>(BusinessDataServiceHelper.TABLES.keySet());
            tasks.removeAll(before);
            assertEquals(3, results.size(), number);
            // The best hit must win over all 70 chunks and its originIndex must index the full
            // input list, so results of the separate requests are merged before ranking.
            assertEquals("document 65", results.get(0).getChunk().getContent(), number);
            for (int i = 0; i < results.size(); i++) {
                assertEquals(i + 1, results.get(i).getRank(), number);
                assertSame(chunks.get(results.get(i).getOriginIndex()), results.get(i).getChunk(), number);
            }
            assertTrue(results.get(1).getRelevanceScore() >= results.get(2).getRelevanceScore(), number);
            // Exactly two new task keys for 70 chunks means each service sends the input as two
            // requests and records each as a task.
            assertEquals(2, tasks.size(), number);
            // The shengteng_rerank service is left out of the token check, so its tasks need only
            // exist.
            if (!"shengteng_rerank".equals(number)) {
                for (String task : tasks) {
                    // The part of the key after "#" is the id loaded from aicc_task. totaltokens
                    // must be a Long, or the cast throws, and it must be above zero.
                    Object tokens = BusinessDataServiceHelper.loadSingle(task.split("#")[1], "aicc_task")
                            .get("totaltokens");
                    assertTrue((Long) tokens > 0, number);
                }
            }
        }
    }

    @Test
    void blankEmptyAndFailedRequests() {
        RerankService service = factory.getRerankService("baidu_rerank");
        assertTrue(service.rerank("q", new ArrayList<>(), 3).isEmpty());
        // An empty list gives an empty result, but a chunk whose content is only a space makes
        // rerank throw.
        assertThrows(RuntimeException.class, () -> service.rerank("q", chunks("text", " "), 3));
        // Built directly, a service with an unknown number fails with GptasException, whereas the
        // factory throws KDBizException for one.
        assertThrows(GptasException.class, () -> new KDAIRerankService("no_such_rerank").rerank("q", chunks("a"), 1));
        GptasException e = assertThrows(GptasException.class,
                () -> new HuaWeiRerankService("shengteng_rerank").parseResponse("{\"error\": \"overloaded\"}"));
        assertTrue(e.getMessage().contains("Invalid huawei rerank response"));
    }

    private static List<Chunk> chunks(String... contents) {
        List<Chunk> chunks = new ArrayList<>();
        for (String content : contents) {
            Chunk chunk = new Chunk();
            // The cast gives a long that boxes to Long; ids thus equal list positions 0, 1, 2 and
            // match originIndex.
            chunk.setId((long) chunks.size());
            chunk.setContent(content);
            chunks.add(chunk);
        }
        return chunks;
    }
}
