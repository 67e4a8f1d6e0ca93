package weaver.monitor.rule.common.ui.services.secondev;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.entity.SecLibFile;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Compares the secondev jars of a service's lib with the records kept in secondev_file_info,
 * keyed by their path under the ecode share (sharePath/serverName/WEB-INF/lib/name).
 */
public class SecondevFileCompareService {

    private static final SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * The stored records of the service's secondev jars, by jar name.
     */
    public static Map<String, SecLibFile> queryServerLibData(ServerInfo serverInfo) {
        Map<String, SecLibFile> map = new HashMap<>();
        String shareLib = shareLibPath(serverInfo);
        if (StringUtils.isEmpty(shareLib)) {
            return map;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<SecLibFile> rows = jdbcTemplate.query("select name, install_path, md5sum from secondev_file_info where install_path like ?",
                new BeanPropertyRowMapper<>(SecLibFile.class), shareLib + File.separator + "%");
        for (SecLibFile row : rows) {
            map.put(row.getName(), row);
        }
        return map;
    }

    /**
     * Records the MD5 of each secondev jar in the service's lib (on the master) and tells whether
     * any jar is new or was replaced since the last records.
     */
    public static boolean checkEcologyXReplace(ServerInfo serverInfo) {
        String shareLib = shareLibPath(serverInfo);
        if (StringUtils.isEmpty(shareLib) || !MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            logger.info(">>>>checkEcologyXReplace skipped " + serverInfo.getServerName() + " share lib " + shareLib);
            return false;
        }
        String libPath = serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
        boolean replaced = false;
        for (String jarPath : SecondevUtil.getSecJarList(libPath)) {
            File jar = new File(jarPath);
            if (!jar.isFile()) {
                continue;
            }
            String key = shareLib + File.separator + jar.getName();
            String md5 = SecondevUtil.getMd5(jar);
            if (!md5.equals(SecondevUtil.getMd5ByInstallPath(key))) {
                logger.info(">>>>checkEcologyXReplace changed " + jarPath);
                SecondevUtil.addByInstallPath(key, md5, jar.getName());
                replaced = true;
            }
        }
        return replaced;
    }

    private static String shareLibPath(ServerInfo serverInfo) {
        List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        if (ecodeServers == null || ecodeServers.isEmpty()) {
            return "";
        }
        String sharePath = SecondevUtil.getSharePath(ecodeServers.get(0).getId());
        if (StringUtils.isEmpty(sharePath)) {
            return "";
        }
        return sharePath + File.separator + serverInfo.getServerName() + File.separator + "WEB-INF" + File.separator + "lib";
    }
}
