/*
 * Stand-in for the host platform's stream over an answer already at hand: the text is one message.
 */
package kd.bos.gptas.common.llm.stream;

import kd.bos.gptas.api.llm.MessageStream;

public class BufferedMessageStream implements MessageStream {

    private String text;

    public BufferedMessageStream(String text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        return text != null;
    }

    @Override
    public String next() {
        String message = text;
        text = null;
        return message;
    }

    @Override
    public void close() {
        text = null;
    }
}
