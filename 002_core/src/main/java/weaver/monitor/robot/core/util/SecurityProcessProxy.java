package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The one place the robot starts external processes; every command is logged before it starts.
 */
public class SecurityProcessProxy {

    private static final Logger logger = LogManager.getLogger(SecurityProcessProxy.class);

    public static Process processStart(ProcessBuilder builder) throws IOException {
        logger.debug("start process: {}", builder.command());
        return builder.start();
    }

    public static Process runtimeExec(String command) throws IOException {
        logger.debug("exec: {}", command);
        return Runtime.getRuntime().exec(command);
    }

    public static Process runtimeExec(String[] cmdarray) throws IOException {
        return runtimeExec(cmdarray, null, null);
    }

    public static Process runtimeExec(String command, String[] envp, File dir) throws IOException {
        logger.debug("exec: {} in {}", command, dir);
        return Runtime.getRuntime().exec(command, envp, dir);
    }

    public static Process runtimeExec(String[] cmdarray, String[] envp, File dir) throws IOException {
        logger.debug("exec: {} in {}", String.join(" ", cmdarray), dir);
        return Runtime.getRuntime().exec(cmdarray, envp, dir);
    }
}
