/*
 * Wraps the Kubernetes Java client for one namespace: it lists pods, deployments and statefulsets
 * as summary records, runs shell commands inside pods, scales and rollout-restarts workloads,
 * renders describe-style text and YAML, and derives graded alerts for a pod from its container
 * statuses, conditions and recent Warning events. All client state is static: the ApiClient and
 * the CoreV1Api and AppsV1Api built on it are created when the class is initialized. They are
 * rebuilt together under the class lock once 45 minutes have passed since the last build. Most API
 * methods call ensureTokenValid before their first request, and the OkHttp interceptor repeats
 * that check for every HTTP request and forces one rebuild and retry on a 401. The single instance
 * comes from getInstance; it carries no state of its own.
 */
package weaver.monitor.k8s.api;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.google.common.reflect.TypeToken;

import io.kubernetes.client.Exec;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetList;
import io.kubernetes.client.openapi.models.V1StatefulSetSpec;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Watch;
import io.kubernetes.client.util.Yaml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.KubernetesTools;
import weaver.monitor.k8s.common.entity.PodAlert;
import weaver.monitor.k8s.common.entity.PodDiagnosis;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.process.WatchProcessThread;

/**
 * Implements KubernetesTools on top of BaseTools. Because every client field is static, all
 * callers share the same connection pool and the same credential refresh schedule, whichever way
 * they reach the class.
 */
public class K8sApiTools extends BaseTools implements KubernetesTools{

    /**
     * Kept non-public so that code outside the package and its subclasses goes through getInstance
     * rather than building its own instance.
     */
    protected K8sApiTools() {
    }

    // 静态内部类实现单例（懒加载 + 线程安全）
    private static class K8sApiToolsHolder {
        /**
         * The JVM initializes the holder class on the first getInstance call, and that is the only
         * place this constructor runs for the singleton. Initializing it also triggers the outer
         * class's static block, so the shared client is built before the instance is handed out.
         */
        private static final K8sApiTools HOLDER = new K8sApiTools();
    }

    // 公共静态方法获取实例
    public static K8sApiTools getInstance() {
        return K8sApiToolsHolder.HOLDER;
    }

    /**
     * Lists every pod in the namespace and maps each one to a PodInfo row, with ready count,
     * status, detail status, restarts, age and IP. A failed or null list call is logged and yields
     * an empty list rather than an exception.
     */
    @Override
    public List<PodInfo> getPodInfos(String keyword, long overTime, Predicate<String> filter) {
        ensureTokenValid();
        V1PodList podList = null;
        try {
            // The literal 30 sits in the list call's timeoutSeconds slot; no label or field
            // selector is sent, so all filtering happens in Java below.
            podList = sharedCoreApi.listNamespacedPod(getNamespace(), "true", false, null, null, null, null, null, null, 30, false);
        } catch (Exception e) {
            logger.error("查询Pod异常", e);
        }
        if (podList == null) {
            logger.error("查询Pod为null", podList);
            return new ArrayList<>();
        }
        // A pod is kept only if it has a name. A null keyword skips the substring test and a null
        // filter skips the predicate. For example, keyword "web" keeps "app-web-5f7c" and drops
        // "redis-0".
        List<V1Pod> collect = podList.getItems()
                .stream()
                .filter(pod -> pod.getMetadata() != null && pod.getMetadata().getName() != null && (keyword == null || pod.getMetadata().getName().contains(keyword)) && (filter == null || filter.test(pod.getMetadata().getName())))
                .collect(Collectors.toList());
        return collect.stream()
                .map(pod -> {
                    String podName = pod.getMetadata().getName();
                    String ready = getPodReady(pod);
                    PodStatus podStatus = getPodStatus(pod);
                    List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                    // Only the first container's restart count is reported. A pod whose containers
                    // restarted 2 and 5 times shows "2", and a pod with no container statuses yet
                    // shows "0".
                    String restarts = CollectionUtil.isEmpty(containerStatuses) ? "0" : String.valueOf(containerStatuses.get(0).getRestartCount());
                    String age = getPodAge(pod);
                    String ip = pod.getStatus().getPodIP();
                    // The detail status is computed from the already chosen PodStatus, so the two
                    // columns always agree. The last three PodInfo fields are left null here.
                    return new PodInfo(podName, ready, podStatus, getPodDetailStatus(pod, podStatus), restarts, age, ip, null, null, null);
                })
                .collect(Collectors.toList());
    }


    /**
     * Builds one DeploymentInfo per deployment in the namespace. A failed list call is logged and
     * turns into an empty list.
     */
    @Override
    public List<DeploymentInfo> getDeploymentInfos(long overTime) {
        ensureTokenValid();
        V1DeploymentList deploymentList = null;
        try {
            deploymentList = sharedAppsApi.listNamespacedDeployment(getNamespace(), null, null, null, null, null, null, null, null, null, false);
        } catch (Exception e) {
            logger.error("获取DeploymentInfos异常", e);
        }
        if (deploymentList == null) return new ArrayList<>();
        List<V1Deployment> deployments = deploymentList.getItems();
        return deployments
                .stream()
                .map(deployment -> {
                    String deploymentName = deployment.getMetadata().getName();
                    String ready = getDeploymentReady(deployment);
                    String upToDate = getDeploymentUpToDate(deployment);
                    String available = getDeploymentAvailable(deployment);
                    String age = getDeploymentAge(deployment);
                    String images = getDeploymentImages(deployment);
                    // The up-to-date and available helpers turn null counts into "0", so parseLong
                    // always receives digits from Integer.toString.
                    return new DeploymentInfo(deploymentName, ready, Long.parseLong(upToDate), Long.parseLong(available), age, images);
                })
                .collect(Collectors.toList());
    }

    /**
     * Same flow as getDeploymentInfos, but for statefulsets: ready count, age and first image per
     * statefulset, with an empty list on failure.
     */
    @Override
    public List<StatefulsetsInfo> getStatefulsetsInfos(long overTime) {
        ensureTokenValid();
        V1StatefulSetList statefulSetList = null;
        try {
            statefulSetList = sharedAppsApi.listNamespacedStatefulSet(getNamespace(), null, null, null, null, null, null, null, null, null, false);
        } catch (Exception e) {
            logger.error("获取Statefulsets异常", e);
        }
        if (statefulSetList == null) return new ArrayList<>();
        List<V1StatefulSet> statefulSets = statefulSetList.getItems();
        return statefulSets
                .stream()
                .map(statefulSet -> {
                    String name = statefulSet.getMetadata().getName();
                    String ready = getStatefulSetsReady(statefulSet);
                    String age = getStatefulSetsAge(statefulSet);
                    String images = getStatefulSetsImages(statefulSet);
                    return new StatefulsetsInfo(name, ready, age, images);
                })
                .collect(Collectors.toList());
    }

    /**
     * Maps each pod name to the image of the first container declared in its spec. Unlike
     * getPodInfos, a failed list returns null instead of an empty collection, so callers must
     * check for null.
     */
    @Override
    public Map<String, String> getPodImageMap(long overTime) {
        ensureTokenValid();
        V1PodList podList = null;
        try {
            podList = sharedCoreApi.listNamespacedPod(getNamespace(), "true", false, null, null, null, null, null, null, 30, false);
        } catch (Exception e) {
            logger.error("查询Pod异常", e);
        }
        if (podList == null) {
            logger.error("查询Pod为null", podList);
            return null;
        }
        List<V1Pod> pods = podList.getItems();
        return pods
                .stream()
                .collect(Collectors.toMap(pod -> pod.getMetadata().getName(), pod -> pod.getSpec().getContainers().get(0).getImage()));
    }

