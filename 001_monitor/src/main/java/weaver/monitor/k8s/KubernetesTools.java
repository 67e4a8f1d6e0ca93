package weaver.monitor.k8s;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.k8s.common.entity.PodAlert;

/**
 * What the monitor does with the Kubernetes objects of its namespace. The listings hold the
 * columns "kubectl get ... -o wide" shows.
 */
public interface KubernetesTools {

    /**
     * Pods whose name contains keyword and passes filter (null for either means all).
     */
    List<PodInfo> getPodInfos(String keyword, long overTime, Predicate<String> filter);

    List<DeploymentInfo> getDeploymentInfos(long overTime);

    List<StatefulsetsInfo> getStatefulsetsInfos(long overTime);

    /**
     * Image of each pod's first container, by pod name.
     */
    Map<String, String> getPodImageMap(long overTime);

    /**
     * Output of cmd run by /bin/sh in the pod, null when there is none.
     */
    String doCommandInPod(String cmd, String podName, long overTime);

    void scale(String serverName, int replicas, PodControl podControl);

    void deletePod(String podName);

    void restartDeployment(String deployName);

    void restartStatefulsets(String statefulsetName);

    String describeDeploy(String deployName);

    String getDeployYaml(String deployName);

    String describeStatefulsets(String deployName);

    String getStatefulsetsYaml(String deployName);

    String getPodYaml(String podName);

    /**
     * Problems found with the pod of a service, most urgent first in each check.
     */
    List<PodAlert> checkPodAlerts(String serverName, String podName);

    /**
     * checkPodAlerts as lines for the page, e.g. "【紧急】web-0: 进入 CrashLoopBackOff 循环重启".
     */
    default List<String> checkPodAlertsStr(String serverName, String podName) {
        return checkPodAlerts(serverName, podName).stream()
                .map(alert -> alert.getLevel() + alert.getPodName() + ": " + alert.getMessage())
                .collect(Collectors.toList());
    }

    enum PodStatus {
        Running,
        Terminating,
        ContainerCreating,
        OTHER
    }

    /**
     * The kind of workload a service runs as.
     */
    enum PodControl {
        deployment,
        statefulset
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class PodInfo {
        private String name;
        private String ready;
        private PodStatus status;
        /** the status as kubectl shows it, e.g. CrashLoopBackOff */
        private String detailStatus;
        private String restarts;
        private String age;
        private String ip;
        private String node;
        private String nominatedNode;
        private String readinessGates;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class DeploymentInfo {
        private String name;
        private String ready;
        private long upToDate;
        private long available;
        private String age;
        private String images;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class StatefulsetsInfo {
        private String name;
        private String ready;
        private String age;
        private String images;
    }
}
