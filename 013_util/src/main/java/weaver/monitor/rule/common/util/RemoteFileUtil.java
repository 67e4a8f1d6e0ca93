package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * Files on a robot's machine, named by the machine's ip or id, handled through the file actions of
 * the robot's server plugin. Text is moved as UTF-8.
 */
public class RemoteFileUtil {
    private static final Logger logger = Logger.getLogger(RemoteFileUtil.class);
    private static final int READ_TIMEOUT = 30 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 15000;

    public static boolean exists(String path, String ip) {
        JSONObject rs = call("exists", ip, "path", path);
        return rs != null && rs.getBooleanValue("data");
    }

    public static boolean existsForMachineId(String path, String machineId) {
        return exists(path, ip(machineId));
    }

    public static boolean checkFileExsits(String path, String machineId) {
        return existsForMachineId(path, machineId);
    }

    /**
     * The file's content, null when it does not exist or the robot does not answer.
     */
    public static String read(String path, String machineId) {
        JSONObject rs = call("read", ip(machineId), "fileName", path);
        return rs == null ? null : rs.getString("data");
    }

    public static String readUtf8(String path, String machineId) {
        return read(path, machineId);
    }

    /**
     * The file's lines; empty when it does not exist.
     */
    public static List<String> getLineContend(String path, String ip) {
        JSONObject rs = call("readFile", ip, "fileName", path);
        return rs == null || rs.getJSONArray("data") == null ? new ArrayList<>() : rs.getJSONArray("data").toJavaList(String.class);
    }

    public static List<String> getLineContendForMachineId(String path, String machineId) {
        return getLineContend(path, ip(machineId));
    }

    public static boolean writeToFile(String path, String content, String machineId) {
        return call("writeToFile", ip(machineId), "filePath", path, "content", content) != null;
    }

    public static boolean writeToFilePreservePermissions(String path, String content, String machineId) {
        return call("writeToFilePreservePermissions", ip(machineId), "filePath", path, "content", content) != null;
    }

    public static boolean copyFile(String source, String target, String ip) {
        return call("copyFile", ip, "source", source, "target", target, "type", "file") != null;
    }

    public static boolean copyFileForMachineId(String source, String target, String machineId) {
        return copyFile(source, target, ip(machineId));
    }

    public static boolean copyDirectory(String source, String target, String ip) {
        return call("copyFile", ip, "source", source, "target", target, "type", "dir") != null;
    }

    public static boolean moveDirectory(String source, String target, String ip) {
        return call("moveFile", ip, "path", source, "targetPath", target) != null;
    }

    /**
     * The robot moves directories only, so a file is copied and the source then deleted.
     */
    public static boolean moveFile(String source, String target, String machineId) {
        String ip = ip(machineId);
        return copyFile(source, target, ip) && deleteFile(source, ip);
    }

    /**
     * Deletes a file or a whole directory; false when it does not exist.
     */
    public static boolean deleteFile(String path, String ip) {
        return call("deleteFile", ip, "path", path) != null;
    }

    public static boolean deleteFileForMachineId(String path, String machineId) {
        return deleteFile(path, ip(machineId));
    }

    /**
     * Names of the entries of the directory, null when it does not exist.
     */
    public static List<String> fileList(String path, String machineId) {
        JSONObject rs = call("fileList", ip(machineId), "path", path);
        return rs == null ? null : rs.getJSONArray("data").toJavaList(String.class);
    }

    /**
     * Usable space of the directory's disk in MB, null when it is no directory.
     */
    public static Long getDiskSpaceByIp(String ip, String directory) {
        JSONObject rs = call("getDiskSpace", ip, "directory", directory);
        return rs == null ? null : rs.getLong("data");
    }

    public static Long getDiskSpace(String machineId, String directory) {
        return getDiskSpaceByIp(ip(machineId), directory);
    }

