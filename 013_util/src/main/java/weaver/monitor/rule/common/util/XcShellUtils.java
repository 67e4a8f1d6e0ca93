package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.util.UtilShell;

/**
 * Shell commands and file transfers of the XC (Linux) deployments. Local commands run on the
 * monitor's machine; a command or file for another machine goes through that machine's robot:
 * commands through the server plugin's EXEC_SCRIPT_JAVA (sh -c, exit code kept), files to it over
 * the netty link and from it by NETTY_SEND. The robots run as root there, so the _Root forms take
 * the same way. The machines' connection entries are kept in the ansible connection_hosts file.
 */
public class XcShellUtils {

    private static final Logger logger = Logger.getLogger(XcShellUtils.class);
    private static final int TIMEOUT = 60 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final String CONNECTION_HOSTS = "connection_hosts";
    private static final Pattern HOST_ITEM = Pattern.compile("(\\w+)=((?:'[^']*'|\\\\')+|\\S+)");

    public static String doLinuxShellLocal(String cmd) {
        return doLinuxShellLocal(cmd, null);
    }

    /**
     * The command's output on the monitor's machine; "" when it cannot be run.
     */
    public static String doLinuxShellLocal(String cmd, String mark) {
        String out = UtilShell.doLinuxShellByJava(cmd, 0L, null, mark);
        return out == null ? "" : out;
    }

    public static String doLinuxShellLocal_Root(String cmd) {
        return doLinuxShellLocal(cmd, null);
    }

    /**
     * The command's output on the machine of ip, also when it fails; "" when the robot does not
     * answer.
     */
    public static String doLinuxShellRemote(String ip, String cmd) {
        return StringUtils.defaultString(doLinuxShellRemote2(ip, cmd, null).getResult());
    }

    public static String doLinuxShellRemote_Root(String ip, String cmd) {
        return doLinuxShellRemote(ip, cmd);
    }

    public static XcShellResult doLinuxShellRemote2(String ip, String cmd) {
        return doLinuxShellRemote2(ip, cmd, null);
    }

