package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.MD5Coder;
import weaver.monitor.util.PropUtil;

/**
 * The MD5 of every file of the merged services as installed, for the version export: scanned once
 * (a service's files on this machine, by their path under its install path) into
 * installMd5/&lt;serverName&gt;.json; the sign file lists the services of the finished scan. The
 * export reads that scan until the sign file is removed (an incomplete export removes it), then a
 * new scan runs.
 */
public class ScanInstallFilesUtil {

    public static final String signPath = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "mergeInstallMD5Info.properties";
    private static final String installMd5Path = GCONSTUClient.upgradeCenterPath + "installMd5" + File.separator;

    private static CompletableFuture<JSONObject> scanning;

    /**
     * The finished scan (status 1, data: one {"&lt;serverName&gt;.json": {path: md5}} a service);
     * without one, a scan is started, and waited for only with waitResult.
     */
    public static JSONObject getScanResult(boolean waitResult) {
        CompletableFuture<JSONObject> scan;
        synchronized (ScanInstallFilesUtil.class) {
            if (new File(signPath).exists() && (scanning == null || scanning.isDone())) {
                return readScan(signPath);
            }
            if (scanning == null || scanning.isDone()) {
                scanning = CompletableFuture.supplyAsync(() -> scan(installMd5Path, signPath, name -> false));
            }
            scan = scanning;
        }
        if (!waitResult) {
            return UpHelper.failed("正在扫描组合服务的安装文件MD5，请稍后重新导出！");
        }
        JSONObject scanned = scan.join();
        return scanned.getIntValue("status") == 1 ? readScan(signPath) : scanned;
    }

    /**
     * Scans the merged services' files on this machine into dir (a file a service), skipping the
     * relative paths excluded, and lists them in the sign file.
     */
    static JSONObject scan(String dir, String sign, Predicate<String> excluded) {
        try {
            Properties scanned = new Properties();
            for (String serverName : UpHelper.getAllMergeService().keySet()) {
                for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName)) {
                    if (!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineId()) || serverInfo.getInstallPath() == null) {
                        continue;
                    }
                    Path root = new File(serverInfo.getInstallPath()).toPath();
                    Map<String, String> md5s = new TreeMap<>();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                            if (!excluded.test(relative)) {
                                md5s.put(relative, MD5Coder.fileMD5(file.toFile()));
                            }
                        }
                    }
                    File md5File = new File(dir, serverName + ".json");
                    md5File.getParentFile().mkdirs();
                    Files.write(md5File.toPath(), JSON.toJSONString(md5s, true).getBytes(StandardCharsets.UTF_8));
                    scanned.setProperty(serverName, md5File.getAbsolutePath());
                    break;
                }
            }
            new File(sign).getAbsoluteFile().getParentFile().mkdirs();
            PropUtil.writeProperties(sign, scanned);
            return UpHelper.successed("扫描组合服务MD5完成！");
        } catch (IOException e) {
            return UpHelper.failed("扫描组合服务MD5失败：" + e.getMessage());
        }
    }

    /**
     * The scan the sign file lists.
     */
    static JSONObject readScan(String sign) {
        JSONArray data = new JSONArray();
        try {
            Properties scanned = PropUtil.getProperties(new File(sign));
            for (String serverName : scanned.stringPropertyNames()) {
                String md5s = new String(Files.readAllBytes(new File(scanned.getProperty(serverName)).toPath()), StandardCharsets.UTF_8);
                data.add(new JSONObject().fluentPut(serverName + ".json", JSON.parseObject(md5s)));
            }
        } catch (IOException e) {
            return UpHelper.failed("读取组合服务MD5失败：" + e.getMessage());
        }
        JSONObject result = UpHelper.successed("获取组合服务MD5成功！");
        result.put("data", data.toJSONString());
        return result;
    }
}
