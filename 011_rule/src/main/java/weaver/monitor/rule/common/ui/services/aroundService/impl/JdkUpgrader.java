package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Upgrades the JDK (weaver-bisheng-sdk) the E10 services of a Linux machine run on: the JAVA_HOME of
 * a service's catalina.sh, replaced by the package's JDK, the old one kept as
 * JAVA_HOME_bak_&lt;backupTag&gt; and put back when the new one does not run.
 */
public class JdkUpgrader {

    private static final String LOG_PREFIX = "JdkUpgrader: ";
    private static final Pattern JAVA_HOME = Pattern.compile("JAVA_HOME=[\"']?([^\"'\\s]+)");
    private static final String DONE = "__EMONITOR_JDK_DONE__";

    /**
     * Upgrades the JDK of serverInfo's machine with the package jdkPackageFile (zip, tar.gz or tar
     * holding one JDK folder) named fileName; true when the new JDK runs.
     */
    public boolean upgradeJdkForLinuxServer(ServerInfo serverInfo, String jdkPackageFile, String fileName, String targetId,
                                            String logPrefix, String backupTag) {
        String machineId = serverInfo.getMachineId();
        String catalina = serverInfo.getInstallPath() + "/bin/catalina.sh";
        Matcher matcher = JAVA_HOME.matcher(StrUtil.nullToEmpty(RemoteFileUtil.read(catalina, machineId)));
        if (!matcher.find()) {
            report(targetId, logPrefix + "未在" + catalina + "中找到JAVA_HOME，跳过JDK升级");
            return false;
        }
        String javaHome = StrUtil.removeSuffix(matcher.group(1), "/");
        String parent = new File(javaHome).getParent();
        String backup = javaHome + "_bak_" + backupTag;
        String work = parent + "/.jdk-upgrade-" + backupTag;
        report(targetId, logPrefix + "传输JDK升级包到 " + parent);
        if (!HttpClient.parseRs(HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(), false, parent,
                Collections.singletonList(jdkPackageFile)))) {
            report(targetId, logPrefix + "JDK升级包传输失败");
            return false;
        }
        String pkg = quote(parent + "/" + fileName);
        // unpacked beside the old JDK and tried before the old one is moved aside
        String unpack = "rm -rf " + quote(work) + " && mkdir -p " + quote(work) + " && "
                + (fileName.toLowerCase().endsWith(".zip") ? "unzip -q " + pkg + " -d " + quote(work) : "tar -xf " + pkg + " -C " + quote(work))
                + " && rm -f " + pkg + " && jdk=$(dirname \"$(dirname \"$(ls -d " + quote(work) + "/*/bin/java " + quote(work) + "/bin/java 2>/dev/null | head -1)\")\")"
                + " && \"$jdk/bin/java\" -version";
        String swap = " && mv " + quote(javaHome) + " " + quote(backup) + " && mv \"$jdk\" " + quote(javaHome)
                + " && rm -rf " + quote(work) + " && " + quote(javaHome + "/bin/java") + " -version && echo " + DONE;
        report(targetId, logPrefix + "升级JDK: " + javaHome + "，备份: " + backup);
        if (done(CommandUtil.executeRemoteCommand(machineId, unpack + swap))) {
            report(targetId, logPrefix + "JDK升级完成");
            return true;
        }
        // the old JDK back where it was when it had been moved aside
        String rollback = "if [ -d " + quote(backup) + " ]; then rm -rf " + quote(javaHome) + " && mv " + quote(backup) + " " + quote(javaHome)
                + "; fi; rm -rf " + quote(work) + " " + pkg + "; echo " + DONE;
        boolean restored = done(CommandUtil.executeRemoteCommand(machineId, rollback));
        report(targetId, logPrefix + "JDK升级失败，" + (restored ? "已恢复原JDK" : "恢复原JDK失败"));
        return false;
    }

    private static boolean done(List<String> output) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "{}", output);
        return output != null && output.stream().anyMatch(line -> line.trim().equals(DONE));
    }

    private static void report(String targetId, String message) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + message);
        if (StrUtil.isNotBlank(targetId)) {
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + message);
        }
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
