package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * The JDK the E10 services run on, machine by machine (the install's jdk_dir, else the java on
 * the path), before a migration packs them.
 */
public class MigrationJDKVersion {

    private static final Pattern VERSION = Pattern.compile("version \"(1\\.)?(\\d+)");

    /** the services run on JDK 17 although the install chose jdk8 (install.properties usejdk): the JDK is packed too */
    public static volatile boolean jdk17Flag = false;
    /** machine id → the JDK 17 folder the services there run on */
    public static volatile Map<String, String> jdk17Map = new LinkedHashMap<>();
    /** the machines and their JDK when they differ, empty when all agree */
    public static volatile String messageString = "";

    public static synchronized void checkJDKVersion() {
        Map<String, String> versions = new LinkedHashMap<>();
        Map<String, String> jdk17 = new LinkedHashMap<>();
        String java = StringUtils.isBlank(PlatformConfigHelper.jdkPath) ? "java" : PlatformConfigHelper.jdkPath + "/bin/java";
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO")) {
            if (server.getMachineInfo() == null || versions.containsKey(server.getMachineInfo().getIp())) {
                continue;
            }
            String out = XcShellUtils.doLinuxShellRemote(server.getMachineInfo().getIp(),
                    java + " -version 2>&1 | head -1; dirname $(dirname $(readlink -f $(command -v " + java + ")))");
            Matcher matcher = VERSION.matcher(StringUtils.defaultString(out));
            String major = matcher.find() ? matcher.group(2) : "unknown";
            versions.put(server.getMachineInfo().getIp(), major);
            if ("17".equals(major)) {
                String[] lines = StringUtils.split(out.trim(), "\n");
                jdk17.put(server.getMachineId(), lines[lines.length - 1].trim());
            }
        }
        jdk17Map = jdk17;
        messageString = versions.values().stream().distinct().count() > 1 ? versions.toString() : "";
        jdk17Flag = !jdk17.isEmpty() && !"jdk17".equals(PlatformConfigHelper.usejdk);
        SystemMigrationLogger.info("服务JDK版本:" + versions + ",jdk17:" + jdk17Flag);
    }
}
