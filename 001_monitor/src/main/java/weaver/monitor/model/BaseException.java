package weaver.monitor.model;

/**
 * A failure to report to the caller with a response code, e.g. ("500", "...").
 */
public class BaseException extends RuntimeException {

    private final String code;

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public BaseException(int code, String message) {
        this(String.valueOf(code), message);
    }

    public BaseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
