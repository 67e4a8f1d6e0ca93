package weaver.monitor.controller;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * State of the monitor the UI rules look at: whether rules are being loaded, and whether the
 * monitor is shutting down.
 */
@Component
public class UIController {

    public static volatile boolean isLoadingRules = false;

    public static volatile boolean isShutDown = false;

    @PreDestroy
    public void shutdown() {
        isShutDown = true;
    }
}
