package weaver.monitor.rule.common.ui.services.secondev.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs the secondev jobs a restart or an upgrade starts without waiting for them.
 */
public class AsynTaskUtil {

    private static final ExecutorService AUTO_SETUP_EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "secondev-auto-setup");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getAutoSetupExecutor() {
        return AUTO_SETUP_EXECUTOR;
    }
}
