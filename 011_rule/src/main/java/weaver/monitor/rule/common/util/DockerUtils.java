package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The images of the services built with the docker CLI from each service's directory (its
 * Dockerfile); one build at a time (dockerLoading).
 */
public class DockerUtils {

    public static volatile boolean dockerLoading = false;

    /** The services whose images the next build makes. */
    private static volatile List<ServerInfo> selected = new ArrayList<>();

    public static void updateDockerConfigOnly(List<String> serverIds) {
        List<ServerInfo> servers = new ArrayList<>();
        for (String id : serverIds) {
            servers.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id));
        }
        selected = servers;
    }

    /** The thread of a build the API started (acquireAllServiceAPI's dockerUtil), which dockerUtilStop stops. */
    public static volatile Thread dockerThread;

    /** Builds the selected services' images, as the API's background build does. */
    public boolean doGenerateDockerImage() {
        return doGenerateDockerImage(false);
    }

    /** Builds the selected services' images; whether all were built. */
    public boolean doGenerateDockerImage(boolean wait) {
        dockerLoading = true;
        try {
            boolean all = true;
            for (ServerInfo serverInfo : selected) {
                all &= build(serverInfo, new StringBuilder());
            }
            return all;
        } finally {
            dockerLoading = false;
        }
    }

    /** docker build -t name:latest in the service's directory; its output appended to log. */
    public static boolean build(ServerInfo serverInfo, StringBuilder log) {
        try {
            File output = File.createTempFile("docker-build", ".log");
            try {
                Process process = new ProcessBuilder("docker", "build", "-t", serverInfo.getServerName().toLowerCase() + ":latest", ".")
                        .directory(new File(serverInfo.getServerDir())).redirectErrorStream(true).redirectOutput(output).start();
                boolean finished = process.waitFor(30, TimeUnit.MINUTES);
                if (!finished) {
                    process.destroyForcibly();
                }
                log.append(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
                return finished && process.exitValue() == 0;
            } finally {
                output.delete();
            }
        } catch (IOException e) {
            log.append(e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
