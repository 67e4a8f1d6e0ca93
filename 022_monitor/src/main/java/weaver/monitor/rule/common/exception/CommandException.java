package weaver.monitor.rule.common.exception;

/**
 * A command of the upgrade that failed; its output is in the command log.
 */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
