package weaver.monitor.k8s.kubectl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * kubectl for what the API tools do not answer: the port of a service's Kubernetes Service.
 */
public class KubectlTools {

    public static String getPort(String serverName) {
        try {
            File output = File.createTempFile("kubectl", ".out");
            try {
                Process process = new ProcessBuilder("kubectl", "get", "svc", serverName, "-o", "jsonpath={.spec.ports[0].port}")
                        .redirectErrorStream(true).redirectOutput(output).start();
                boolean finished = process.waitFor(30, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                }
                return finished && process.exitValue() == 0 ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim() : null;
            } finally {
                output.delete();
            }
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
