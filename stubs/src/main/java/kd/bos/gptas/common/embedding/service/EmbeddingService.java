/*
 * Stand-in for the host platform's embedding service interface.
 */
package kd.bos.gptas.common.embedding.service;

import java.util.List;

import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public interface EmbeddingService {

    EmbeddingVector embed(String text) throws EmbeddingException;

    List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException;

    String getModelType();

    int dimension();

    boolean supportBatch();

    /**
     * Whether the remote API is told the dimension to embed in.
     */
    default boolean isApiDimension() {
        return false;
    }
}
