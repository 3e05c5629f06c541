/*
 * Stand-in for the host platform's AI service exception: unchecked, with an error code.
 */
package kd.bos.gptas.common;

public class GptasException extends RuntimeException {

    private final GptasErrorCode errorCode;

    public GptasException(GptasErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public GptasException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public GptasErrorCode getErrorCode() {
        return errorCode;
    }
}
