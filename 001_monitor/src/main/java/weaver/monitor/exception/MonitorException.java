package weaver.monitor.exception;

/**
 * Unchecked failure of the monitor core, such as an invalid rule directory or configuration.
 */
public class MonitorException extends RuntimeException {

    public MonitorException(String message) {
        super(message);
    }

    public MonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
