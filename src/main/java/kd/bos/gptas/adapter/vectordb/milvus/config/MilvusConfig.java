/*
 * What the host hands MilvusVectorStore: the Milvus server's host and port, the dimension of the
 * vectors, and the name of the embedding model (part of each collection's name).
 */
package kd.bos.gptas.adapter.vectordb.milvus.config;

public class MilvusConfig {

    private final String host;
    private final int port;
    private final int dimension;
    private final String embeddingName;

    public MilvusConfig(String host, int port, int dimension, String embeddingName) {
        this.host = host;
        this.port = port;
        this.dimension = dimension;
        this.embeddingName = embeddingName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getDimension() {
        return dimension;
    }

    public String getEmbeddingName() {
        return embeddingName;
    }
}
