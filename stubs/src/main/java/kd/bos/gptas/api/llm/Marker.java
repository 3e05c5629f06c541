/*
 * Stand-in for the host platform's marker: the tags that open and close a span of LLM output.
 */
package kd.bos.gptas.api.llm;

public class Marker {

    private final String begin;
    private final String end;

    public Marker(String begin, String end) {
        this.begin = begin;
        this.end = end;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }
}
