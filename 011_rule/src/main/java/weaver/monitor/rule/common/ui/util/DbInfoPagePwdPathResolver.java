package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * For each service, finds the config file and property key that hold its datasource password. When
 * the value is an environment reference, it follows that reference into weaver-env.properties.
 */
public class DbInfoPagePwdPathResolver {

    private static final Logger logger = LogManager.getLogger(DbInfoPagePwdPathResolver.class);

    /**
     * Appended to the service install path. The dataId, or weaver-env.properties, is the file name
     * under it.
     */
    private static final String CONFIG_CENTER_REL = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
    private static final String ENV_PROP = "weaver-env.properties";

    public boolean isStandAlone() {
        return NacosService.useLocalConfig();
    }

    /**
     * Never returns null. A server that throws is logged and skipped, so one bad entry does not
     * drop the rest.
     */
    public List<PwdPathRow> resolve(String dbName, List<UpServerInfo> servers, boolean isCommonDb) {
        List<PwdPathRow> rows = new ArrayList<>();
        if (servers == null) return rows;

        // Read once for all servers. On failure it is "", which turns off the im secret switch and
        // is still passed to the instance lookup.
        String taskId = safeSuccessTaskId();

        for (UpServerInfo usi : servers) {
            try {
                PwdPathRow row = resolveOneRow(usi, taskId, isCommonDb);
                if (row != null) rows.add(row);
            } catch (Exception e) {
                logger.error("解析服务" + (usi == null ? null : usi.getServerName()) + "密码路径失败", e);
            }
        }

        // 去重：同 serverName+ip+path + key 相同就算重复
        Map<String, PwdPathRow> dedup = new LinkedHashMap<>();
        for (PwdPathRow r : rows) {
            // putIfAbsent with a LinkedHashMap keeps the first row for each key, in input order.
            dedup.putIfAbsent(r.dedupKey(), r);
        }
        return new ArrayList<>(dedup.values());
    }

    /**
     * Returns null when the server name, dataId or install path is blank. If reading the value
     * fails, the row is still returned with the dataId-based path and base key.
     */
    private PwdPathRow resolveOneRow(UpServerInfo usi, String taskId, boolean isCommonDb) {
        if (usi == null || Util.isBlank(usi.getServerName())) return null;

        final String serverName = usi.getServerName();

        // dataId：公共库用 weaver.properties，否则用本服务 dataId
        String dataId = isCommonDb ? "weaver.properties" : Util.null2String(usi.getDataId(), "");
        String baseKey = isCommonDb ? "commondb.spring.datasource.password" : "spring.datasource.password";

        if (Util.isBlank(dataId)) return null;

        // dataId 仅用于拼路径文件名；但定位服务实例我们用“dirServerName”（im 特殊处理可能变 E10）
        String dirServerName = serverName;
        // Only the instance lookup uses "E10". row.serverName stays weaver-im.
        if ("weaver-im".equals(serverName) && isImUseSecret(taskId)) {
            dirServerName = "E10";
        }

        SvcLoc loc = locateService(dirServerName, taskId, usi);
        if (loc == null || Util.isBlank(loc.installPath)) {
            return null;
        }

        // 先按 “dataId.properties + key” 推导
        String path = normalizePath(loc.installPath + CONFIG_CENTER_REL + dataId);
        String finalPath = path;
        String finalKey = baseKey;

        // 读一次值，判断是否为环境变量值，若命中则切换到 weaver-env.properties:ENV_KEY
        try {
            String value = readProp(loc, path, baseKey);
            // The file and key switch only when a non-blank env key is extracted. Otherwise the
            // original path and key stay.
            if (NacosUtil.isEnvValue(value)) {
                String envKey = NacosUtil.getEnvKey(value);
                if (Util.isNotBlank(envKey)) {
                    finalPath = normalizePath(loc.installPath + CONFIG_CENTER_REL + ENV_PROP);
                    finalKey = envKey;
                }
            }
        } catch (Exception e) {
            logger.warn("读取服务" + serverName + "配置值失败，保持已推导路径：" + path + " key=" + baseKey, e);
        }

        PwdPathRow row = new PwdPathRow();
        row.serverName = serverName;
        // "-" marks a row whose ip could not be found.
        row.ip = Util.null2String(loc.ip, "-");
        row.dataId = dataId;
        row.path = finalPath;
        row.key = finalKey;
        return row;
    }

