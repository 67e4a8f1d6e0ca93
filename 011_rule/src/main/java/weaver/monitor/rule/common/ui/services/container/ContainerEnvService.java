package weaver.monitor.rule.common.ui.services.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.KubernetesTools;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The container deployments of the service page through the Kubernetes tools (K8s.K8S_COMMON_TOOLS):
 * list, scale (start, stop, change), restart, describe and yaml; and the services outside the
 * containers of the same names.
 */
public class ContainerEnvService {

    private static final long OVER_TIME = 30;
    private static final ContainerEnvService INSTANCE = new ContainerEnvService();

    public static ContainerEnvService getInstance() {
        return INSTANCE;
    }

    private static KubernetesTools tools() {
        return K8s.K8S_COMMON_TOOLS;
    }

    public List<KubernetesTools.DeploymentInfo> getContainerDeploymentList() {
        return tools().getDeploymentInfos(OVER_TIME);
    }

    /** The stateful sets of the around servers of a type (redis, nacos…); all when none is given. */
    public List<KubernetesTools.StatefulsetsInfo> getAroundServerDeploymentList(String serverType) {
        return tools().getStatefulsetsInfos(OVER_TIME).stream()
                .filter(s -> StringUtils.isBlank(serverType) || StringUtils.containsIgnoreCase(s.getName(), serverType)).collect(Collectors.toList());
    }

    /** The services of that name outside the containers that the operation can act on: the stopped to start, the others to stop. */
    public List<ServerInfo> getOperationVmServerList(String serverName, String op) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).stream()
                .filter(s -> {
                    boolean stopped = Integer.valueOf(ServerAction.STOPPED).equals(s.getServerstatus());
                    return "start".equals(op) ? stopped : !"stop".equals(op) || !stopped;
                })
                .collect(Collectors.toList());
    }

    /** Deletes the pods named, so their deployments make them again. */
    public boolean restartPods(String targetPage, List<String> podNames) {
        for (String podName : podNames) {
            tools().deletePod(podName);
            new WebSocketSender().send(podName, targetPage);
        }
        return true;
    }

    public boolean batchStartDeployments(String targetPage, List<OperationDeploymentVO> starts) {
        return scale(targetPage, starts, 1);
    }

    public boolean batchStopDeployments(String targetPage, List<OperationDeploymentVO> stops) {
        for (OperationDeploymentVO stop : stops) {
            stop.setReplicas(0);
        }
        return scale(targetPage, stops, 0);
    }

    public boolean batchChangeDeployments(String targetPage, List<OperationDeploymentVO> changes) {
        return scale(targetPage, changes, 1);
    }

    private boolean scale(String targetPage, List<OperationDeploymentVO> deployments, int defaultReplicas) {
        for (OperationDeploymentVO deployment : deployments) {
            int replicas = deployment.getReplicas() == null ? defaultReplicas : deployment.getReplicas();
            tools().scale(deployment.getDeploymentName(), replicas, KubernetesTools.PodControl.deployment);
            new WebSocketSender().send(deployment, targetPage);
        }
        return true;
    }

    public String getDeploymentDetail(String serverName) {
        return tools().describeDeploy(serverName);
    }

    public String getDeployYaml(String serverName) {
        return tools().getDeployYaml(serverName);
    }

    public String getPodYaml(String podName) {
        return tools().getPodYaml(podName);
    }

    /** Pushes the pods of each deployment named, with their readiness, to the page. */
    public void batchCheckDeploymentHealth(String targetPage, List<String> serverNames) {
        for (String serverName : serverNames) {
            Map<String, Object> health = new HashMap<>();
            health.put("serverName", serverName);
            health.put("pods", tools().getPodInfos(serverName, OVER_TIME, null));
            new WebSocketSender().send(health, targetPage);
        }
    }

    /** Pushes the state of each service of the names outside the containers to the page. */
    public void batchCheckVmHealth(String targetPage, List<String> serverNames) {
        List<String> ids = new ArrayList<>();
        for (String serverName : serverNames) {
            for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName)) {
                ids.add(serverInfo.getId());
            }
        }
        ServerAction.getInstance().batchCheckServerStatus(targetPage, ids.toArray(new String[0]));
    }
}
