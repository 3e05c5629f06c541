/*
 * Stand-in for the host platform's embedding exception.
 */
package kd.bos.gptas.common.embedding.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class EmbeddingException extends GptasException {

    public EmbeddingException(GptasErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public EmbeddingException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