    /**
     * Runs cmd through "/bin/sh -c" in the pod's default container, so pipes and redirection in
     * cmd are interpreted by the shell. It returns the collected stdout, or null when the pod name
     * fails validatePodName or the command printed nothing.
     */
    @Override
    public String doCommandInPod(String cmd, String podName, long overTime) {
        if (!validatePodName(podName)) return null;

        // Exec reuses the shared ApiClient. Unlike the other API methods, no token check is made
        // here first.
        Exec exec = new Exec(sharedApiClient);
        List<String> cmds = CollectionUtil.newArrayList("/bin/sh", "-c", cmd);

        StringBuilder stringBuilder = new StringBuilder();
        Process process = null;
        try {
            // The final false means no stdin stream is attached to the remote process.
            process = exec.exec(getNamespace(), podName, cmds.toArray(new String[0]), false);

            // The process is registered with WatchProcessThread, together with overTime and a
            // label naming the pod and command, before the read loop starts. The read below blocks
            // until the remote stdout closes.
            WatchProcessThread.watch(process, overTime, "podName:" + podName + ",cmd:" + cmd, logger);

            // 使用 try-with-resources 确保 BufferedReader 被正确关闭
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is re-terminated with the local platform separator. Only stdout is
                    // read; stderr output is not part of the result.
                    stringBuilder.append(line).append(System.lineSeparator());
                }
            } catch (Exception e) {
                // A failure while reading is only logged, so whatever output was collected before
                // it is still returned.
                logger.error("Exec执行错误,cmd:" + cmd + ",pod:" + podName, e);
            }
        } catch (Exception e) {
            // A failure to start the exec is logged and rethrown as an unchecked exception. This
            // differs from read errors, which are swallowed.
            e.printStackTrace();
            logger.error("Exec执行错误,cmd:" + cmd + ",pod:" + podName, e);
            throw new RuntimeException(e);
        } finally {
            // 确保 Process 被销毁，以释放底层资源
            if (process != null) {
                // The finally block destroys the process on success, on read errors and when the
                // exception is rethrown alike.
                process.destroy();
            }
        }

        // An empty result is mapped to null, so callers cannot tell "no output" apart from an
        // invalid pod name.
        return stringBuilder.toString().isEmpty() ? null : stringBuilder.toString();
    }

    /**
     * Sets the replica count by reading the full Deployment or StatefulSet, changing spec.replicas
     * and replacing the whole object. serverName is first translated through ContainerInfoMap when
     * it has an entry there. Any PodControl value other than deployment and statefulset does
     * nothing.
     */
    @Override
    public void scale(String serverName,int replicas,PodControl podControl) {
        String containerName = serverName;

        // 检查 ContainerInfoMap 中是否包含容器名称
        if (ContainerInfoMap.containNameMap(serverName)) {
            // 如果存在，更新 containerName 为从 ContainerInfoMap 获取的名称
            containerName = ContainerInfoMap.getName(serverName);
        }
        ensureTokenValid();
        if (podControl.equals(PodControl.deployment)){
            V1Deployment deployment = null;
            try {
                // A read failure leaves deployment null, and the method then returns silently
                // after logging.
                deployment = sharedAppsApi.readNamespacedDeployment(containerName, getNamespace(), null);
            } catch (ApiException e) {
                logger.error("操作scale失败，获取Deployment异常", e);
            }
            if (deployment == null) return;
            V1DeploymentSpec spec = deployment.getSpec();
            spec.setReplicas(replicas);
            try {
                // The replaced object carries the resourceVersion from the read. If the deployment
                // changed in between, the API server rejects the replace with a conflict, and that
                // exception is only logged.
                sharedAppsApi.replaceNamespacedDeployment(containerName, getNamespace(), deployment, null, null, null, null);
            } catch (ApiException e) {
                logger.error("操作scale异常", e);
            }
        }else if (podControl.equals(PodControl.statefulset)){
            V1StatefulSet statefulSet = null;
            try {
                statefulSet = sharedAppsApi.readNamespacedStatefulSet(containerName, getNamespace(), null);
            } catch (ApiException e) {
                logger.error("操作scale失败，获取statefulSet异常", e);
            }
            if (statefulSet == null) return;
            V1StatefulSetSpec spec = statefulSet.getSpec();
            spec.setReplicas(replicas);
            try {
                // Same read, modify and replace sequence as the deployment branch, with the same
                // silent return when the read fails.
                sharedAppsApi.replaceNamespacedStatefulSet(containerName, getNamespace(), statefulSet, null, null, null, null);
            } catch (ApiException e) {
                logger.error("操作scale异常", e);
            }
        }
    }

    /**
     * Deletes the pod immediately (grace period 0) with Foreground propagation. Both settings are
     * passed as query arguments and again in the request body. Errors are logged and not rethrown.
     */
    @Override
    public void deletePod(String podName) {
        ensureTokenValid();
        V1DeleteOptions deleteOptions = new V1DeleteOptions();
        deleteOptions.setGracePeriodSeconds(0L);
        deleteOptions.setPropagationPolicy("Foreground");
        try {
            sharedCoreApi.deleteNamespacedPod(podName, getNamespace(), null, null, 0, null, "Foreground", deleteOptions);
        } catch (Exception e) {
            logger.error("删除pod异常", e);
        }
    }

    /**
     * Performs the same kind of rollout restart as kubectl: a pod-template annotation is set to
     * the current time, and because the template changed, the controller rolls out new pods. The
     * name is resolved through ContainerInfoMap first.
     */
    @Override
    public void restartDeployment(String deployName) {
        ensureTokenValid();
        V1Deployment deployment = null;
        String containerName = deployName;
        if (ContainerInfoMap.containNameMap(deployName)) {
            containerName = ContainerInfoMap.getName(deployName);
        }
        try {
            deployment = sharedAppsApi.readNamespacedDeployment(containerName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取deployment详情失败，读取deployment异常", e);
        }
        if (deployment == null) return;
        // 添加注解
        if (deployment.getSpec().getTemplate().getMetadata().getAnnotations() == null) {
            deployment.getSpec().getTemplate().getMetadata().setAnnotations(new HashMap<>());
        }
        // Instant.toString gives an ISO-8601 UTC timestamp. The value differs on every call, so
        // repeated restarts each change the template.
        deployment.getSpec().getTemplate().getMetadata().getAnnotations().put(
                "kubectl.kubernetes.io/restartedAt", Instant.now().toString());
        // 更新deployment
        try {
            sharedAppsApi.replaceNamespacedDeployment(containerName, getNamespace(), deployment, null, null, null, null);
            logger.info("Rollout restart triggered successfully");
        } catch (ApiException e) {
            logger.error("Rollout restart triggered failed", e);
        }
    }

    /**
     * Statefulset version of the annotation-based restart. The name is used exactly as given,
     * without the ContainerInfoMap lookup the deployment methods perform.
     */
    @Override
    public void restartStatefulsets(String statefulsetName) {
        ensureTokenValid();
        V1StatefulSet statefulSet = null;
        try {
            statefulSet = sharedAppsApi.readNamespacedStatefulSet(statefulsetName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取StatefulSet 详情失败，读取StatefulSet 异常", e);
        }
        if (statefulSet == null) return;
        // 添加注解
        if (statefulSet.getSpec().getTemplate().getMetadata().getAnnotations() == null) {
            statefulSet.getSpec().getTemplate().getMetadata().setAnnotations(new HashMap<>());
        }
        statefulSet.getSpec().getTemplate().getMetadata().getAnnotations().put(
                "kubectl.kubernetes.io/restartedAt", Instant.now().toString());
        // 更新statefulSet
        try {
            sharedAppsApi.replaceNamespacedStatefulSet(statefulsetName, getNamespace(), statefulSet, null, null, null, null);
            logger.info("StatefulSet  Rollout restart triggered successfully");
        } catch (ApiException e) {
            logger.error("StatefulSet  Rollout restart triggered failed", e);
        }
    }

    /**
     * Produces describe-style text for a deployment, one "Label: value" line per field, joined
     * with the platform line separator. It returns null when the read fails.
     */
    @Override
    public String describeDeploy(String deployName) {
        ensureTokenValid();
        V1Deployment deployment = null;
        String containerName = deployName;
        if (ContainerInfoMap.containNameMap(deployName)) {
            containerName = ContainerInfoMap.getName(deployName);
        }
        try {
            deployment = sharedAppsApi.readNamespacedDeployment(containerName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取deployment详情失败，读取deployment异常", e);
        }
        // 强制释放deployment变量到 final变量
        final V1Deployment finalDeployment = deployment;
        if (finalDeployment == null) return null;
        // The anonymous ArrayList subclass fills itself in an instance initializer. That is why
        // the deployment must be reached through the final local finalDeployment.
        return new ArrayList<String>() {{
            add("Deployment Name: " + finalDeployment.getMetadata().getName());
            add("Namespace: " + finalDeployment.getMetadata().getNamespace());
            add("Replicas: " + finalDeployment.getSpec().getReplicas());
            // Selector, strategy and ports are printed with their model toString, and absent
            // values print as "null".
            add("Selector: " + finalDeployment.getSpec().getSelector());
            add("Strategy: " + finalDeployment.getSpec().getStrategy());
            // Emits one name, image and ports triple per template container, in declaration order.
            finalDeployment.getSpec().getTemplate().getSpec().getContainers().forEach(container -> {
                add("Container Name: " + container.getName());
                add("Image: " + container.getImage());
                add("Ports: " + container.getPorts());
            });
            // Status counts come from the controller's last report; null counts print as "null"
            // rather than 0.
            add("Replicas Available: " + finalDeployment.getStatus().getAvailableReplicas());
            add("Replicas Updated: " + finalDeployment.getStatus().getUpdatedReplicas());
            add("Replicas Desired: " + finalDeployment.getStatus().getReplicas());
        }}.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Serializes the whole Deployment, including status and metadata, with the client's Yaml.dump.
     * The name is resolved through ContainerInfoMap, and a failed read returns null.
     */
    @Override
    public String getDeployYaml(String deployName){
        ensureTokenValid();
        V1Deployment deployment = null;
        String containerName = deployName;
        if (ContainerInfoMap.containNameMap(deployName)) {
            containerName = ContainerInfoMap.getName(deployName);
        }
        try {
            deployment = sharedAppsApi.readNamespacedDeployment(containerName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取deploymentYaml失败，读取deployment异常", e);
        }
        if (deployment == null) return null;
        String deploymentYaml = Yaml.dump(deployment);
        return deploymentYaml;
    }

    /**
     * Describe-style text for a statefulset, looked up by the given name without alias resolution.
     * It adds labels, service name and revisions to the fields the deployment version shows.
     */
    @Override
    public String describeStatefulsets(String deployName) {
        ensureTokenValid();
        V1StatefulSet statefulset = null;
        try {
            statefulset = sharedAppsApi.readNamespacedStatefulSet(deployName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取Statefulsets详情失败，读取Statefulsets异常", e);
        }
        // 强制释放statefulset变量到 final变量
        final V1StatefulSet finalStatefulset = statefulset;
        if (finalStatefulset == null) return null;
        return new ArrayList<String>() {{
            add("StatefulSet Name: " + finalStatefulset.getMetadata().getName());
            add("Namespace: " + finalStatefulset.getMetadata().getNamespace());
            add("Labels: " + finalStatefulset.getMetadata().getLabels());

            add("Replicas: " + finalStatefulset.getSpec().getReplicas());
            add("Service Name: " + finalStatefulset.getSpec().getServiceName());

            add("Pod Template Labels: " + finalStatefulset.getSpec().getTemplate().getMetadata().getLabels());
            // Container lines are indented under this header so the text reads like a nested list.
            add("Pod Template Containers:");
            finalStatefulset.getSpec().getTemplate().getSpec().getContainers().forEach(container -> {
                add("  - Name: " + container.getName());
                add("    Image: " + container.getImage());
                add("    Ports: " + container.getPorts());
            });

            add("Current Replicas: " + finalStatefulset.getStatus().getReplicas());
            add("Ready Replicas: " + finalStatefulset.getStatus().getReadyReplicas());
            add("Updated Replicas: " + finalStatefulset.getStatus().getUpdatedReplicas());
            // The current and update revisions differ while a rolling update of the statefulset is
            // still in progress.
            add("Current Revision: " + finalStatefulset.getStatus().getCurrentRevision());
            add("Update Revision: " + finalStatefulset.getStatus().getUpdateRevision());
        }}.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Reads the statefulset by the given name and passes the result straight to Yaml.dump; there
     * is no alias resolution.
     */
    @Override
    public String getStatefulsetsYaml(String deployName){
        ensureTokenValid();
        V1StatefulSet statefulSet = null;
        try {
            statefulSet = sharedAppsApi.readNamespacedStatefulSet(deployName, getNamespace(), null);
        } catch (ApiException e) {
            logger.error("获取statefulSetYaml失败，读取statefulSet异常", e);
        }
        String statefulSetYaml = Yaml.dump(statefulSet);
        return statefulSetYaml;
    }

    /**
     * Reads the pod by name and passes the result straight to Yaml.dump.
     */
    @Override
    public String getPodYaml(String podName) {
        ensureTokenValid();
        V1Pod pod = null;
        try {
            pod = sharedCoreApi.readNamespacedPod(podName,getNamespace(),null);
        } catch (ApiException e) {
            logger.error("获取PodYaml失败，读取Pod异常", e);
        }
        String podYaml = Yaml.dump(pod);
        return podYaml;
    }

    /**
     * Builds the alert list for one pod in stages: it reads the pod and normalizes its phase,
     * checks app containers, then init containers, then pod conditions. It next fetches the pod's
     * events, keeps Warning events from the last 10 minutes sorted newest first, and runs
     * event-based rules, each gated on the phase. Every failure is logged and ends the method with
     * the alerts gathered so far instead of throwing.
     */
    @Override
    public List<PodAlert> checkPodAlerts(String serverName, String podName) {
        ensureTokenValid();
        List<PodAlert> alerts = new ArrayList<>();
        V1Pod pod = null;
        List<CoreV1Event> warningEvents = null;
        try {
            // 1. 获取 Pod 基本信息
            pod = sharedCoreApi.readNamespacedPod(podName, getNamespace(), null);

            // A missing status or phase becomes "unknown", and the phase is trimmed and
            // lower-cased so the comparisons below can use lower-case literals; for example
            // "Running" becomes "running".
            String phase = Optional.ofNullable(pod.getStatus())
                    .map(V1PodStatus::getPhase)
                    .map(String::trim)
                    .orElse("Unknown")
                    .toLowerCase();
            boolean isRunning = "running".equals(phase);
            boolean isInStartupPhase = "pending".equals(phase) || "containercreating".equals(phase);
            // Unknown is grouped with Succeeded and Failed, so the terminal-phase rules also fire
            // for pods whose state could not be obtained.
            boolean isTerminalPhase = "succeeded".equals(phase) || "failed".equals(phase) || "unknown".equals(phase);
            // This return happens before warningEvents is assigned, so the finally block writes no
            // diagnosis file for a pod that is being deleted.
            if (pod.getMetadata() != null && pod.getMetadata().getDeletionTimestamp() != null) {
                // Pod 正在终止，跳过所有检查（避免误报 Terminated/Completed）
                return alerts;
            }

            // =========================
            // 【紧急】ContainerStatuses 检查
            // =========================
            if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
                for (V1ContainerStatus container : pod.getStatus().getContainerStatuses()) {
                    String containerName = Optional.ofNullable(container.getName()).orElse("未知容器");

                    // 【紧急】CrashLoopBackOff（仅 Running）
                    if (isRunning && container.getState() != null &&
                            container.getState().getWaiting() != null &&
                            "CrashLoopBackOff".equals(container.getState().getWaiting().getReason())) {
                        // CrashLoopBackOff is reported only when the pod phase is running, so the
                        // same waiting reason during other phases produces no alert here.
                        alerts.add(new PodAlert(podName,  "进入 CrashLoopBackOff 循环重启", "【紧急】"));
                    }

                    // 【紧急】OOMKilled（Running 或 Failed，排除 Succeeded）
                    if ((isRunning || "failed".equals(phase)) &&
                            container.getState() != null &&
                            container.getState().getTerminated() != null &&
                            "OOMKilled".equals(container.getState().getTerminated().getReason())) {
                        // OOMKilled is looked for in the current terminated state, and only for
                        // running or failed pods.
                        alerts.add(new PodAlert(podName, "因内存超限被 Linux OOM Killer 终止，请检查 limits.memory 设置", "【紧急】"));
                    }

                    // 【紧急】启动失败（Error / ContainerCannotRun）
                    // 仅在 Succeeded、Failed 或 Unknown 阶段检查
                    if (isTerminalPhase &&
                            container.getState() != null &&
                            container.getState().getTerminated() != null) {
                        // Only these two termination reasons count as a startup failure; other
                        // terminated reasons fall through to the Completed rule or are ignored.
                        String reason = container.getState().getTerminated().getReason();
                        if ("Error".equals(reason) || "ContainerCannotRun".equals(reason)) {
                            alerts.add(new PodAlert(podName, "启动失败：" + reason + "（检查镜像、command、securityContext）", "【紧急】"));
                        }
                    }

                    // 【紧急】Reason=Completed
                    // → 仅当 Pod 处于 Running 或 Succeeded/Failed/Unknown 阶段才检查
                    //    （若是 Job/CronJob，属正常完成，不告警；否则异常）
                    if ((isRunning || isTerminalPhase) &&
                            container.getState() != null &&
                            container.getState().getTerminated() != null &&
                            "Completed".equals(container.getState().getTerminated().getReason())) {

                        // 特殊处理：Job/CronJob 的 Pod 允许 Completed
                        boolean isJobOrCronJob = false;
                        // Scans the owner references; a Job or CronJob owner means a Completed
                        // exit is expected, so no alert is raised for it.
                        if (pod.getMetadata() != null && pod.getMetadata().getOwnerReferences() != null) {
                            for (V1OwnerReference ref : pod.getMetadata().getOwnerReferences()) {
                                if ("Job".equals(ref.getKind()) || "CronJob".equals(ref.getKind())) {
                                    isJobOrCronJob = true;
                                    break;
                                }
                            }
                        }

                        if (!isJobOrCronJob) {
                            alerts.add(new PodAlert(podName, "非预期终止（Reason=Completed）", "【紧急】"));
                        }
                    }

                    // =========================
                    // 【紧急】重启频繁（统一规则）
                    // =========================
                    if (isRunning && container.getRestartCount() > 0) {
                        // 在访问 state 子字段前先做 null 检查
                        V1ContainerState state = container.getState();
                        V1ContainerStateRunning runningState = (state != null) ? state.getRunning() : null;
                        V1ContainerState lastState = container.getLastState();
                        V1ContainerStateTerminated lastTerminated = (lastState != null) ? lastState.getTerminated() : null;

                        boolean recentlyCrashed = false;
                        if (runningState != null && runningState.getStartedAt() != null) {
                            try {
                                Instant startedAt = runningState.getStartedAt().toInstant();
                                // toMinutes truncates, so a start 2 minutes and 59 seconds ago
                                // still counts as 2 and satisfies the 2-minute window.
                                long minutesSinceStart = Duration.between(startedAt, Instant.now()).toMinutes();
                                if (minutesSinceStart <= 2 && container.getRestartCount() >= 3) {
                                    recentlyCrashed = true;
                                }
                            } catch (Exception ignored) {}
                        }

                        boolean isCompletedExit = false;
                        if (lastTerminated != null) {
                            String reason = lastTerminated.getReason();
                            Integer exitCode = lastTerminated.getExitCode();
                            // A clean exit means reason Completed together with exit code 0 or no
                            // exit code. Reason Completed with exit code 1 is treated as a crash.
                            isCompletedExit = "Completed".equals(reason) && (exitCode == null || exitCode == 0);
                        }

                        boolean recentlyTerminated = false;
                        if (lastTerminated != null && lastTerminated.getFinishedAt() != null) {
                            try {
                                long minutesSinceTermination = Duration.between(
                                        lastTerminated.getFinishedAt().toInstant(), Instant.now()
                                ).toMinutes();
                                // Same truncation as above: a container that finished 1 minute and
                                // 50 seconds ago still counts as recently terminated.
                                recentlyTerminated = minutesSinceTermination <= 1;
                            } catch (Exception ignored) {}
                        }

                        if ((runningState != null && recentlyCrashed) ||
                                (runningState == null && container.getRestartCount() >= 3) ||
                                (!isCompletedExit && recentlyTerminated && container.getRestartCount() >= 3)) {

                            // The suffix can appear only through the first two cases, because the
                            // third case requires a last exit that was not Completed.
                            String crashType = isCompletedExit ? "（上次正常退出，但重启频繁）" : "";
                            alerts.add(new PodAlert(podName,
                                    "重启频繁（历史累计重启 " + container.getRestartCount() + " 次" + crashType + "）", "【紧急】"));
                        }
                    }
                }
            }

            // =========================
            // 【紧急】InitContainerStatuses 检查
            // =========================
            if (pod.getStatus() != null && pod.getStatus().getInitContainerStatuses() != null) {
                // Init-container checks run only while the pod is in a startup phase or running.
                // The phase is fixed for the whole loop, so in any other phase every iteration is
                // skipped.
                for (V1ContainerStatus initContainer : pod.getStatus().getInitContainerStatuses()) {
                    String initName = Optional.ofNullable(initContainer.getName()).orElse("未知 Init 容器");

                    // 仅在 Pending/Running 阶段检查 Init 容器（Terminated 后不关心）
                    if (!isInStartupPhase && !isRunning) continue;

                    // Init 容器启动失败
                    if (initContainer.getState() != null &&
                            (initContainer.getState().getWaiting() != null &&
                                    ("CrashLoopBackOff".equals(initContainer.getState().getWaiting().getReason()) ||
                                            "Error".equals(initContainer.getState().getWaiting().getReason())))) {
                        alerts.add(new PodAlert(podName, "Init 容器 '" + initName + "' 启动失败：" + initContainer.getState().getWaiting().getReason(), "【紧急】"));
                    }

                    // 【紧急】等待 Init 容器超时（如依赖服务未就绪）
                    if (initContainer.getState() != null &&
                            initContainer.getState().getWaiting() != null &&
                            "Pending".equals(initContainer.getState().getWaiting().getReason())) {
                        // 如果 Init 容器在 Pending 查看创建时间，超过 3 分钟还在等，可能是依赖问题
                        if (pod.getMetadata() != null && pod.getMetadata().getCreationTimestamp() != null) {
                            Instant now = Instant.now();
                            Instant created = pod.getMetadata().getCreationTimestamp().toInstant();
                            if (now.minusSeconds(180).isAfter(created)) { // 3分钟还在等待
                                alerts.add(new PodAlert(podName, "Init 容器 '" + initName + "' 卡在 Pending 状态超过 3 分钟，请检查依赖服务或配置", "【紧急】"));
                            }
                        }
                    }
                }
            }

            // =========================
            // 【严重】Pod 未就绪（Running 或 Succeeded/Failed/Unknown）
            // =========================
            if ((isRunning || isTerminalPhase) && pod.getStatus() != null && pod.getStatus().getConditions() != null) {
                // Conditions are indexed by type; if a type appears twice, the later entry wins.
                Map<String, V1PodCondition> conditions = new HashMap<>();
                for (V1PodCondition cond : pod.getStatus().getConditions()) {
                    if (cond.getType() != null) {
                        conditions.put(cond.getType(), cond);
                    }
                }

                // ContainersReady=False is reported only once the pod has been running for at
                // least 10 minutes, to leave room for normal start-up.
                if (conditions.containsKey("ContainersReady") &&
                        "False".equals(conditions.get("ContainersReady").getStatus())) {
                    // 排除正常初始化等待期（通过 startTime 判断是否超过 10 分钟）
                    Object rawStart = pod.getStatus().getStartTime();
                    // 将原生时间对象转为 Instant
                    Instant startTime = null;
                    if (rawStart instanceof Instant) {
                        startTime = (Instant) rawStart;
                    } else if (rawStart instanceof OffsetDateTime) {
                        startTime = ((OffsetDateTime) rawStart).toInstant();
                    } else if (rawStart instanceof ZonedDateTime) {
                        startTime = ((ZonedDateTime) rawStart).toInstant();
                    }

                    // 判断是否超过 10 分钟
                    if (startTime != null) {
                        Instant now = Instant.now();
                        // Minutes are truncated: 9 minutes 59 seconds gives 9 and no alert,
                        // exactly 10 minutes gives an alert.
                        long minutes = Duration.between(startTime, now).toMinutes();
                        if (minutes >= 10) {
                            alerts.add(new PodAlert(podName, "容器未就绪，ContainersReady False", "【严重】"));
                        }
                    }
                }

                // Ready=False is reported only when ContainersReady is not also False. A pod whose
                // containers are not ready and which has run less than 10 minutes therefore raises
                // neither condition alert.
                if (conditions.containsKey("Ready") &&
                        "False".equals(conditions.get("Ready").getStatus()) &&
                        !(conditions.containsKey("ContainersReady") && "False".equals(conditions.get("ContainersReady").getStatus()))) {
                    String reason = Optional.ofNullable(
                            conditions.get("Ready").getReason()
                    ).orElse("未知原因");
                    alerts.add(new PodAlert(podName, "Pod 未就绪（原因：" + reason + "），当前无法接收流量", "【严重】"));
                }
            }

            // =========================
            // 获取并过滤 10 分钟内的 Warning 事件
            // =========================
            CoreV1EventList eventList;
            try {
                // 使用 K8s 支持的字段选择器（按 involvedObject.name 和 involvedObject.kind）
                String fieldSelector = "involvedObject.name=" + encodeValue(podName) + ",involvedObject.kind=Pod";

                eventList = sharedCoreApi.listNamespacedEvent(
                        getNamespace(),
                        null, null, null,
                        fieldSelector,  // ✅ 只用支持的字段
                        null, 50, null, null, 60, null
                );
            } catch (ApiException e) {
                logger.error(podName + " -【错误】获取事件失败（HTTP " + e.getCode() + "）：" + e.getMessage());
                return alerts;
            }

            // 在 Java 层过滤：Warning + 最近 10 分钟
            Instant since = Instant.now().minusSeconds(600); // 600秒 = 10 分钟
            warningEvents = new ArrayList<>();
            if (eventList.getItems() != null) {
                for (CoreV1Event e : eventList.getItems()) {
                    if ("Warning".equals(e.getType())) {
                        Instant lastTs = Optional.ofNullable(e.getLastTimestamp())
                                .map(OffsetDateTime::toInstant)
                                .orElse(Instant.EPOCH);
                        if (lastTs.isAfter(since) || lastTs.equals(since)) {
                            warningEvents.add(e);
                        }
                    }
                }
            }

            // 对 warningEvents 按照 lastTimestamp 降序排序（最新的在前）
            warningEvents.sort((a, b) -> {
                Instant t1 = Optional.ofNullable(a.getLastTimestamp()).map(OffsetDateTime::toInstant).orElse(Instant.EPOCH);
                Instant t2 = Optional.ofNullable(b.getLastTimestamp()).map(OffsetDateTime::toInstant).orElse(Instant.EPOCH);
                return Long.compare(t2.toEpochMilli(), t1.toEpochMilli()); // 降序
            });

            // =========================
            // 【紧急】调度失败：0/n nodes are available（仅 Pending/ContainerCreating 阶段）
            // =========================
            if (isInStartupPhase) {
                // matches must cover the whole message, hence the leading and trailing ".*". For
                // example "0/3 nodes are available: 3 Insufficient cpu." matches, while a message
                // split over several lines does not, because "." stops at line breaks.
                long schedulingZeroNodes = warningEvents.stream()
                        .filter(e -> "FailedScheduling".equals(e.getReason()) &&
                                e.getMessage() != null &&
                                e.getMessage().matches(".*0/[0-9]+\\s+nodes\\s+are\\s+available.*"))
                        .count();
                if (schedulingZeroNodes > 0) {
                    alerts.add(new PodAlert(podName, "Pod 调度失败：集群中无可用节点（0/n nodes available），请检查资源配额、节点状态或污点设置", "【紧急】"));
                }

                // Taint failures are recognised by substrings: the message must mention "taint"
                // and one of the two effects NoSchedule or NoExecute.
                long schedulingTaint = warningEvents.stream()
                        .filter(e -> "FailedScheduling".equals(e.getReason()) &&
                                e.getMessage() != null &&
                                e.getMessage().contains("taint") &&
                                (e.getMessage().contains("NoSchedule") || e.getMessage().contains("NoExecute")))
                        .count();
                if (schedulingTaint > 0) {
                    alerts.add(new PodAlert(podName, "Pod 调度失败：节点存在 NoSchedule/NoExecute 污点，但 Pod 未配置对应 toleration", "【紧急】"));
                }
            }

            // =========================
            // 【紧急】镜像拉取失败：ErrImagePull, ImagePullBackOff，以及更详细的拉取错误（仅 Pending/ContainerCreating）
            // =========================
            if (isInStartupPhase) {
                // Takes the newest image-pull related Warning with a non-blank message, matched
                // either by reason or by one of the listed message fragments.
                Optional<String> msg = warningEvents.stream()
                        .filter(e -> "ErrImagePull".equals(e.getReason()) ||
                                "ImagePullBackOff".equals(e.getReason()) ||
                                "FailedToRetrieveImagePullSecret".equals(e.getReason()) ||
                                (e.getMessage() != null && (
                                        e.getMessage().contains("Unable to retrieve some image pull secrets") ||
                                                e.getMessage().contains("failed to pull image") ||
                                                e.getMessage().contains("failed to fetch image")
                                )))
                        .map(CoreV1Event::getMessage)
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .findFirst();
                if (msg.isPresent()) {
                    // Long messages are cut to 120 characters plus an ellipsis; a 150-character
                    // message shows its first 120 characters and then "…".
                    String safeMsg = msg.get().length() <= 120 ? msg.get() : msg.get().substring(0, 120) + "…";
                    alerts.add(new PodAlert(podName, "镜像拉取失败：" + safeMsg, "【紧急】"));
                }
            }

            // =========================
            // 【紧急】存储卷挂载失败：FailedMount 或包含 mount 错误关键字（仅 Pending/ContainerCreating）
            // =========================
            if (isInStartupPhase) {
                // Message matching is case-insensitive because each message is lower-cased before
                // the substring tests.
                long mountFail = warningEvents.stream()
                        .filter(e -> "FailedMount".equals(e.getReason()) ||
                                (e.getMessage() != null && (
                                        e.getMessage().toLowerCase().contains("failedmount") ||
                                                e.getMessage().toLowerCase().contains("mountvolume") ||
                                                e.getMessage().toLowerCase().contains("unable to attach") ||
                                                e.getMessage().toLowerCase().contains("unable to mount")
                                )))
                        .count();
                if (mountFail > 0) {
                    alerts.add(new PodAlert(podName, "存储卷挂载失败，请检查 PVC/PV 状态、StorageClass 或挂载路径权限", "【紧急】"));
                }
            }

            // =========================
            // 【紧急】就绪探针失败（仅 Running，且对比历史值判断是否可能已根治）
            // =========================
            if (isRunning) {
                // Uses only the newest readiness-probe failure event. Its count is the cumulative
                // number of occurrences recorded on that event, and a missing count is treated as
                // 0.
                Optional<CoreV1Event> readinessEvent = warningEvents.stream()
                        .filter(e -> "Unhealthy".equals(e.getReason()) &&
                                e.getMessage() != null &&
                                e.getMessage().contains("Readiness probe failed"))
                        .findFirst();

                if (readinessEvent.isPresent()) {
                    CoreV1Event e = readinessEvent.get();
                    int totalCount = Optional.ofNullable(e.getCount()).orElse(0);
                    Instant lastTs = Optional.ofNullable(e.getLastTimestamp()).map(OffsetDateTime::toInstant).orElse(Instant.EPOCH);

                    // 最近 10 分钟内仍有事件（说明问题未根治）且总次数较高，则告警
                    if (lastTs.isAfter(Instant.now().minusSeconds(600)) && totalCount >= 100) {
                        // The message is trimmed to at most 80 characters; a null message is
                        // replaced by a fixed placeholder text.
                        String msg = e.getMessage() != null ? e.getMessage().substring(0, Math.min(80, e.getMessage().length())) : "未知错误";
                        alerts.add(new PodAlert(podName, "就绪探针持续失败（历史累计" + totalCount + "次，近 10 分钟仍有失败）：" + msg, "【紧急】"));
                    } else if (totalCount >= 100) {
                        // 历史多次失败，但近期无新事件 → 可能已根治，记录日志但不告警
                        logger.warn(podName + " - 【提示】就绪探针历史失败次数极高（" + totalCount + " 次），请检查是否已根治");
                    }
                }

                // =========================
                // 【严重】存活探针失败（连续失败达阈值将导致重启）
                // =========================
                Optional<CoreV1Event> livenessEvent = warningEvents.stream()
                        .filter(e -> "Unhealthy".equals(e.getReason()) &&
                                e.getMessage() != null &&
                                e.getMessage().contains("Liveness probe failed"))
                        .findFirst();

                if (livenessEvent.isPresent()) {
                    CoreV1Event e = livenessEvent.get();
                    int totalCount = Optional.ofNullable(e.getCount()).orElse(0);
                    Instant lastTs = Optional.ofNullable(e.getLastTimestamp()).map(OffsetDateTime::toInstant).orElse(Instant.EPOCH);

                    // 仅当最近 10 分钟内仍有失败事件（说明问题持续）才告警
                    if (lastTs.isAfter(Instant.now().minusSeconds(600)) && totalCount >= 5) {
                        alerts.add(new PodAlert(podName, "存活探针持续失败（历史累计" + totalCount + "次，近 10 分钟仍有失败），容器将被强制重启", "【严重】"));
                    }
                }
            }

            // 【严重】K8s 内置“Back-off restarting failed container”事件（仅 Running）
            if (isRunning) {
                // Any Warning whose reason contains "BackOff" and whose message mentions
                // restarting a failed container counts, so several matching events still add only
                // one alert.
                long backoffCount = warningEvents.stream()
                        .filter(e -> e.getReason() != null &&
                                e.getReason().contains("BackOff") &&
                                e.getMessage() != null &&
                                e.getMessage().contains("restarting failed container"))
                        .count();
                if (backoffCount > 0) {
                    alerts.add(new PodAlert(podName, "检测到 'Back-off restarting' 事件，容器正在指数退避重启，即将进入 CrashLoopBackOff", "【严重】"));
                }
            }

        } catch (ApiException e) {
            logger.error(podName + " - 【错误】调用 Kubernetes API 失败（HTTP " + e.getCode() + "）：" + e.getMessage());
            return alerts;
        } catch (Exception e) {
            logger.error(podName + " - 【错误】执行检查时发生未预期异常：" + e.getMessage());
            return alerts;
        } finally {
            // The finally block runs on every return path. The file is written only once both the
            // pod and the filtered event list exist, which includes cases where a later rule
            // threw.
            if (pod != null && warningEvents != null) {
                // 在报告输出后写入诊断文件
                writePodDiagnosisToFile(serverName, podName, pod, warningEvents);
            }
        }
        return alerts;
    }

    /**
     * Opens a single pod watch on the namespace using the current shared client. The server ends
     * it after 300 seconds, and every event is logged along with the per-container states. The
     * method returns when the stream ends; failure to create the watch is rethrown unchecked.
     */
    public static void watchWithRetry() {
        // ⚠️ 重要：每次 watch 都设置超时，避免无限阻塞
        Watch<V1Pod> watch = null;
        try {
            // The empty string is the resourceVersion argument, and true turns the list call into
            // a watch. No token check is made before the watch is created.
            watch = Watch.createWatch(
                    sharedApiClient,
                    sharedCoreApi
                            .listNamespacedPodCall(getNamespace(), null, null, null,
                                    null, null, null, "", null,
                                    300, // 300秒
                                    true, null),
                    new TypeToken<Watch.Response<V1Pod>>() {
                    }.getType());
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

        logger.info("podWatch: Watching Pods in namespace: " + getNamespace());

        try {
            // Iteration blocks while waiting for events and ends when the server closes the stream
            // at the timeout or on a connection error.
            for (Watch.Response<V1Pod> response : watch) {
                V1Pod pod = response.object;
                String action = response.type;
                String name = pod.getMetadata().getName();
                String phase = (pod.getStatus() == null) ? "Unknown" : pod.getStatus().getPhase();

                logger.info("podWatch:[{}] {} → {}", action, name, phase);

                if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
                    List<V1ContainerStatus> statuses = pod.getStatus().getContainerStatuses();
                    for (int i = 0; i < statuses.size(); i++) {
                        V1ContainerStatus cs = statuses.get(i);
                        String containerName = cs.getName();
                        String state = getState(cs);
                        Integer restartCount = cs.getRestartCount();
                        // A missing restart count is logged as 0.
                        if (restartCount == null) {
                            restartCount = 0;
                        }

                        logger.info("podWatch:  ├─ {}: {} (restarts={})",
                                containerName, state, restartCount);
                    }
                }
            }
        } finally {
            try {
                // watch is non-null here, because a failed creation has already left the method
                // through the rethrow.
                watch.close();
            } catch (IOException e) {
                logger.warn("podWatch: close watch failed", e);
            }
        }
    }

    // 辅助方法：解析容器状态
    private static String getState(V1ContainerStatus cs) {
        if (cs.getState().getRunning() != null) return "Running";
        if (cs.getState().getWaiting() != null) {
            String reason = cs.getState().getWaiting().getReason();
            return "Waiting(" + (reason != null ? reason : "unknown") + ")";
        }
        if (cs.getState().getTerminated() != null) {
            String reason = cs.getState().getTerminated().getReason();
            return "Terminated(" + (reason != null ? reason : "unknown") + ")";
        }
        return "Unknown";
    }


    // 静态字段用于存储共享实例
    // Token 刷新间隔为 45 分钟；lastTokenRefreshTime 记录最后一次刷新时间，刷新时整体重建共享客户端
    private static final AtomicLong lastTokenRefreshTime = new AtomicLong(0);
    /**
     * 45 × 60 × 1000 = 2,700,000 ms, which still fits in int arithmetic before widening.
     */
    private static final long TOKEN_REFRESH_THRESHOLD = 45 * 60 * 1000; // 45分钟（毫秒）

    /**
     * These three fields are replaced together inside refreshK8sClient, and the API methods read
     * them directly.
     */
    private static ApiClient sharedApiClient = null;
    private static CoreV1Api sharedCoreApi = null;
    private static AppsV1Api sharedAppsApi = null;

    // 在类加载时初始化共享实例
    static {
        // When the k8s.api.token.refresh setting is "0", refreshK8sClient returns at once, so no
        // client is built here and the fields remain null.
        initK8sClient();
    }

    private static void initK8sClient() {
        refreshK8sClient(true);
    }

    /**
     * Default timeouts in milliseconds: 2 s to connect and 10 s to read. Settings can override
     * both.
     */
    private static final long DEFAULT_CONNECT_TIME = 2000;
    private static final long DEFAULT_READ_TIME = 10000;

    /**
     * Rebuilds the whole client when forced or when at least 45 minutes have passed since the last
     * build. For example, after a build at time T, a call at T+44min returns early and a call at
     * T+45min rebuilds. Setting k8s.api.token.refresh to "0" turns off even forced rebuilds.
     */
    private static void refreshK8sClient(boolean forceRefresh) {
        if (SystemSetting.getProperty("k8s.api.token.refresh", "1").equals("0"))
            return;
        try {
            // Everything runs under the class lock, so concurrent callers that find the interval
            // expired rebuild only once; the others see the new timestamp and return.
            synchronized (K8sApiTools.class) {
                long connectTime = DEFAULT_CONNECT_TIME;
                if (SystemSetting.getProperty("k8s.api.connect.timeout") != null)
                    connectTime = Long.parseLong(SystemSetting.getProperty("k8s.api.connect.timeout"));
                long readTime = DEFAULT_READ_TIME;
                if (SystemSetting.getProperty("k8s.api.read.timeout") != null)
                    readTime = Long.parseLong(SystemSetting.getProperty("k8s.api.read.timeout"));

                long currentTime = System.currentTimeMillis();

                // The age check happens inside the lock, after another thread may already have
                // refreshed, so the client is not rebuilt twice in a row.
                if (!forceRefresh && (currentTime - lastTokenRefreshTime.get()) < TOKEN_REFRESH_THRESHOLD) {
                    return; // token还在有效期内，不需要刷新
                }

                try {
                    logger.info("刷新K8s客户端Token...");
                    // Config.defaultClient loads the standard kubeconfig or in-cluster
                    // service-account configuration each time, which picks up current credentials.
                    ApiClient newClient = Config.defaultClient();

                    // Application interceptors run in the order added: the token check wraps the
                    // logging interceptor, so a 401 retry is timed and logged as a second request.
                    OkHttpClient httpClient = newClient.getHttpClient().newBuilder()
                            .connectionPool(new ConnectionPool(20, 5, TimeUnit.MINUTES))
                            .retryOnConnectionFailure(true)
                            .addInterceptor(new TokenRefreshInterceptor())
                            .addInterceptor(new LoggingInterceptor())
                            .connectTimeout(connectTime, TimeUnit.MILLISECONDS) // ⚠️关键：设置连接超时
                            .readTimeout(readTime, TimeUnit.MILLISECONDS)  // ⚠️关键：设置读取超时
                            .build();
                    newClient.setHttpClient(httpClient);

                    // 更新所有共享状态
                    sharedApiClient = newClient;
                    sharedCoreApi = new CoreV1Api(sharedApiClient);
                    sharedAppsApi = new AppsV1Api(sharedApiClient);
                    lastTokenRefreshTime.set(currentTime);

                    logger.info("K8s客户端Token刷新完成");
                } catch (IOException e) {
                    logger.error("刷新K8s客户端失败", e);
                }
            }

        } catch (Exception e) {
            logger.error("刷新K8s客户端失败", e);
        }
    }

    /**
     * Non-forced refresh: it rebuilds only when the 45-minute interval has elapsed.
     */
    private static void ensureTokenValid() {
        // 非强制刷新，动态决定是否刷新
        refreshK8sClient(false);
    }

    /**
     * Runs for every HTTP request made through the shared client. Each request first triggers the
     * interval check, and a 401 response forces a rebuild followed by exactly one retry of the
     * same Request object. The retry's response is returned whatever its status.
     */
    static class TokenRefreshInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            ensureTokenValid();

            Response response = chain.proceed(request);

            if (response.code() == 401) { // Unauthorized
                // The first response is closed before the retry so its connection goes back to the
                // pool.
                response.close();

                logger.warn("收到401响应，尝试刷新token并重试...");
                logger.warn("401-url:{},body:{}", request.url(), request.body());
                logger.warn("401-response:{}", response.body());

                // 使用强制刷新
                refreshK8sClient(true);
                return chain.proceed(request);
            }

            return response;
        }
    }

    /**
     * Times each request with nanoTime. The timing is only written out when debug mode is on, and
     * then at info level. For example, 12,345,678 ns is printed as "12.3ms".
     */
    static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long startTime = System.nanoTime();
            Response response = chain.proceed(request);
            long elapsedTime = System.nanoTime() - startTime;

            if (LoggerUtil.isDebugEnabled()) {
                logger.info(String.format("K8s请求监控: %s %s 耗时: %.1fms 状态码: %d",
                        request.url(), request.body() != null ? "参数:" + request.body() : "", // 记录请求参数
                        elapsedTime / 1_000_000.0, response.code()));
            }

            return response;
        }
    }

    // ----------------------- utils ---------------------------
    private String getPodReady(V1Pod pod) {
        int readyContainers = 0;
        int totalContainers = pod.getSpec().getContainers().size();

        // 检查状态不为 null 且 containerStatuses 不为 null
        if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
            for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
                if (containerStatus.getReady()) {
                    readyContainers++;
                }
            }
        }
        // 如果 status 或者 containerStatuses 为 null，readyContainers 将保持为 0
        return readyContainers + "/" + totalContainers;
    }

    /**
     * Running phase is checked first, so a running pod that already has a deletion timestamp
     * reports Running, not Terminating. Among waiting reasons only ContainerCreating is
     * recognised; everything else becomes OTHER.
     */
    private PodStatus getPodStatus(V1Pod pod) {
        V1ObjectMeta metadata = pod.getMetadata();
        if (pod.getStatus().getPhase().equals("Running")) {
            return PodStatus.Running;
        } else if (metadata != null && metadata.getDeletionTimestamp() != null) {
            return PodStatus.Terminating;
        } else if (pod.getStatus().getContainerStatuses() != null) {
            // 检查容器状态
            for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
                if (containerStatus.getState().getWaiting() != null) {
                    String reason = containerStatus.getState().getWaiting().getReason();
                    if ("ContainerCreating".equals(reason)) {
                        return PodStatus.ContainerCreating;
                    }
                }
            }
        }
        // 默认返回 OTHER
        return PodStatus.OTHER;
    }

    /**
     * For OTHER, the waiting reason of the first container, for example ImagePullBackOff, is more
     * useful than the phase. If there is none, the phase is used instead. Other statuses print
     * their enum name.
     */
    private String getPodDetailStatus(V1Pod pod, PodStatus podStatus) {
        if (podStatus.equals(PodStatus.OTHER)) {
            List<V1ContainerStatus> statuses = pod.getStatus().getContainerStatuses();
            V1ContainerState state = CollectionUtil.isNotEmpty(statuses) ? statuses.get(0).getState() : null;
            // 容器不处于 Waiting 状态时（如已终止）回退到 Pod phase
            String msg = state != null && state.getWaiting() != null ? state.getWaiting().getReason() : null;
            if (StringUtils.isNotBlank(msg)) return msg;
            return pod.getStatus().getPhase();
        } else {
            return podStatus.name();
        }
    }

    /**
     * Age is measured from the pod's creation timestamp to now, in whole seconds, and formatted by
     * formatAge.
     */
    private String getPodAge(V1Pod pod) {
        Instant now = Instant.now();
        Instant creationTime = pod.getMetadata().getCreationTimestamp().toInstant();

        Duration duration = Duration.between(creationTime, now);
        // 转换为可读格式
        return formatAge(duration.getSeconds());
    }

    // 获取 Ready 数量
    private String getDeploymentReady(V1Deployment deployment) {
        // The desired count is printed as-is, so a null spec value shows as "0/null". A null ready
        // count becomes 0, so 3 desired replicas with none reported ready give "0/3".
        Integer replicas = deployment.getSpec().getReplicas();
        Integer readyReplicas = deployment.getStatus().getReadyReplicas();
        if (readyReplicas == null) readyReplicas = 0;  // 处理 ReadyReplicas 为 null 的情况
        return readyReplicas + "/" + replicas;
    }

    // 获取 Up to Date 数量
    private String getDeploymentUpToDate(V1Deployment deployment) {
        Integer updatedReplicas = deployment.getStatus().getUpdatedReplicas();
        if (updatedReplicas == null) updatedReplicas = 0;
        return String.valueOf(updatedReplicas);
    }

    // 获取 Available 数量
    private String getDeploymentAvailable(V1Deployment deployment) {
        Integer availableReplicas = deployment.getStatus().getAvailableReplicas();
        if (availableReplicas == null) availableReplicas = 0;
        return String.valueOf(availableReplicas);
    }

    // 获取 Deployment 存在时长的可读字符串（如 "2h 30m 15s"）
    private String getDeploymentAge(V1Deployment deployment) {
        OffsetDateTime creationTimestamp = deployment.getMetadata().getCreationTimestamp();
        long ageInSeconds = 0;
        if (creationTimestamp != null) {
            Duration duration = Duration.between(creationTimestamp, OffsetDateTime.now());
            ageInSeconds = duration.getSeconds();
        }
        return formatAge(ageInSeconds);
    }

    /**
     * Only the first template container's image is reported; sidecar images are not listed.
     */
    private String getDeploymentImages(V1Deployment deployment) {
        return deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getImage();
    }

    // 获取 Ready 数量
    private String getStatefulSetsReady(V1StatefulSet statefulSet) {
        Integer replicas = statefulSet.getSpec().getReplicas();
        Integer readyReplicas = statefulSet.getStatus().getReadyReplicas();
        if (readyReplicas == null) readyReplicas = 0;  // 处理 ReadyReplicas 为 null 的情况
        return readyReplicas + "/" + replicas;
    }

    /**
     * Statefulset age, computed like the deployment age, with "0s" when the timestamp is missing.
     */
    private String getStatefulSetsAge(V1StatefulSet statefulSet) {
        OffsetDateTime creationTimestamp = statefulSet.getMetadata().getCreationTimestamp();
        long ageInSeconds = 0;
        if (creationTimestamp != null) {
            Duration duration = Duration.between(creationTimestamp, OffsetDateTime.now());
            ageInSeconds = duration.getSeconds();
        }
        return formatAge(ageInSeconds);
    }

    /**
     * First template container's image only, as for deployments.
     */
    private String getStatefulSetsImages(V1StatefulSet statefulSet) {
        return statefulSet.getSpec().getTemplate().getSpec().getContainers().get(0).getImage();
    }

    /**
     * Splits a number of seconds into days, hours, minutes and seconds, and omits zero units
     * except seconds. For example, 93784 gives "1d 2h 3m 4s" and 3600 gives "1h 0s". A negative
     * input, such as a creation time ahead of the local clock, prints as negative seconds, for
     * example "-5s".
     */
    private static String formatAge(long ageInSeconds) {
        long days = ageInSeconds / (24 * 3600);
        long hours = (ageInSeconds % (24 * 3600)) / 3600;
        long minutes = (ageInSeconds % 3600) / 60;
        long seconds = ageInSeconds % 60;

        StringBuilder age = new StringBuilder();
        if (days > 0) age.append(days).append("d ");
        if (hours > 0) age.append(hours).append("h ");
        if (minutes > 0) age.append(minutes).append("m ");
        age.append(seconds).append("s");
        return age.toString();
    }

    /**
     * The Z is a literal character and the zone is fixed to UTC, so output is whole-second UTC
     * time; fractional seconds are dropped.
     */
    private static final DateTimeFormatter K8S_RFC3339_SECOND =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                    .withZone(ZoneOffset.UTC);

    private static String toK8sRfc3339Second(Instant instant) {
        // 格式化为 RFC3339 秒级 UTC 时间
        return K8S_RFC3339_SECOND.format(instant);
    }

    /**
     * Percent-encodes a value. URLEncoder produces form encoding, so "+" is rewritten to "%20",
     * and "*", double quote and single quote are encoded explicitly; "a b" becomes "a+b" and then
     * "a%20b". A null value becomes the empty string.
     */
    private static String encodeValue(String value) {
        if (value == null) {
            return "";
        } else {
            try {
                String encoded = URLEncoder.encode(value, "utf-8");
                return encoded.replace("+", "%20").replace("*", "%2A").replace("\"", "%22").replace("'", "%27");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM supports, so this branch is only there to satisfy
                // the checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a describe-style report built from the pod and the filtered Warning events. The file
     * goes under the app data directory as
     * pod_diagnose/serverName/today/pod_diagnose_<pod>_<timestamp>.log. Any failure is logged as a
     * warning and never reaches checkPodAlerts.
     */
    private void writePodDiagnosisToFile(String serverName, String podName, V1Pod pod, List<CoreV1Event> warningEvents) {
        try {
            PodDiagnosis diag = new PodDiagnosis(pod, warningEvents);
            // Hutool's DateUtil.now is "yyyy-MM-dd HH:mm:ss"; stripping dashes, spaces and colons
            // leaves a 14-digit timestamp. Two checks of the same pod within one second therefore
            // write to the same file name.
            String fileName = String.format("pod_diagnose_%s_%s.log", podName, DateUtil.now().replace("-", "").replace(" ", "").replace(":", ""));
            Path path = Paths.get(RuntimeUtil.getAppDataPath(), "pod_diagnose", serverName, DateUtil.today(), fileName);
            if (!Files.exists(path.getParent())) Files.createDirectories(path.getParent());
            // Files.write with no options creates the file or truncates an existing one, so a
            // same-second rerun replaces the earlier report.
            Files.write(path, diag.toDescribeStyle().getBytes(StandardCharsets.UTF_8));
            logger.info("Pod diagnosis written to: {}", path.toAbsolutePath());
        } catch (Exception e) {
            logger.warn("Failed to write diagnosis for {}: {}", podName, e.getMessage());
        }
    }
}
