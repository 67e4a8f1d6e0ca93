package weaver.monitor.rule.common.ui.services;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;

/**
 * The container side of an install: the docker engine on the task's machines and the services'
 * images.
 */
public class InstallContainerService extends InstallBaseService {

    /**
     * The docker engine on every machine of the task: a machine without the docker command gets
     * the engine package (ecology/tools/docker.tgz) and its install.sh; true when every one has it.
     */
    public boolean installDocker(String taskId) {
        Set<String> machineIds = new LinkedHashSet<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            machineIds.add((String) row.get("machine_id"));
        }
        boolean ok = true;
        for (String machineId : machineIds) {
            if (hasDocker(machineId)) {
                continue;
            }
            String dir = getPackagePath(machineId) + "docker";
            if (sendFile(machineId, "docker.tgz", InstallConstant.ECOLOGY_TOOLS, dir)) {
                exShellByStrings(machineId, machineId, LOG_MARK, "tar xzf docker.tgz && sh install.sh", "docker", dir);
            }
            ok &= hasDocker(machineId);
        }
        return ok;
    }

    private boolean hasDocker(String machineId) {
        return exShell(machineId, "command -v docker >/dev/null && echo yes").contains("yes");
    }

    /** the services' images when the install runs as containers; null when it does not */
    public JsonResponse makingImages(String taskId) {
        if (!ServiceUtil.isContainer()) {
            return null;
        }
        try {
            ContainerUtil.makingImages();
            return successed(true);
        } catch (Exception e) {
            writeErrorLog("制作镜像失败：", e);
            return failed("制作镜像失败");
        }
    }
}
