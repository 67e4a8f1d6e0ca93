package weaver.monitor.k8s.kubectl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * kubectl for what the API tools do not answer: the port of a service's Kubernetes Service.
 */
public class KubectlTools {

    public static String getPort(String serverName) {
        try {
            Process process = new ProcessBuilder("kubectl", "get", "svc", serverName, "-o", "jsonpath={.spec.ports[0].port}").redirectErrorStream(true).start();
            String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).trim();
            return process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
