package weaver.monitor.exception;

/**
 * Raised when the rule scanner cannot use its scan or scanned directory.
 */
public class MonitorScanException extends MonitorException {

    public MonitorScanException(String message) {
        super(message);
    }
}
