package weaver.monitor.util;

import java.io.IOException;

import weaver.monitor.log.Logger;

/**
 * The one place the monitor's rules start external processes; every command is logged before it
 * starts.
 */
public class SecurityProcessProxy {

    private static final Logger logger = Logger.getLogger(SecurityProcessProxy.class);

    public static Process processStart(ProcessBuilder builder) throws IOException {
        logger.debug("start process: {}", builder.command());
        return builder.start();
    }
}
