/*
 * Stand-in for the host platform's error codes of the AI services.
 */
package kd.bos.gptas.common;

public enum GptasErrorCode {
    EMBEDDING_MODEL_ERROR,
    EMBEDDING_ERROR,
    EMBEDDING_SERVICE_ERROR,
    EMBEDDING_RESPONSE_ERROR,
    UNKNOWN_ERROR,
    VECTOR_STORE_READ_ERROR,
    VECTOR_STORE_WRITE_ERROR,
    VECTOR_STORE_DELETE_ERROR
}
