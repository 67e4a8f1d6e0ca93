package weaver.monitor.exception;

/**
 * A step that cannot go on for a reason of the business (e.g. a remote answering an error status).
 */
public class BusinessException extends RuntimeException {
    public BusinessException(String message) {
        super(message);
    }
}
