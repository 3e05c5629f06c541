/*
 * Stand-in for the host platform's marker-aware stream: splits each message at the markers' tags,
 * drops the tags, and tells for each piece the marker whose span it lies in (null outside).
 */
package kd.bos.gptas.common.llm.marker;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;

public class MarkerAwareMessageStream implements MarkedMessageStream {

    private final MessageStream messageStream;
    private final List<Marker> markers;
    private final LinkedList<String> pieces = new LinkedList<>();
    private final LinkedList<Marker> pieceMarkers = new LinkedList<>();
    /** The marker whose span the stream is in, while splitting. */
    private Marker open;
    /** The marker of the last piece returned. */
    private Marker marker;

    public MarkerAwareMessageStream(MessageStream messageStream, List<Marker> markers) {
        this.messageStream = messageStream;
        this.markers = markers;
    }

    @Override
    public boolean hasNext() {
        while (pieces.isEmpty() && messageStream.hasNext()) {
            split(messageStream.next());
        }
        return !pieces.isEmpty();
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        marker = pieceMarkers.poll();
        return pieces.poll();
    }

    @Override
    public Marker getMarker() {
        return marker;
    }

    @Override
    public void close() throws IOException {
        messageStream.close();
    }

    private void split(String message) {
        String rest = message;
        while (!rest.isEmpty()) {
            int at = -1;
            String tag = null;
            Marker next = null;
            if (open != null) {
                at = rest.indexOf(open.getEnd());
                tag = open.getEnd();
            } else {
                for (Marker candidate : markers) {
                    int i = rest.indexOf(candidate.getBegin());
                    if (i >= 0 && (at < 0 || i < at)) {
                        at = i;
                        tag = candidate.getBegin();
                        next = candidate;
                    }
                }
            }
            if (at < 0) {
                add(rest);
                return;
            }
            add(rest.substring(0, at));
            rest = rest.substring(at + tag.length());
            open = next;
        }
    }

    private void add(String piece) {
        if (!piece.isEmpty()) {
            pieces.add(piece);
            pieceMarkers.add(open);
        }
    }
}
