package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.IPUtil;

/**
 * The IP change of a standalone install: the IPs its services' config files name, and their
 * replacement folder by folder.
 */
public class SingleStandAloneChangeIpService {

    private static final Pattern IPV4 = Pattern.compile("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])");

    /**
     * The IPs named in the config files of the services: each service's config-center, and conf.d
     * for nginx.
     */
    public static Set<String> getSourceIpByConfig() {
        Set<String> ipSet = new LinkedHashSet<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null) {
            return ipSet;
        }
        for (String configDir : configDirs(infoList)) {
            ipSet.addAll(scannedFileIpByDir(configDir));
        }
        return ipSet;
    }

    /** The config folder of each service: its config-center, and conf.d for nginx. */
    static List<String> configDirs(List<ServerInfo> infoList) {
        List<String> dirs = new ArrayList<>();
        for (ServerInfo info : infoList) {
            String installPath = StringUtils.isNotBlank(info.getInstallPath()) ? info.getInstallPath() : info.getServerDir();
            if (StringUtils.isBlank(installPath) || StringUtils.isBlank(info.getServerName())) {
                continue;
            }
            dirs.add(info.getServerName().contains("nginx") ? installPath + File.separator + "conf.d"
                    : installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                    + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center");
        }
        return dirs;
    }

    /**
     * Replaces sourceIp by targetIp in the config folders of all services and in the monitor's
     * machine records; "success", else why not.
     */
    public static String changeIp(String sourceIp, String targetIp) {
        if (!IPUtil.isIp(sourceIp, false) || !IPUtil.isIp(targetIp, false)) {
            return "IP格式不正确:" + sourceIp + "-->" + targetIp;
        }
        if (sourceIp.equals(targetIp)) {
            return "源IP与目标IP相同:" + sourceIp;
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null || infoList.isEmpty()) {
            return "未获取到服务信息";
        }
        for (String configDir : configDirs(infoList)) {
            if (new File(configDir).isDirectory()) {
                changeIpByDir(configDir, sourceIp, targetIp);
            }
        }
        for (MachineInfo machine : MachineInfoManager.getInstance().getAllMachinInfo()) {
            if (sourceIp.equals(machine.getIp())) {
                machine.setIp(targetIp);
                MachineInfoManager.getInstance().updateMachine(machine);
            }
        }
        SystemMigrationLogger.info("单体IP替换完成:" + sourceIp + "-->" + targetIp);
        return "success";
    }

    /** Restarts the around services (server type around_server, e.g. nginx, redis) after an IP change. */
    public static void restartAroundByIpChange() {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null) {
            return;
        }
        for (ServerInfo info : infoList) {
            if (!MoveServerInstallPathService.AROUND_TYPE.equals(info.getServertype())) {
                continue;
            }
            boolean restarted = ServerAction.getInstance().stopServer(info) && ServerAction.getInstance().startServer(info);
            SystemMigrationLogger.info("IP变更后重启周边服务" + info.getIpPortServerName() + ":" + restarted);
        }
    }

    /** Whether the install is one service E10 on one machine (EnvCheck's rule). */
    public static boolean checkSingleStandMethod() {
        return EnvCheck.checkSingleStandMethod();
    }

    /**
     * The master machine's record follows this machine's address: when its IP is no longer one
     * of this machine's own (and not 127.0.0.1), it takes the first of them.
     */
    public void fixMachineInfoIp() {
        fixMasterIp();
    }

    /** As fixMachineInfoIp; the master's former IP, null when it kept its IP. */
    static String fixMasterIp() {
        MachineInfo master = MachineInfoManager.getInstance().getMachineInfoById(MachineInfoManager.MASTER_MACHINE_ID);
        List<String> innerIps = IPUtil.getInnerIps();
        if (master == null || innerIps == null || innerIps.isEmpty() || "127.0.0.1".equals(master.getIp()) || innerIps.contains(master.getIp())) {
            return null;
        }
        String oldIp = master.getIp();
        SystemMigrationLogger.info("主节点IP变更:" + oldIp + "-->" + innerIps.get(0));
        master.setIp(innerIps.get(0));
        MachineInfoManager.getInstance().updateMachine(master);
        return oldIp;
    }

    /** The IPv4 addresses the files under dir (recursively) name. */
    public static Set<String> scannedFileIpByDir(String dir) {
        Set<String> ipSet = new LinkedHashSet<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return ipSet;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                ipSet.addAll(scannedFileIpByDir(file.getAbsolutePath()));
            } else {
                ipSet.addAll(scannedFileIpByFile(file));
            }
        }
        return ipSet;
    }

    /** The IPv4 addresses the file names. */
    public static Set<String> scannedFileIpByFile(File file) {
        Set<String> ipSet = new LinkedHashSet<>();
        Matcher matcher = IPV4.matcher(FileUtil.readUtf8String(file));
        while (matcher.find()) {
            if (IPUtil.isIp(matcher.group(), false)) {
                ipSet.add(matcher.group());
            }
        }
        return ipSet;
    }

    /** Replaces sourceIp by targetIp in every file under dir. */
    public static void changeIpByDir(String dir, String sourceIp, String targetIp) {
        for (File file : FileUtil.loopFiles(dir)) {
            changeIpInFile(file.getAbsolutePath(), sourceIp, targetIp);
        }
    }

    /** Replaces sourceIp by targetIp in the file; a failure is only printed. */
    public static void changeIpInFile(String file, String sourceIp, String targetIp) {
        try {
            String content = FileUtil.readUtf8String(file);
            String changed = replaceIp(content, sourceIp, targetIp);
            if (!changed.equals(content)) {
                FileUtil.writeUtf8String(changed, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whole IPs only: sourceIp 10.0.0.1 leaves 10.0.0.12 and 110.0.0.1 alone. */
    public static String replaceIp(String content, String sourceIp, String targetIp) {
        return content.replaceAll("\\b" + Pattern.quote(sourceIp) + "\\b", Matcher.quoteReplacement(targetIp));
    }
}
