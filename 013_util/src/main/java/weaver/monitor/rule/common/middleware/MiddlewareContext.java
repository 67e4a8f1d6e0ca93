package weaver.monitor.rule.common.middleware;

import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The middleware the E10 services run in (xc: PlatformConfigHelper.ServicesMidType(), e.g. bes,
 * tongweb, inforsuitev10). Its package package/middleware/&lt;type&gt;.zip of the monitor's root
 * holds install.sh, which installs a service into the middleware under &lt;install
 * path&gt;/applications and puts the middleware's scripts into &lt;install path&gt;/bin:
 * updateMem.sh, updatePort.sh, updateJvm.sh, createJvm.sh, delJvm.sh and listJvm.sh. Each script
 * prints true on success; the command lines here run them on the target machine.
 */
public class MiddlewareContext {
    private static final Logger logger = Logger.getLogger(MiddlewareContext.class);
    private static final String DOMAIN_DIR = "applications";
    /** the robot's self-start unit */
    private static final String SERVICE_FILE = "/etc/systemd/system/emonitor.service";

    public static String getMiddlewarePkgPath() {
        return getMiddlewareDir() + ".zip";
    }

    /**
     * Packs the middleware's directory into its package when the package is not there yet.
     */
    public static void prepareInstallPacket() {
        File pkg = new File(getMiddlewarePkgPath());
        File dir = new File(getMiddlewareDir());
        if (pkg.isFile()) {
            return;
        }
        if (!dir.isDirectory()) {
            throw new IllegalStateException("中间件安装包不存在: " + pkg.getAbsolutePath());
        }
        ZipUtil.zip(dir.getAbsolutePath(), pkg.getAbsolutePath(), false);
    }

    /**
     * The install command after "cd &lt;install dir&gt;": unpacks the package and runs install.sh
     * for the machine's architecture; the service's name goes in front of "|tail".
     */
    public static String getInstallSh(String ip) {
        return ";unzip -o " + new File(getMiddlewarePkgPath()).getName() + ";sh install.sh " + getArch(ip) + "|tail -1";
    }

    /**
     * The directory under the install path that holds the services.
     */
    public static String getDomainDirFragment() {
        return DOMAIN_DIR;
    }

    public static String getMemUpdateSh(String installPath, Long xmx, String serverName) {
        return script(installPath, "updateMem.sh", serverName, String.valueOf(xmx));
    }

    public static String getServerUpdatePortSh(String installPath, String serverName, Integer port) {
        return script(installPath, "updatePort.sh", serverName, String.valueOf(port));
    }

    public static String getServerUpdateJvmSh(String installPath, String serverName, String jvm) {
        return script(installPath, "updateJvm.sh", serverName, jvm);
    }

    public static String getServerCreateJvmSh(String installPath, String serverDir, String jvm) {
        return script(installPath, "createJvm.sh", serverDir, jvm);
    }

    public static String getServerDelJvmSh(String installPath, String serverDir, String jvm) {
        return script(installPath, "delJvm.sh", serverDir, jvm);
    }

    /**
     * The JVM options of the service on that machine, one an item.
     */
    public static List<String> getServerJvms(String ip, String serverName) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip).stream()
                .filter(s -> StringUtils.equals(s.getServerName(), serverName)).collect(Collectors.toList());
        if (servers.isEmpty()) {
            throw new IllegalStateException("未找到服务: " + ip + " " + serverName);
        }
        File serverDir = new File(servers.get(0).getInstallPath());
        File root = serverDir.getParentFile();
        if (DOMAIN_DIR.equals(root.getName())) {
            root = root.getParentFile();
        }
        List<String> lines = CommandUtil.executeRemoteCommand(servers.get(0).getMachineId(),
                script(root.getPath(), "listJvm.sh", serverDir.getName(), null));
        if (lines == null) {
            throw new IllegalStateException("查询JVM参数失败: " + ip + " " + serverName);
        }
        return lines.stream().map(String::trim).filter(l -> l.startsWith("-")).collect(Collectors.toList());
    }

    /**
     * The machine's architecture (uname -m, e.g. x86_64 or aarch64); "" when it cannot be read.
     */
    public static String getArch(String ip) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        List<String> lines = machineId == null ? null : CommandUtil.executeRemoteCommand(machineId, "uname -m");
        return lines == null ? "" : String.join("", lines).trim();
    }

    public static boolean isArm(String ip) {
        String arch = getArch(ip);
        return arch.contains("aarch64") || arch.startsWith("arm");
    }

    /**
     * Installs the robot's self-start unit on the machine and enables it.
     */
    public static Boolean sendServiceFile(String ip) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            return false;
        }
        String unit = "[Unit]\nDescription=emonitor robot\nAfter=network.target\n\n[Service]\nType=forking\n"
                + "ExecStart=" + machine.getMonitorDir() + "/bin/startup.sh\n\n[Install]\nWantedBy=multi-user.target\n";
        if (!RemoteFileUtil.writeToFile(SERVICE_FILE, unit, machine.getId())) {
            logger.error("自启动文件写入失败, ip: " + ip);
            return false;
        }
        List<String> lines = CommandUtil.executeRemoteCommand(machine.getId(), "systemctl daemon-reload && systemctl enable emonitor.service && echo true");
        return lines != null && lines.contains("true");
    }

    private static String getMiddlewareDir() {
        return RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "middleware" + File.separator
                + PlatformConfigHelper.ServicesMidType();
    }

    private static String script(String installPath, String name, String serverName, String value) {
        return "sh " + installPath + "/bin/" + name + " " + serverName + (value == null ? "" : " '" + value + "'");
    }
}
