package weaver.monitor.exception;

/**
 * A control's failure that the caller sees as a server error (HTTP 500), the cause kept.
 */
public class HttpInternalServerErrorException extends RuntimeException {

    public HttpInternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
