package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs commands one after another through the system shell in a directory.
 */
public class ShellUtil {

    private static final Logger logger = LogManager.getLogger(ShellUtil.class.getName());

    /**
     * Returns normally only when every command exits with 0; a command that cannot start or
     * exits otherwise throws a RuntimeException and the later commands are not run.
     */
    public static void execute(File dir, String[] cmds) throws InterruptedException {
        for (String cmd : cmds) {
            List<String> command = new ArrayList<>();
            if (SystemUtils.IS_OS_WINDOWS) {
                command.add("cmd");
                command.add("/c");
            } else {
                command.add("sh");
                command.add("-c");
            }
            command.add(cmd);
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
            Process process;
            String output;
            try {
                process = builder.start();
                output = IOUtils.toString(process.getInputStream(), System.getProperty("sun.jnu.encoding", "UTF-8"));
            } catch (IOException e) {
                throw new RuntimeException("execute " + cmd + " error", e);
            }
            int exit = process.waitFor();
            logger.info("execute {} in {} exit {} : {}", cmd, dir, exit, output);
            if (exit != 0) {
                throw new RuntimeException("execute " + cmd + " exit " + exit + " : " + output);
            }
        }
    }
}
