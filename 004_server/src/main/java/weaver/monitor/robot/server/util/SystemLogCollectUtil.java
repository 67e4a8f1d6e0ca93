package weaver.monitor.robot.server.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import oshi.software.os.OSProcess;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.robot.server.entity.EntityMemory;

/**
 * Names the scanned server that the busiest process belongs to, for the cpu and memory logs.
 */
public class SystemLogCollectUtil {

    @Data
    @AllArgsConstructor
    public static class ProcessInfo {
        private String processName;
        private String processPath;
        private String fullPath;
    }

    /**
     * Takes the first token of a ps line that starts with "/" as the program path.
     */
    public static ProcessInfo parseProcessInfoRobust(String psLine) {
        if (psLine == null) {
            return new ProcessInfo("", "", "");
        }
        for (String part : psLine.trim().split("\\s+")) {
            if (part.startsWith("/")) {
                int index = part.lastIndexOf('/');
                return new ProcessInfo(part.substring(index + 1), part.substring(0, index + 1), part);
            }
        }
        return new ProcessInfo("", "", "");
    }

    public static void addCpuServerInfo(EntityCpu entityCpu) {
        String server = findServer(entityCpu.getMaxUsePid());
        entityCpu.setMaxUseServer(server);
        entityCpu.setIsOA(server == null ? 0 : 1);
    }

    public static void addMemServerInfo(EntityMemory entityMemory) {
        String server = findServer(entityMemory.getMaxPid());
        entityMemory.setMaxServer(server);
        entityMemory.setIsOA(server == null ? 0 : 1);
    }

    /**
     * The name of the scanned server whose directory appears in the process's command line,
     * working directory or path; null when the process belongs to none.
     */
    private static String findServer(String pid) {
        if (StringUtils.isBlank(pid) || !StringUtils.isNumeric(pid.trim())) {
            return null;
        }
        OSProcess process = OshiScanHelper.getRealOperatingSystem().getProcess(Integer.parseInt(pid.trim()));
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
        if (process == null || serverInfos == null) {
            return null;
        }
        String text = process.getCommandLine() + " " + process.getCurrentWorkingDirectory() + " " + process.getPath();
        for (ServerInfo serverInfo : serverInfos) {
            String dir = serverInfo.getServerDir();
            if (StringUtils.isNotBlank(dir) && text.contains(dir)) {
                return serverInfo.getServerName();
            }
        }
        return null;
    }
}
