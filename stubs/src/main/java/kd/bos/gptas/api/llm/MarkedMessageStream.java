/*
 * Stand-in for the host platform's message stream that tells which marker the last message lay in.
 */
package kd.bos.gptas.api.llm;

public interface MarkedMessageStream extends MessageStream {

    /**
     * The marker whose span the last message lay in, else null.
     */
    Marker getMarker();
}
