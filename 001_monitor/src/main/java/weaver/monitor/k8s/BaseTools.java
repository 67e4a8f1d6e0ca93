package weaver.monitor.k8s;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;

/**
 * What every Kubernetes tool shares: the logger, the namespace and the check of pod names.
 */
public abstract class BaseTools {

    protected static final Logger logger = Logger.getLogger(BaseTools.class);

    /** where Kubernetes mounts the namespace of the pod the monitor runs in */
    private static final String SERVICE_ACCOUNT_NAMESPACE = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";

    /** a DNS-1123 subdomain, as Kubernetes requires of pod names */
    private static final Pattern POD_NAME = Pattern.compile("[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*");

    /**
     * k8s.namespace of systemSetting.properties; else the namespace of the monitor's own pod;
     * else "default".
     */
    public static String getNamespace() {
        String namespace = SystemSetting.getProperty("k8s.namespace");
        if (namespace != null && !namespace.trim().isEmpty()) {
            return namespace.trim();
        }
        File file = new File(SERVICE_ACCOUNT_NAMESPACE);
        if (file.isFile()) {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            } catch (Exception e) {
                logger.error("读取k8s命名空间失败", e);
            }
        }
        return "default";
    }

    /**
     * Rejects, with a log line, a name Kubernetes would not accept, so nothing else reaches the
     * API or a shell.
     */
    protected static boolean validatePodName(String podName) {
        if (podName == null || podName.length() > 253 || !POD_NAME.matcher(podName).matches()) {
            logger.warn("非法的pod名称: {}", podName);
            return false;
        }
        return true;
    }
}
