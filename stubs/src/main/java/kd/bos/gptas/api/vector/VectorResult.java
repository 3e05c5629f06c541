/*
 * Stand-in for the host platform's vector search hit: the form, chunk and knowledge it belongs to
 * and its score (a distance: lower is nearer).
 */
package kd.bos.gptas.api.vector;

public class VectorResult {

    private String formId;
    private Long chunkId;
    private Long knowledgeId;
    private float score;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
