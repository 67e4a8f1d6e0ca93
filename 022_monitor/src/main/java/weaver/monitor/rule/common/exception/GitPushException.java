package weaver.monitor.rule.common.exception;

/**
 * A git push the remote refused or that failed; the message says which ref and why.
 */
public class GitPushException extends RuntimeException {
    public GitPushException(String message) {
        super(message);
    }
}
