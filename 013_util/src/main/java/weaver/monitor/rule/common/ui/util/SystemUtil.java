package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.MiddlewareContext;

/**
 * The operating system of the monitor's machines.
 */
public class SystemUtil {

    /**
     * "windows", "x86" (x86_64), "arm" (aarch64) or the machine's own architecture name; "" when
     * the machine is unknown or its architecture cannot be read.
     */
    public static String getOs(String machineId) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            return "";
        }
        if (StringUtils.containsIgnoreCase(machine.getMachineType(), "windows")) {
            return "windows";
        }
        String arch = MiddlewareContext.getArch(machine.getIp());
        if (arch.contains("x86_64") || arch.contains("amd64")) {
            return "x86";
        }
        if (arch.contains("aarch64") || arch.startsWith("arm")) {
            return "arm";
        }
        return arch;
    }
}
