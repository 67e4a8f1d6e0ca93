package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.LinkedHashSet;
import java.util.Set;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;

/**
 * A tool the E10 services call on their machines (document conversion, rendering): a machine
 * running E10 services that lacks its command gets its package (ecology/tools/&lt;package&gt;)
 * unpacked in its package folder and its install.sh run.
 */
public abstract class AroundInstallHelper {

    private final String name;
    private final String command;
    private final String packageName;
    protected final InstallBaseService base = new InstallBaseService();

    AroundInstallHelper(String name, String command, String packageName) {
        this.name = name;
        this.command = command;
        this.packageName = packageName;
    }

    /** true when every machine running E10 services has the command (installed when missing) */
    public boolean install() {
        Set<String> machineIds = new LinkedHashSet<>();
        for (ServerMachine sm : ServerMachineManager.getInstance().getAllInUse()) {
            if ("E10".equals(sm.getServerType()) || "E10_MICRO".equals(sm.getServerType())) {
                machineIds.add(sm.getMachineId());
            }
        }
        boolean ok = true;
        for (String machineId : machineIds) {
            if (!has(machineId)) {
                String dir = base.getPackagePath(machineId) + "around" + "/" + name;
                if (base.sendFile(machineId, packageName, InstallConstant.ECOLOGY_TOOLS, dir)) {
                    base.exShellByStrings(machineId, machineId, "install", "tar xzf " + packageName + " && sh install.sh", name, dir);
                }
            }
            boolean has = has(machineId);
            base.writeLog(name + "安装结果[" + machineId + "]：" + has);
            ok &= has;
        }
        return ok;
    }

    private boolean has(String machineId) {
        return base.exShell(machineId, "command -v " + command + " >/dev/null && echo yes").contains("yes");
    }
}
