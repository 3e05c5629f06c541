/*
 * Stand-in for the host platform's embedding plug-in point: builds the service of a named model
 * or of a configured one.
 */
package kd.bos.gptas.common.embedding;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public interface EmbeddingFactory {

    EmbeddingService getEmbeddingService(int dimension, String modelName);

    EmbeddingService getEmbeddingService(DynamicEmbeddingModel dynamicEmbeddingModel);
}
