package weaver.monitor.rule.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;

/**
 * Writes the threads using the most CPU on a machine (top -H) into its robot's
 * app/data/topCpuThread/&lt;ip&gt;/&lt;yyyyMMdd&gt;/&lt;HHmmss&gt;.log, where the log download
 * (TopCpu) takes them from.
 */
public class TopCpuThreadUtil {

    private TopCpuThreadUtil() {
    }

    /**
     * Returns the robot's answer (success, msg); fails for an unknown machine.
     */
    public static Map<String, Object> createTopCpuThread(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            throw new IllegalArgumentException("机器不存在：" + machineId);
        }
        Date now = new Date();
        String dir = "app/data/topCpuThread/" + machineInfo.getIp() + "/" + new SimpleDateFormat("yyyyMMdd").format(now);
        String command = "mkdir -p " + dir + " && top -b -H -n 1 -o %CPU | head -n 60 > " + dir + "/" + new SimpleDateFormat("HHmmss").format(now) + ".log";
        return CreateServerService.remoteExeShell(machineInfo.getIp(), command, "topCpuThread");
    }
}
