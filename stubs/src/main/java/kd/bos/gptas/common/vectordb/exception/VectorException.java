/*
 * Stand-in for the host platform's vector store exception.
 */
package kd.bos.gptas.common.vectordb.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class VectorException extends GptasException {

    public VectorException(GptasErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public VectorException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
