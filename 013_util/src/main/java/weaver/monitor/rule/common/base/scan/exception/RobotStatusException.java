package weaver.monitor.rule.common.base.scan.exception;

/**
 * The robot of a machine did not answer or reported a failure, so its data could not be read.
 */
public class RobotStatusException extends Exception {

    public RobotStatusException(String message) {
        super(message);
    }
}
