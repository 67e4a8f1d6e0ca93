package weaver.monitor.rule.common.systemBakup.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The system backup page: the switch, the strategy (machines, services, backup directory, time)
 * kept in the monitor's settings, the environment check of the backup directory and the
 * progress of the tasks submitted.
 */
public class SystemBakupService {

    static final String SWITCH = "systemBakup.switch";
    static final String CONFIG = "systemBakup.config";
    static final String TASK = "systemBakup.task.";

    public static JSONObject successed(Object data) {
        JSONObject rs = new JSONObject();
        rs.put("status", true);
        rs.put("data", data);
        return rs;
    }

    public static JSONObject failed(Object data) {
        JSONObject rs = new JSONObject();
        rs.put("status", false);
        rs.put("data", data);
        return rs;
    }

    public JSONObject getSystemBakupSwitchStatus() {
        return successed("1".equals(SystemSetting.getProperty(SWITCH, "0")) ? "1" : "0");
    }

    public JSONObject setSystemBackupStatus(Map<String, Object> requestBody) {
        String status = "1".equals(String.valueOf(requestBody.get("status"))) ? "1" : "0";
        SystemSetting.setProperty(SWITCH, status);
        return successed(status);
    }

    /** The machines the services run on. */
    public Object getSystemBakupMachineMsg() {
        return MachineInfoManager.getInstance().getAllMachinInfo();
    }

    public JSONObject getSystemBakupServerNames() {
        Set<String> names = new LinkedHashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            names.add(serverInfo.getServerName());
        }
        return successed(new ArrayList<>(names));
    }

    public JSONObject getSystemBakupServerInfo() {
        return successed(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos());
    }

    /** Keeps the strategy (backupPath required) and registers a task for it. */
    public JSONObject submitSystemBakup(Map<String, Object> requestBody) {
        if (StringUtils.isBlank((String) requestBody.get("backupPath"))) {
            return failed("备份目录不能为空");
        }
        SystemSetting.setProperty(CONFIG, JSON.toJSONString(requestBody));
        String taskId = UUID.randomUUID().toString();
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("status", "waiting");
        task.put("progress", 0);
        task.put("submitTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        SystemSetting.setProperty(TASK + taskId, task.toJSONString());
        return successed(task);
    }

    public JSONObject getSystemBakupConfig() {
        return successed(JSON.parseObject(SystemSetting.getProperty(CONFIG, "{}")));
    }

    public JSONObject getSystemBakupProgressByTask(Map<String, Object> requestBody) {
        String task = SystemSetting.getProperty(TASK + requestBody.get("taskId"));
        return task == null ? failed("任务不存在") : successed(JSON.parseObject(task));
    }

    /** The backup time of the strategy must be a time of day (HH:mm). */
    public void timeCheck() {
        String time = JSON.parseObject(SystemSetting.getProperty(CONFIG, "{}")).getString("backupTime");
        if (time != null && !time.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            throw new IllegalArgumentException("备份时间格式不正确: " + time);
        }
    }

    /** Whether the backup directory (backupPath) is there, writable, and its free space (bytes). */
    public JSONObject detectSystemBackupEnv(Map<String, Object> requestBody) {
        File dir = new File(String.valueOf(requestBody.get("backupPath")));
        JSONObject env = new JSONObject();
        env.put("exists", dir.isDirectory());
        env.put("writable", dir.isDirectory() && dir.canWrite());
        env.put("freeSpace", dir.isDirectory() ? dir.getUsableSpace() : 0);
        List<String> problems = new ArrayList<>();
        if (!dir.isDirectory()) {
            problems.add("备份目录不存在");
        } else if (!dir.canWrite()) {
            problems.add("备份目录不可写");
        }
        env.put("problems", problems);
        return problems.isEmpty() ? successed(env) : failed(env);
    }
}
