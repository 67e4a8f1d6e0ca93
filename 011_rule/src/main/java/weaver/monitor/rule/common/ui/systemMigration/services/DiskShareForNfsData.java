package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * The attachments after a migration: the storage service's files (local.rootPath of
 * eteams-storage-service.properties) go to the folder fileNfsPath on the chosen machine, and the
 * storage service is pointed at it.
 */
public class DiskShareForNfsData {

    public static final String STORAGE_CONFIG = "eteams-storage-service.properties";
    public static final String ROOT_PATH_KEY = "local.rootPath";

    private final MigrationWsUtil wsUtil;

    public DiskShareForNfsData(String targetPage) {
        this.wsUtil = new MigrationWsUtil(targetPage);
    }

    /** The machine's robot answers, the folder is absolute and can be made, and its free space (KB). */
    public JSONObject preCheck(String machineId, String fileNfsPath) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            return result(false, "机器不存在:" + machineId);
        }
        if (!fileNfsPath.startsWith("/")) {
            return result(false, "附件路径须为绝对路径:" + fileNfsPath);
        }
        List<String> out = CommandUtil.executeRemoteCommand(machineId, "mkdir -p " + shellQuote(fileNfsPath) + " && df -Pk " + shellQuote(fileNfsPath) + " | tail -1");
        if (out == null || out.isEmpty()) {
            return result(false, machine.getIp() + "上无法创建或访问附件路径:" + fileNfsPath);
        }
        String[] df = out.get(out.size() - 1).trim().split("\\s+");
        JSONObject res = result(true, "检测通过");
        res.put("freeKb", df.length > 3 ? df[3] : null);
        res.put("sourceNfsPath", NacosUtil.getSingleConfigByDataId(STORAGE_CONFIG, ROOT_PATH_KEY));
        return res;
    }

    /** Copies the old attachment folder (when the machine holds it) and points the storage service at the new one. */
    public JSONObject execute(String machineId, String fileNfsPath) {
        JSONObject check = preCheck(machineId, fileNfsPath);
        if (!check.getBooleanValue("success")) {
            wsUtil.sendWsMessage(check.getString("msg"), 1);
            return check;
        }
        String source = check.getString("sourceNfsPath");
        if (StringUtils.isNotBlank(source) && !StringUtils.stripEnd(source, "/").equals(StringUtils.stripEnd(fileNfsPath, "/"))) {
            wsUtil.sendWsMessage("拷贝附件 " + source + " 到 " + fileNfsPath);
            if (CommandUtil.executeRemoteCommand(machineId, "if [ -d " + shellQuote(source) + " ]; then cp -a " + shellQuote(source + "/.") + " " + shellQuote(fileNfsPath + "/") + "; fi") == null) {
                wsUtil.sendWsMessage("拷贝附件失败", 1);
                return result(false, "拷贝附件失败:" + source);
            }
        }
        String content = MigrationMicroservice.setProperty(NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, STORAGE_CONFIG), ROOT_PATH_KEY, fileNfsPath);
        if (!NacosUtil.publish(NacosUtil.DEFAULT_GROUP, STORAGE_CONFIG, content)) {
            wsUtil.sendWsMessage("修改附件存储路径配置失败", 1);
            return result(false, "修改" + STORAGE_CONFIG + "失败");
        }
        wsUtil.sendWsMessage("附件处理完成:" + fileNfsPath, 2);
        return result(true, "附件处理完成");
    }

    private static JSONObject result(boolean success, String msg) {
        JSONObject res = new JSONObject();
        res.put("success", success);
        res.put("msg", msg);
        return res;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
