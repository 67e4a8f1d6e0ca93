package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * An upgrade package's config folder (public/config/&lt;service name&gt;): its files, laid out as
 * under a service's install path, are written over every service of that name, on its machine.
 */
public class ConfigProcess {

    private static final ConfigProcess instance = new ConfigProcess();

    public static ConfigProcess getInstance() {
        return instance;
    }

    /** status 1 when every file reached every service named by the folder. */
    public JSONObject upgrade(String configPath) throws Exception {
        File dir = new File(configPath);
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(dir.getName());
        JSONObject res = new JSONObject();
        if (servers == null || servers.isEmpty()) {
            res.put("status", 0);
            res.put("message", "配置文件" + configPath + "未找到服务" + dir.getName());
            return res;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (ServerInfo server : servers) {
            for (Path file : files) {
                String target = server.getInstallPath() + "/" + dir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                if (!RemoteFileUtil.writeToFile(target, new String(Files.readAllBytes(file), StandardCharsets.UTF_8), server.getMachineId())) {
                    res.put("status", 0);
                    res.put("message", "配置文件" + target + "写入失败");
                    return res;
                }
            }
        }
        res.put("status", 1);
        res.put("message", "配置文件" + configPath + "处理完成");
        return res;
    }
}
