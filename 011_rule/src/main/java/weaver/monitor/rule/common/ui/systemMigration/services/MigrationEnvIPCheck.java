package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The IPs the current environment names: in the config folders of its services (config-center,
 * nginx conf.d) and in the Tomcat services' bin/catalina.sh.
 */
public class MigrationEnvIPCheck {

    /** Each IP with the files that name it. */
    public Map<String, List<String>> parseAllConfigForIp() {
        Map<String, List<String>> ipFiles = new TreeMap<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (infoList == null) {
            return ipFiles;
        }
        List<File> files = new ArrayList<>();
        for (String dir : SingleStandAloneChangeIpService.configDirs(infoList)) {
            collect(new File(dir), files);
        }
        for (ServerInfo info : infoList) {
            String installPath = StringUtils.defaultIfBlank(info.getInstallPath(), info.getServerDir());
            if (StringUtils.isNotBlank(installPath)) {
                File catalina = new File(installPath, "bin" + File.separator + "catalina.sh");
                if (catalina.isFile()) {
                    files.add(catalina);
                }
            }
        }
        for (File file : files) {
            for (String ip : SingleStandAloneChangeIpService.scannedFileIpByFile(file)) {
                List<String> named = ipFiles.computeIfAbsent(ip, k -> new ArrayList<>());
                if (!named.contains(file.getAbsolutePath())) {
                    named.add(file.getAbsolutePath());
                }
            }
        }
        return ipFiles;
    }

    /** The page's list of the environment's IPs (all but 127.0.0.1) and where each is named. */
    public JSONObject acquireEnvIPShow() {
        Map<String, List<String>> ipFiles = parseAllConfigForIp();
        ipFiles.remove("127.0.0.1");
        JSONObject data = new JSONObject();
        data.put("ips", new ArrayList<>(ipFiles.keySet()));
        data.put("detail", ipFiles);
        JSONObject res = new JSONObject();
        res.put("status", 1);
        res.put("data", data);
        return res;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }
}
