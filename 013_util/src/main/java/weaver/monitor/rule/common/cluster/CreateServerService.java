package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;

/**
 * The machines of the resource center: added one by one or from an uploaded batch file (a line
 * "ip,type,monitorDir" a machine), taken out again, and commands and files sent to them through
 * their robots.
 */
public class CreateServerService {
    private static final Logger logger = Logger.getLogger(CreateServerService.class);
    private static final String SPLIT = "##monitor-split##";
    private static final int REMOTE_TIMEOUT = 5 * 60 * 1000;
    private static final int WARNING_TIMEOUT = 30 * 1000;

    /** when each machine was added, millis by ip; a new machine's robot is not yet counted lost */
    public static final Map<String, Object> createServerMark = new ConcurrentHashMap<>();

    private final File batchFile = new File(RuntimeUtil.getTmpPath(), "batchServer.csv");

    /**
     * Adds the machine ip (type linux or windows, monitorDir its robot's directory); its robot
     * then registers itself. token is the signed-in user's and is not kept.
     */
    public Object rcCreateServer(Map<String, Object> requestBody, String token) {
        String ip = StringUtils.trimToEmpty((String) requestBody.get("ip"));
        if (ip.isEmpty()) {
            return result(0, "ip不能为空", null);
        }
        if (MachineInfoManager.getInstance().getEnableMachineIdByIp(ip) != null) {
            return result(0, "机器已存在: " + ip, null);
        }
        String machineId = MachineInfoManager.getInstance().addMachineInfo(StringUtils.defaultIfBlank((String) requestBody.get("type"), "linux"),
                ip, (String) requestBody.get("monitorDir"));
        createServerMark.put(ip, System.currentTimeMillis());
        logger.info("创建机器: {}, {}", ip, machineId);
        return result(1, "创建成功", machineId);
    }