    /**
     * Size in bytes of the file, or of all files of the directory.
     */
    public static Long getFileSizeByIp(String ip, String file) {
        JSONObject rs = call("getFileSize", ip, "file", file);
        return rs == null ? null : rs.getLong("data");
    }

    /**
     * Creates the directory with its parents through the machine's shell.
     */
    public static boolean createDir(String machineId, String dir) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        boolean windows = machine != null && StringUtils.containsIgnoreCase(machine.getMachineType(), "windows");
        String cmd = windows ? "if not exist \"" + dir + "\" mkdir \"" + dir + "\"" : "mkdir -p '" + dir.replace("'", "'\\''") + "'";
        return CommandUtil.executeRemoteCommand(machineId, cmd) != null;
    }

    /**
     * Zips the file or directory source into the zip file target on the machine.
     */
    public static boolean zipRemoteFile(String machineId, String source, String target) {
        return call("zipFile", ip(machineId), "path", source, "targetPath", target) != null;
    }

    /**
     * Copies the file remotePath of the machine to localPath on the monitor, byte for byte.
     */
    public static boolean getFile(String remotePath, String localPath, String machineId) {
        return HttpClient.postDownLoadSecurity(ip(machineId), remotePath, localPath, READ_TIMEOUT, CONNECT_TIMEOUT);
    }

    /**
     * The value of key in the properties (or "key: value" yml) file, null when absent.
     */
    public static String getPropValue(String path, String key, String ip) {
        Object value = getPropAll(path, ip).get(key);
        return value == null ? null : value.toString().trim();
    }

    public static Map<String, Object> getPropAll(String path, String ip) {
        Map<String, Object> rs = new HashMap<>();
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(String.join("\n", getLineContend(path, ip))));
        } catch (Exception e) {
            logger.error("读取配置文件失败, ip: " + ip + ", path: " + path, e);
        }
        properties.forEach((k, v) -> rs.put(k.toString(), v));
        return rs;
    }

    public static boolean updatePropFile(String path, String key, String value, String ip) {
        Map<String, Object> prop = new HashMap<>();
        prop.put(key, value);
        return updatePropFileObject(path, prop, ip);
    }

    /**
     * Sets the keys in the properties file, keeping its other lines: a key's line is replaced, a
     * key not in the file is appended.
     */
    public static boolean updatePropFileObject(String path, Map<String, ?> propMap, String ip) {
        JSONObject read = call("readFile", ip, "fileName", path);
        if (read == null) {
            JSONObject existsRs = call("exists", ip, "path", path);
            if (existsRs == null || existsRs.getBooleanValue("data")) {
                return false;
            }
        }
        List<String> lines = read == null || read.getJSONArray("data") == null ? new ArrayList<>() : read.getJSONArray("data").toJavaList(String.class);
        Map<String, Object> rest = new HashMap<>(propMap);
        List<String> newLines = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            String key = trimmed.startsWith("#") ? null : StringUtils.substringBefore(trimmed, "=").trim();
            if (key != null && rest.containsKey(key)) {
                newLines.add(key + "=" + rest.remove(key));
            } else {
                newLines.add(line);
            }
        }
        rest.forEach((k, v) -> newLines.add(k + "=" + v));
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return machine != null && writeToFile(path, String.join(System.lineSeparator(), newLines), machine.getId());
    }

    private static String ip(String machineId) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machine == null ? null : machine.getIp();
    }

    /**
     * The robot's answer when its status is 1, else null (logged).
     */
    private static JSONObject call(String action, String ip, String... keyValues) {
        if (ip == null) {
            logger.error("机器不存在, action: {}", action);
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        String resp = HttpClient.doPostSecurity(action, HttpClient.SERVER_PLUGIN, ip, params, READ_TIMEOUT, CONNECT_TIMEOUT);
        if (!HttpClient.parseRs(resp)) {
            logger.error("代理文件操作失败, ip: {}, action: {}, params: {}, resp: {}", ip, action, params.keySet(), resp);
            return null;
        }
        return JSON.parseObject(resp);
    }
}
