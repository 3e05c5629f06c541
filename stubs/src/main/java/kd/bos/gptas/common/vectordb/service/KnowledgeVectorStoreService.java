/*
 * Stand-in for the host platform's base of knowledge vector stores.
 */
package kd.bos.gptas.common.vectordb.service;

public abstract class KnowledgeVectorStoreService {

    /**
     * Removes every vector of the entity's store.
     */
    public abstract void deleteAll(String entityId);
}
