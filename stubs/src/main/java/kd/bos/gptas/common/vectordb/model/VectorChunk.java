/*
 * Stand-in for the host platform's chunk with its embedding vector, as the vector store takes it.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

import kd.bos.gptas.api.vector.Chunk;

public class VectorChunk {

    private Chunk chunk;
    private List<Float> vector;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
