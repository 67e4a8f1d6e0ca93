package weaver.monitor.rule.common.ui.services.aroundService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Shell commands with the docker CLI stand-in (stubs/docker) first on PATH, keeping its containers
 * and images in state.
 */
public final class DockerStandIn {

    public static final String BIN = new File("../stubs/docker").getAbsolutePath();

    private DockerStandIn() {
    }

    public static String[] env(Path state) {
        return new String[]{"PATH=" + BIN + File.pathSeparator + System.getenv("PATH"), "DOCKER_STUB_STATE=" + state};
    }

    /**
     * The command's output; throws with it when the command fails.
     */
    public static String sh(Path state, String command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        for (String variable : env(state)) {
            builder.environment().put(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
        }
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new Exception("exit " + process.exitValue() + ": " + output);
        }
        return output;
    }
}
