/*
 * Stand-in for the host platform's stream of LLM output messages.
 */
package kd.bos.gptas.api.llm;

import java.io.Closeable;
import java.util.Iterator;

public interface MessageStream extends Iterator<String>, Closeable {
}
