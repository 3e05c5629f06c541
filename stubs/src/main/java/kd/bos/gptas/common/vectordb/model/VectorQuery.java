/*
 * Stand-in for the host platform's vector search: the query vector or text, the filters, how many
 * results and the score ceiling.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

public class VectorQuery {

    private List<Float> queryVector;
    private String queryText;
    private List<String> chunkTypes;
    private List<Long> knowledgeIds;
    private List<Long> chunkIds;
    private List<Long> groupIds;
    private int topK;
    private float limitScore;

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public List<String> getChunkTypes() {
        return chunkTypes;
    }

    public void setChunkTypes(List<String> chunkTypes) {
        this.chunkTypes = chunkTypes;
    }

    public List<Long> getKnowledgeIds() {
        return knowledgeIds;
    }

    public void setKnowledgeIds(List<Long> knowledgeIds) {
        this.knowledgeIds = knowledgeIds;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getLimitScore() {
        return limitScore;
    }

    public void setLimitScore(float limitScore) {
        this.limitScore = limitScore;
    }
}
