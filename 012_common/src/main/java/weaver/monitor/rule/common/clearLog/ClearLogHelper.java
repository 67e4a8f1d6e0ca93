package weaver.monitor.rule.common.clearLog;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.log.ServerLogManager;

/**
 * Clears the logs of a log clear rule (server_log_manager) on its machine through the robot: the
 * files named fileName under logPath older than the rule's kept time.
 */
public class ClearLogHelper {

    private static final Logger logger = Logger.getLogger(ClearLogHelper.class);

    private ClearLogHelper() {
    }

    /**
     * The kept time of a range such as "7d", "12h" or "30m" in ms; with asTime, the time (now
     * less that span) before which files go.
     */
    public static Long parseTimeDiff(String clearTimeRange, long now, boolean asTime) {
        String range = StringUtils.trimToEmpty(clearTimeRange).toLowerCase();
        long unit = range.endsWith("h") ? 3_600_000L : range.endsWith("m") ? 60_000L : 86_400_000L;
        long span = Long.parseLong(StringUtils.defaultIfBlank(range.replaceAll("[^0-9]", ""), "0")) * unit;
        return asTime ? now - span : span;
    }

    /**
     * Deletes on the machine the files matching fileName (a name or wildcard) under logPath last
     * changed more than timeDiff ms ago; true when the robot did it. auto marks a clear a warning
     * triggered, in the log.
     */
    public static boolean doClearLog(ServerLogManager serverLogManager, String machineId, String clearTimeRange, String fileName,
                                     String logPath, Long timeDiff, boolean auto) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null || StringUtils.isBlank(logPath) || StringUtils.isBlank(fileName)) {
            return false;
        }
        long minutes = Math.max(timeDiff / 60_000L, 0);
        String command = "find '" + logPath.replace("'", "") + "' -type f -name '" + fileName.replace("'", "")
                + "' -mmin +" + minutes + " -print -delete";
        Map<String, Object> rs = CreateServerService.remoteExeShell(machineInfo.getIp(), command, "clearLog");
        logger.info("{}清理日志{}({}，保留{})：{}", auto ? "告警触发" : "", serverLogManager.getId(), logPath, clearTimeRange, rs.get("msg"));
        return Boolean.TRUE.equals(rs.get("success"));
    }
}