    /**
     * Takes the machine (machineId, else ip) out of use with its services and its robot's
     * registration. False when there is no such machine.
     */
    public boolean rcLogoutServer(Map<String, Object> requestBody) {
        String machineId = (String) requestBody.get("machineId");
        if (StringUtils.isBlank(machineId) && requestBody.get("ip") != null) {
            machineId = MachineInfoManager.getInstance().getMachineIdByIp(requestBody.get("ip").toString());
        }
        MachineInfo machine = machineId == null ? null : MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            logger.error("注销机器不存在: {}", requestBody);
            return false;
        }
        MonitorAgentManager.getInstance().unRegister(machineId);
        SpringContextUtil.getBean(JdbcTemplate.class).update("update server_info set enable = '0' where machine_id = ?", machineId);
        machine.setEnable("0");
        MachineInfoManager.getInstance().updateMachine(machine);
        createServerMark.remove(machine.getIp());
        logger.info("注销机器: {}, {}", machine.getIp(), machineId);
        return true;
    }

    /**
     * Keeps the uploaded file (the request's first one) as the batch file; "上传成功" or why not.
     */
    public Object uploadBatchServer(HttpServletRequest request) {
        if (!(request instanceof MultipartHttpServletRequest)) {
            return "未上传文件";
        }
        List<MultipartFile> files = ((MultipartHttpServletRequest) request).getMultiFileMap().values().stream()
                .flatMap(List::stream).collect(Collectors.toList());
        if (files.isEmpty()) {
            return "未上传文件";
        }
        try {
            FileUtils.writeByteArrayToFile(batchFile, files.get(0).getBytes());
        } catch (Exception e) {
            logger.error("批量文件保存失败", e);
            return "上传失败: " + e.getMessage();
        }
        return "上传成功";
    }

    public void clearBatchFile() {
        FileUtils.deleteQuietly(batchFile);
    }

    /**
     * Drops the machine ip from the batch file; the machines left.
     */
    public Object deleteBatchServer(Map<String, Object> requestBody) {
        String ip = String.valueOf(requestBody.get("ip"));
        List<Map<String, Object>> rows = readBatchFile().stream().filter(row -> !ip.equals(row.get("ip"))).collect(Collectors.toList());
        try {
            FileUtils.writeLines(batchFile, StandardCharsets.UTF_8.name(), rows.stream()
                    .map(row -> row.get("ip") + "," + StringUtils.defaultString((String) row.get("type")) + ","
                            + StringUtils.defaultString((String) row.get("monitorDir"))).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("批量文件写入失败", e);
        }
        return rows;
    }

    /**
     * Adds every machine of the batch file; the outcome of each.
     */
    public Object createBatchServer(Map<String, Object> requestBody) {
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> row : readBatchFile()) {
            results.add(rcCreateServer(row, null));
        }
        return results;
    }

    /**
     * Adds each machine of data (ip, type, monitorDir); the message of each by ip.
     */
    public Object batchReportServer(Map<String, Object> requestBody, String token) {
        Map<String, String> results = new LinkedHashMap<>();
        List<Map<String, Object>> data = (List<Map<String, Object>>) requestBody.getOrDefault("data", Collections.emptyList());
        for (Map<String, Object> row : data) {
            Map<String, Object> rs = (Map<String, Object>) rcCreateServer(row, token);
            results.put(String.valueOf(row.get("ip")), (String) rs.get("msg"));
        }
        return results;
    }

    /**
     * Runs the command line in the shell of the robot on ip (in its directory). The result holds
     * success and msg, the command's output or the failure; logName names it in the log.
     */
    public static Map<String, Object> remoteExeShell(String ip, String command, String logName) {
        return exec(ip, command, logName, REMOTE_TIMEOUT);
    }

    /**
     * As remoteExeShell with a short wait, for checks of the warnings.
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String command, String logName) {
        return exec(ip, command, logName, WARNING_TIMEOUT);
    }

    /**
     * Copies the file param's src= (a local text file) to destDir on the robot on ip; then sets
     * param's owner and group (else user) and mode there. srcDir only names the source in the log.
     */
    public Map<String, Object> remoteTransFile(String ip, String user, String srcDir, String param, String destDir) {
        Map<String, String> args = new HashMap<>();
        for (String pair : param.trim().split("\\s+")) {
            args.put(StringUtils.substringBefore(pair, "="), StringUtils.substringAfter(pair, "="));
        }
        String resp = HttpClient.postUpdateSecurity(ip, false, destDir, Collections.singletonList(args.get("src")));
        if (!HttpClient.parseRs(resp)) {
            logger.error("发送文件失败, ip: {}, src: {}, dir: {}, resp: {}", ip, args.get("src"), srcDir, resp);
            return result(0, resp, null);
        }
        String dest = StringUtils.defaultIfBlank(args.get("dest"), new File(destDir, new File(args.get("src")).getName()).getPath());
        String owner = StringUtils.defaultIfBlank(args.get("owner"), user);
        String command = "chown " + owner + ":" + StringUtils.defaultIfBlank(args.get("group"), owner) + " " + dest
                + (args.containsKey("mode") ? " && chmod " + args.get("mode") + " " + dest : "");
        return remoteExeShell(ip, command, "transFile");
    }

    private static Map<String, Object> exec(String ip, String command, String logName, int timeout) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        boolean windows = machine != null && StringUtils.containsIgnoreCase(machine.getMachineType(), "windows");
        Map<String, Object> params = new HashMap<>();
        params.put("shellPath", (windows ? "cmd" + SPLIT + "/c" : "sh" + SPLIT + "-c") + SPLIT + command);
        params.put("execPath", machine == null ? null : machine.getMonitorDir());
        params.put("overTime", String.valueOf(timeout));
        // the robot reads the output lines only with a mark naming the command
        params.put("mark", logName);
        String resp = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", HttpClient.SERVER_PLUGIN, ip, params, timeout, 15000);
        boolean success = HttpClient.parseRs(resp);
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", resp == null ? "代理无响应: " + ip : JSON.parseObject(resp).getString(success ? "data" : "msg"));
        logger.info("[{}] 远程命令, ip: {}, 命令: {}, 结果: {}", logName, ip, command, result);
        return result;
    }

    private List<Map<String, Object>> readBatchFile() {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!batchFile.isFile()) {
            return rows;
        }
        try {
            for (String line : FileUtils.readLines(batchFile, StandardCharsets.UTF_8)) {
                String[] fields = line.split(",", -1);
                if (StringUtils.isBlank(fields[0])) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                row.put("ip", fields[0].trim());
                row.put("type", fields.length > 1 ? fields[1].trim() : null);
                row.put("monitorDir", fields.length > 2 ? fields[2].trim() : null);
                rows.add(row);
            }
        } catch (Exception e) {
            logger.error("批量文件读取失败", e);
        }
        return rows;
    }

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
