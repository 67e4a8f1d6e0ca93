package weaver.monitor.rule.common.container.service;

import java.util.List;

import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.KubernetesTools;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * After a container install: each deployment (of the services given, or all) must have its
 * replicas ready.
 */
public class ContainerAfterInstallOpService {

    public static ContainerAfterInstallOpResult afterInstallOp(List<ServerInfo> serverInfos, String taskId) {
        ContainerAfterInstallOpResult result = new ContainerAfterInstallOpResult();
        for (KubernetesTools.DeploymentInfo deployment : K8s.K8S_COMMON_TOOLS.getDeploymentInfos(30)) {
            boolean chosen = serverInfos == null || serverInfos.stream().anyMatch(s -> s.getServerName().equals(deployment.getName()));
            String[] ready = String.valueOf(deployment.getReady()).split("/");
            if (chosen && (ready.length != 2 || !ready[0].equals(ready[1]))) {
                result.getNotReady().add(deployment.getName());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
