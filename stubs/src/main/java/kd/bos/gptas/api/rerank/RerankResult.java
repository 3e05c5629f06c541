/*
 * Stand-in for the host platform's rerank result: a chunk, its place in the input, its score and
 * its rank.
 */
package kd.bos.gptas.api.rerank;

import kd.bos.gptas.api.vector.Chunk;

public class RerankResult {

    private Float relevanceScore;
    private int originIndex;
    private int rank;
    private Chunk chunk;

    public Float getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(Float relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public int getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(int originIndex) {
        this.originIndex = originIndex;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }
}
