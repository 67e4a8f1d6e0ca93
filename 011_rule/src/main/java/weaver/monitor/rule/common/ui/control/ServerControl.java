package weaver.monitor.rule.common.ui.control;

/**
 * The install operations on the servers. Its class is the lock they share, so that one install
 * (or continued install) runs at a time.
 */
public final class ServerControl {

    private ServerControl() {
    }
}
