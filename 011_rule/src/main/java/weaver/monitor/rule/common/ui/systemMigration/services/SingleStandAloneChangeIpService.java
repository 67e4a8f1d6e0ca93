package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.BaseConfigModifyService;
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
        for (ServerInfo info : infoList) {
            String installPath = StringUtils.isNotBlank(info.getInstallPath()) ? info.getInstallPath() : info.getServerDir();
            if (StringUtils.isBlank(installPath) || StringUtils.isBlank(info.getServerName())) {
                continue;
            }
            String configDir = info.getServerName().contains("nginx") ? installPath + File.separator + "conf.d"
                    : installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                    + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
            ipSet.addAll(scannedFileIpByDir(configDir));
        }
        return ipSet;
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
                Matcher matcher = IPV4.matcher(FileUtil.readUtf8String(file));
                while (matcher.find()) {
                    if (IPUtil.isIp(matcher.group(), false)) {
                        ipSet.add(matcher.group());
                    }
                }
            }
        }
        return ipSet;
    }

    /** Replaces sourceIp by targetIp in every file under dir. */
    public static void changeIpByDir(String dir, String sourceIp, String targetIp) {
        BaseConfigModifyService.replaceFilesInDir(dir, sourceIp, targetIp);
    }
}