    private boolean isImUseSecret(String taskId) {
        if (Util.isBlank(taskId)) return false;
        try {
            return ImUtil.useSecret(taskId);
        } catch (Exception e) {
            logger.warn("读取im useSecret失败", e);
            return false;
        }
    }

    /**
     * Values from usi win, and the instance table only fills blanks, using its first row. The
     * lookup is skipped when both install path and machine id are present, even if ip is blank.
     */
    private SvcLoc locateService(String serverName, String taskId, UpServerInfo usi) {
        SvcLoc loc = new SvcLoc();

        // 先用服务信息中的安装路径
        loc.installPath = Util.null2String(usi.getInstallPath(), "");
        if (usi.getMachineInfo() != null) {
            loc.ip = Util.null2String(usi.getMachineInfo().getIp(), "");
            loc.machineId = Util.null2String(usi.getMachineInfo().getId(), "");
        }

        // 缺则查实例表补齐
        if (Util.isBlank(loc.installPath) || Util.isBlank(loc.machineId)) {
            try {
                List<Map<String, Object>> list = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
                if (list != null && !list.isEmpty()) {
                    Map<String, Object> m = list.get(0);
                    if (Util.isBlank(loc.installPath)) loc.installPath = Util.null2String(m.get("installPath"), "");
                    if (Util.isBlank(loc.machineId))   loc.machineId   = Util.null2String(m.get("machineId"), "");
                    if (Util.isBlank(loc.ip))          loc.ip          = Util.null2String(m.get("ip"), "");
                }
            } catch (Exception e) {
                logger.warn("查询服务" + serverName + "安装信息失败", e);
            }
        }
        return loc;
    }

    private String readProp(SvcLoc loc, String path, String key) {
        // Without a machine id there is no way to choose a local or remote read, so no value is
        // returned.
        if (Util.isBlank(loc.machineId)) return null;

        // The master monitor reads the file locally. Other machines are read remotely by ip.
        boolean master = MachineInfoManager.getInstance().isMasterMonitor(loc.machineId);
        if (master) {
            return PropUtil.getProperties(path, key);
        } else {
            if (Util.isBlank(loc.ip)) {
                MachineInfo mi = MachineInfoManager.getInstance().getMachineInfoById(loc.machineId);
                // This writes into loc, so an ip found here also appears in the returned row.
                if (mi != null) loc.ip = Util.null2String(mi.getIp(), "");
            }
            if (Util.isBlank(loc.ip)) return null;
            return RemoteFileUtil.getPropValue(path, key, loc.ip);
        }
    }

    private String safeSuccessTaskId() {
        try {
            return ServerInstallTaskManager.getInstance().getSuccessTaskId();
        } catch (Exception e) {
            return "";
        }
    }

    private String normalizePath(String path) {
        if (Util.isBlank(path)) return path;
        // "/opt//svc///webapps" becomes "/opt/svc/webapps", and runs of backslashes collapse to
        // one. Forward and back slashes are not converted into each other.
        return path.replaceAll("/+", "/").replaceAll("\\\\+", "\\\\");
    }

    private static class SvcLoc {
        String installPath = "";
        String ip = "";
        String machineId = "";
    }

    public static class PwdPathRow {
        public String serverName;
        public String ip;
        public String dataId;
        public String path;
        public String key;

        /**
         * Null fields count as "", so a null ip and an empty ip give the same key.
         */
        public String dedupKey() {
            return Util.null2String(serverName, "") + "|" +
                    Util.null2String(ip, "") + "|" +
                    Util.null2String(path, "") + "|" +
                    Util.null2String(key, "");
        }
    }
}
