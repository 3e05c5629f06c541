/*
 * Stand-in for the host platform's stream over an iterator of messages: each message passes
 * through the mapping, and closing the stream closes the given resource.
 */
package kd.bos.gptas.common.llm.stream;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Function;

import kd.bos.gptas.api.llm.MessageStream;

public class IterMessageStream implements MessageStream {

    private final Iterator<String> iterator;
    private final Closeable closeable;
    private final Function<String, String> mapping;

    public IterMessageStream(Iterator<String> iterator, Closeable closeable, Function<String, String> mapping) {
        this.iterator = iterator;
        this.closeable = closeable;
        this.mapping = mapping;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return mapping.apply(iterator.next());
    }

    @Override
    public void close() throws IOException {
        closeable.close();
    }
}
