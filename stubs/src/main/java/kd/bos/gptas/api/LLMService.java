/*
 * Stand-in for the host platform's LLM service interface.
 */
package kd.bos.gptas.api;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;

public interface LLMService {

    MessageStream llm(String input, Map<String, Object> customParams);

    MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers);

    String syncLLM(String input, Map<String, Object> customParams);
}
