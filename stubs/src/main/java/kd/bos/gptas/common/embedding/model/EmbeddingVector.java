/*
 * Stand-in for the host platform's embedding vector: the floats, their model and dimension.
 */
package kd.bos.gptas.common.embedding.model;

import java.util.List;

public class EmbeddingVector {

    private String model;
    private int dimension;
    private List<Float> vector;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
