package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.Util;

/**
 * The upgrade tasks in progress (one per task id, in memory, each kept in up_task as it moves
 * on), the step each is at, and the environment they run in: the customer id of the E10 licence
 * (the key-value e10.license) and the system's version.
 */
public class TaskManager {
    private static final Logger logger = LogManager.getLogger(TaskManager.class);

    /** the task id a failed creation answers */
    public static final String ErrorTaskId = "-1";
    public static String toolVersion = "1.0.0";
    public static volatile EnvInfoVO envInfo = loadEnvInfo();
    /** what the restart of each server (by id) ended with: empty for started, else the error */
    public static final Map<String, String> restartServerReturnMap = new ConcurrentHashMap<>();

    private static final Map<String, UpTask> tasks = new ConcurrentHashMap<>();
    private static final TaskManager instance = new TaskManager();
    private final UpTaskMapper upTaskMapper = new UpTaskMapper();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public UpTask getUpTaskByTaskId(String taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }

    public void addUpTask(UpTask upTask) {
        tasks.put(upTask.getTaskId(), upTask);
        saveUpTask(upTask);
    }

    public boolean isTaskExists(String taskId) {
        return getUpTaskByTaskId(taskId) != null;
    }

    /**
     * Moves the task from the step from to the step to; a task no longer at from stays where it is.
     */
    public static void changeStatus(String taskId, Status from, Status to) {
        UpTask upTask = tasks.get(taskId);
        if (upTask == null || upTask.getStatus() != from) {
            logger.warn("任务" + taskId + "状态不是" + from + "，不能改为" + to);
            return;
        }
        upTask.setStatus(to);
        instance.saveUpTask(upTask);
    }

    public static Set<UpTask> getAllTask() {
        return new HashSet<>(tasks.values());
    }

    /**
     * The tasks of a container type; all for null.
     */
    public static Set<UpTask> getAllTaskByType(ContainerTypeEnum containerType) {
        Set<UpTask> set = new HashSet<>();
        for (UpTask upTask : tasks.values()) {
            if (containerType == null || containerType == upTask.getContainerType()) {
                set.add(upTask);
            }
        }
        return set;
    }

    public static List<String> getAllTaskId() {
        return new ArrayList<>(tasks.keySet());
    }

    public void saveUpTask(UpTask upTask) {
        UpTaskDo upTaskDo = new UpTaskDo();
        upTaskDo.setTaskId(upTask.getTaskId());
        upTaskDo.setIp(upTask.getIp());
        upTaskDo.setStatus(upTask.getStatus() == null ? "" : upTask.getStatus().getKey());
        upTaskDo.setCreateTime(upTask.getCreateTime());
        upTaskDo.setIsPreUpgrade(upTask.getIsPreUpgrade());
        upTaskDo.setPgCodes(upTask.getUpgradePackages().stream().map(UpPackageFile::getPgCode).collect(Collectors.joining(",")));
        upTaskDo.setCurrentBatch(upTask.getCurrentBatch());
        try {
            upTaskMapper.saveOrUpdate(upTaskDo);
        } catch (Exception e) {
            logger.error("升级任务保存失败: " + upTask.getTaskId(), e);
        }
    }

    /**
     * Ends the request's task (attribute taskId): it leaves the tasks in progress, and the robots of
     * its servers on other machines clear its up-processes (clearUpTask), so their servers can be
     * upgraded by a later task.
     */
    public JSONObject removeUpTask(HttpServletRequest request) {
        String taskId = Util.null2String(request.getAttribute("taskId"));
        UpTask upTask = tasks.remove(taskId);
        if (upTask == null) {
            return UpHelper.failed("后台未找到本次升级的进程!");
        }
        upTask.getUpProcessMap().values().stream().filter(upProcess -> upProcess.getInMonitorMaster() != 1)
                .map(upProcess -> upProcess.getUpServerInfo().getMachineInfo().getIp()).distinct()
                .forEach(ip -> HttpClient.doPostSecurity("clearUpTask", "e-monitor-robot-upgrade", ip, Map.of("taskId", taskId)));
        restartServerReturnMap.clear();
        return UpHelper.successed("升级任务已结束");
    }

    /**
     * Ends the task of the id, as removeUpTask(request) does.
     */
    public JSONObject removeUpTask(String taskId) {
        String id = Util.null2String(taskId);
        UpTask upTask = tasks.remove(id);
        if (upTask == null) {
            return UpHelper.failed("后台未找到本次升级的进程!");
        }
        upTask.getUpProcessMap().values().stream().filter(upProcess -> upProcess.getInMonitorMaster() != 1)
                .map(upProcess -> upProcess.getUpServerInfo().getMachineInfo().getIp()).distinct()
                .forEach(ip -> HttpClient.doPostSecurity("clearUpTask", "e-monitor-robot-upgrade", ip, Map.of("taskId", id)));
        restartServerReturnMap.clear();
        return UpHelper.successed("升级任务已结束");
    }

    /**
     * Ends the task of the id; forced (from the upgrade history), its up_task row goes too, so it
     * no longer counts as a task left unfinished.
     */
    public JSONObject removeUpTask(String taskId, boolean force) {
        JSONObject res = removeUpTask(taskId);
        if (force) {
            upTaskMapper.delete(taskId);
        }
        return res;
    }

    /**
     * Once an upgrade finished, the reconnect code issued for the last task no longer takes it
     * up again: the task is marked done in up_task.
     */
    public void deleteReconnectUpgradeCode() {
        UpTaskDo last = upTaskMapper.getLastOne();
        if (last != null) {
            last.setStatus(Status.UPGRADE_SUCCESS.getKey());
            upTaskMapper.saveOrUpdate(last);
        }
    }

    public static void reloadEnvInfo() {
        envInfo = loadEnvInfo();
    }

    /**
     * As reloadEnvInfo; with force the licence is read again even while tasks run.
     */
    public static void reloadEnvInfo(boolean force) {
        if (force || tasks.isEmpty()) {
            reloadEnvInfo();
        }
    }

    private static EnvInfoVO loadEnvInfo() {
        EnvInfoVO env = new EnvInfoVO();
        try {
            String license = MonitorKeyValueManager.getInstance().getValue("e10.license");
            if (!Util.isBlank(license)) {
                JSONObject json = JSON.parseObject(license);
                env.setCustomerId(Util.null2String(json.getString("customerId")));
                env.setCustomerIdOld(Util.null2String(json.getString("customerIdOld")));
            }
            File ver = new File(GCONSTUClient.e10_SysVersionPath);
            if (ver.isFile()) {
                env.setSysVersion(Files.readString(ver.toPath(), StandardCharsets.UTF_8).trim());
            }
        } catch (Exception e) {
            logger.error("升级环境信息读取失败", e);
        }
        return env;
    }
}
