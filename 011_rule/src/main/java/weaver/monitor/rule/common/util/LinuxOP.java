package weaver.monitor.rule.common.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * The memory of the machines against what an install task's services need, in MB: a service
 * needs its init_xmx (micro_server of the task, 1024 when not given).
 */
public class LinuxOP {

    private static final long DEFAULT_XMX = 1024;

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** the available memory of the machine (free -m), 0 when it cannot be read */
    public static long getFreeMemByMachineId(String machineId) {
        String cmd = "free -m | awk '/^Mem:/{print $7}'";
        String out = MachineInfoManager.getInstance().isMasterMonitor(machineId) ? UtilShell.doLinuxShellByJava(cmd)
                : XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd);
        String value = StringUtils.trimToEmpty(out);
        return value.matches("\\d+") ? Long.parseLong(value) : 0;
    }

    /** what the machines have free for the task: available memory less what its services already placed there take */
    public static long getMachineFreeMem(List<String> machineIds, String taskId) {
        long free = 0;
        for (String machineId : machineIds) {
            free += getFreeMemByMachineId(machineId) - getUsedMem(machineId, taskId);
        }
        return free;
    }

    /** the memory the task's services placed on the machine need */
    public static long getUsedMem(String machineId, String taskId) {
        List<String> names = jdbcTemplate().queryForList("select server_name from server_machine where machine_id = ? and task_id = ? and deleted = 0",
                String.class, machineId, taskId);
        return getServerNeedMem(names, taskId);
    }

    /** the memory the services need in the task */
    public static long getServerNeedMem(List<String> serverNames, String taskId) {
        long need = 0;
        for (String serverName : serverNames) {
            List<Long> xmx = jdbcTemplate().queryForList("select init_xmx from micro_server where task_id = ? and server_name = ? and deleted = 0",
                    Long.class, taskId, serverName.trim());
            need += xmx.isEmpty() || xmx.get(0) == null ? DEFAULT_XMX : xmx.get(0);
        }
        return need;
    }
}
