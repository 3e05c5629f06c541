/*
 * The LLM jobs through KDAILLMService, answered by the AI platform stand-in: the synchronous
 * answer, the streamed answer that comes back through KDAILLMCallback, and marker-aware streams.
 */
package kd.bos.gptas.adapter.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallback;
import kd.bos.gptas.adapter.llm.kdai.service.KDAILLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.stream.BufferedMessageStream;

class KDAILLMServiceTest {

    /**
     * JUnit makes a new test instance per test method by default, so no test shares this service's
     * state with another.
     */
    private final KDAILLMService service = new KDAILLMService();

    @Test
    void syncLLMFallsBackToTheDefaultPrompt() {
        // A null map and an empty map must both act like a map without promptNumber. The answer is
        // the prompt number in brackets, a space and the input, so p1 and "hello" give "[p1]
        // hello".
        assertEquals("[gptas-default] hello", service.syncLLM("hello", null));
        assertEquals("[gptas-default] hello", service.syncLLM("hello", new HashMap<>()));
        assertEquals("[p1] hello", service.syncLLM("hello", Collections.singletonMap("promptNumber", "p1")));
    }

    @Test
    void theStreamYieldsEveryCalledBackChunkInOrder() throws Exception {
        Map<String, Object> params = Collections.singletonMap("promptNumber", "p2");
        List<String> chunks = new ArrayList<>();
        try (MessageStream stream = service.llm("one two three four", params)) {
            while (stream.hasNext()) {
                chunks.add(stream.next());
            }
        }
        // The prompt prefix comes as its own chunk, then one chunk per word with its trailing
        // space except the last, so the five chunks join to "[p2] one two three four".
        assertEquals(Arrays.asList("[p2] ", "one ", "two ", "three ", "four"), chunks);
    }

    @Test
    void aCallbackForAnUnknownTaskIsRefused() {
        Map<String, Object> result = new HashMap<>();
        result.put("taskId", "404");
        result.put("result", "lost");
        result.put("finish", true);
        // No call here started task "404", so the callback must throw KDBizException even for a
        // finished result rather than drop it.
        assertThrows(KDBizException.class, () -> new KDAILLMCallback().callBack(result));
    }

    @Test
    void markedPiecesCarryTheirMarker() {
        Marker think = new Marker("<think>", "</think>");
        MarkedMessageStream stream = service.markerAware(
                new BufferedMessageStream("a<think>b</think>c"), Collections.singletonList(think));
        assertEquals("a", stream.next());
        // For "a<think>b</think>c" the tags are cut out. getMarker tells about the piece last
        // returned, so it is read after each next: null outside the span, and the very Marker
        // passed in inside it.
        assertNull(stream.getMarker());
        assertEquals("b", stream.next());
        assertSame(think, stream.getMarker());
        assertEquals("c", stream.next());
        assertNull(stream.getMarker());
        assertFalse(stream.hasNext());
    }
}