    /**
     * Runs the command with sh -c in the robot's directory; success when it exits with 0.
     */
    public static XcShellResult doLinuxShellRemote2(String ip, String cmd, String mark) {
        XcShellResult result = new XcShellResult();
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        Map<String, Object> params = new HashMap<>();
        params.put("shellPath", cmd);
        params.put("execPath", machine == null ? null : machine.getMonitorDir());
        params.put("overTime", String.valueOf(TIMEOUT));
        params.put("mark", StringUtils.defaultString(mark, "xcShell"));
        String resp = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA", HttpClient.SERVER_PLUGIN, ip, params, TIMEOUT, CONNECT_TIMEOUT);
        result.setSuccess(HttpClient.parseRs(resp));
        result.setResult(resp == null ? "" : JSON.parseObject(resp).getString("data"));
        if (!result.isSuccess()) {
            logger.error("远程命令执行失败, ip: {}, cmd: {}, resp: {}", ip, cmd, resp);
        }
        return result;
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd) {
        return doLinuxShellRemoteWithMachineId(machineId, cmd, null);
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd, String mark) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            logger.error("机器不存在, machineId: {}", machineId);
            return "";
        }
        return StringUtils.defaultString(doLinuxShellRemote2(machine.getIp(), cmd, mark).getResult());
    }

    public static String doLinuxShellRemoteWithMachineId_Root(String machineId, String cmd) {
        return doLinuxShellRemoteWithMachineId(machineId, cmd, null);
    }

    public static boolean isRemoteFileExist(String ip, String path) {
        return RemoteFileUtil.exists(path, ip);
    }

    public static boolean sendFileRemote(String ip, String localPath, String remoteDir) {
        return sendFileRemoteWithResult(ip, localPath, remoteDir, null).isSuccess();
    }

    public static XcShellResult sendFileRemoteWithResult(String ip, String localPath, String remoteDir) {
        return sendFileRemoteWithResult(ip, localPath, remoteDir, null);
    }

    /**
     * Sends the local file into remoteDir of the machine of ip over its robot's netty link and
     * waits for the robot's answer; the result names the remote file.
     */
    public static XcShellResult sendFileRemoteWithResult(String ip, String localPath, String remoteDir, String mark) {
        XcShellResult result = new XcShellResult();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        String clientId = machineId == null ? null : MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
        if (clientId == null) {
            logger.error("代理节点未连接, ip: {}, file: {}", ip, localPath);
            result.setResult("");
            return result;
        }
        result.setSuccess(SendMsgProcessor.getInstance().sendFileToClient(clientId, localPath, remoteDir, (long) TIMEOUT));
        result.setResult(remoteDir + "/" + new File(localPath).getName());
        logger.info("发送文件{}, ip: {}, file: {}, mark: {}", result.isSuccess() ? "成功" : "失败", ip, result.getResult(), mark);
        return result;
    }

    /**
     * Has the robot of ip send remotePath into the monitor's directory localDir; the result names
     * the local file.
     */
    public static XcShellResult getFileFromRemote(String ip, String remotePath, String localDir) {
        XcShellResult result = new XcShellResult();
        new File(localDir).mkdirs();
        Map<String, Object> params = new HashMap<>();
        params.put("sourcePath", remotePath);
        params.put("destPath", localDir);
        params.put("overTime", String.valueOf(TIMEOUT));
        String resp = HttpClient.doPostSecurity("NETTY_SEND", HttpClient.SERVER_PLUGIN, ip, params, TIMEOUT + CONNECT_TIMEOUT, CONNECT_TIMEOUT);
        result.setSuccess(HttpClient.parseRs(resp));
        result.setResult(new File(localDir, new File(remotePath).getName()).getPath());
        if (!result.isSuccess()) {
            logger.error("获取远程文件失败, ip: {}, file: {}, resp: {}", ip, remotePath, resp);
        }
        return result;
    }

    /**
     * Whether each machine of connection_hosts runs a command through its robot, by ip.
     */
    public static Map<String, Boolean> checkAll() {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (Map<String, Object> host : getServerInfoList()) {
            String ip = (String) host.get("ip");
            rs.put(ip, doLinuxShellRemote2(ip, "echo ok", "checkssh").isSuccess());
        }
        return rs;
    }

    /**
     * Checks every machine as checkAll does and records the outcome as its agent's status.
     */
    public static Map<String, Boolean> reFreshAllSession() {
        Map<String, Boolean> rs = checkAll();
        rs.forEach((ip, ok) -> MonitorAgentManager.getInstance().updateStatusByIp(ip, ok ? 1 : 0));
        return rs;
    }

    /**
     * The connection entry of ip (ip, host, user, port), null when it has none.
     */
    public static Map<String, Object> getServerInfo(String ip) {
        return getServerInfoList().stream().filter(host -> StringUtils.equals(ip, (String) host.get("ip"))).findFirst().orElse(null);
    }

    /**
     * Every connection entry of connection_hosts; the passwords are left out.
     */
    public static List<Map<String, Object>> getServerInfoList() {
        List<Map<String, Object>> rs = new ArrayList<>();
        for (String line : FileUtil.getLineContend(hostsFile(), "UTF-8")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            Map<String, String> items = parseHost(line);
            Map<String, Object> host = new LinkedHashMap<>();
            host.put("ip", line.trim().split("\\s+")[0]);
            host.put("host", items.get("ansible_host"));
            host.put("user", items.get("ansible_user"));
            host.put("port", items.get("ansible_port"));
            rs.add(host);
        }
        return rs;
    }

    /**
     * Sets the user, port and password given in req on the entry of req's ip (a new entry when it
     * has none), keeping the entry's other settings.
     */
    public static boolean updateConnectionHost(UpdateConnectionReq req) {
        File file = hostsFile();
        List<String> lines = FileUtil.getLineContend(file, "UTF-8");
        String updated = null;
        for (int i = 0; i < lines.size(); i++) {
            if (StringUtils.equals(req.getIp(), lines.get(i).trim().split("\\s+")[0])) {
                updated = hostLine(req, parseHost(lines.get(i)));
                lines.set(i, updated);
            }
        }
        if (updated == null) {
            Map<String, String> items = new LinkedHashMap<>();
            items.put("ansible_user", "root");
            items.put("ansible_port", "22");
            items.put("ansible_ssh_common_args", "-o StrictHostKeyChecking=no");
            items.put("ansible_ssh_transfer_method", "scp");
            lines.add(hostLine(req, items));
        }
        try {
            file.getParentFile().mkdirs();
            FileUtil.writeToFile(file.getPath(), lines);
            return true;
        } catch (Exception e) {
            logger.error("更新connection_hosts失败, ip: " + req.getIp(), e);
            return false;
        }
    }

    private static File hostsFile() {
        return new File(RuntimeUtil.getAnsibleConfPath(), CONNECTION_HOSTS);
    }

    /**
     * The key='value' settings of an entry line, values without their quotes.
     */
    private static Map<String, String> parseHost(String line) {
        Map<String, String> items = new LinkedHashMap<>();
        Matcher matcher = HOST_ITEM.matcher(line);
        while (matcher.find()) {
            items.put(matcher.group(1), matcher.group(2).replaceAll("'([^']*)'|\\\\(')", "$1$2"));
        }
        return items;
    }

    private static String hostLine(UpdateConnectionReq req, Map<String, String> items) {
        Map<String, String> merged = new LinkedHashMap<>(items);
        merged.put("ansible_host", req.getIp());
        merged.put("ansible_user", StringUtils.defaultIfBlank(req.getUser(), items.get("ansible_user")));
        merged.put("ansible_port", StringUtils.defaultIfBlank(req.getPort(), items.get("ansible_port")));
        merged.put("ansible_ssh_pass", StringUtils.defaultIfBlank(req.getPassword(), items.get("ansible_ssh_pass")));
        StringBuilder line = new StringBuilder(req.getIp());
        merged.forEach((k, v) -> {
            if (v != null) {
                line.append(' ').append(k).append("='").append(v.replace("'", "'\\''")).append('\'');
            }
        });
        return line.toString();
    }
}
