/*
 * Stand-in for the host platform's configured embedding model: its LLM type, the AI platform's
 * service number, the dimension and how it batches.
 */
package kd.bos.gptas.api.vector;

public class DynamicEmbeddingModel {

    private long LLMTypeID;
    private String serviceNumber;
    private int dimension;
    private boolean supportBatch;
    private boolean apiDimension;
    private int batchSize;

    public long getLLMTypeID() {
        return LLMTypeID;
    }

    public void setLLMTypeID(long LLMTypeID) {
        this.LLMTypeID = LLMTypeID;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public boolean isSupportBatch() {
        return supportBatch;
    }

    public void setSupportBatch(boolean supportBatch) {
        this.supportBatch = supportBatch;
    }

    public boolean isApiDimension() {
        return apiDimension;
    }

    public void setApiDimension(boolean apiDimension) {
        this.apiDimension = apiDimension;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
