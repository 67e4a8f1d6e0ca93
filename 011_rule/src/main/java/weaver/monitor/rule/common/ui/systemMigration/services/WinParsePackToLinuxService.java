package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * A package made on Windows restored on Linux (uuidFileWindowsToLinux.txt in the migration's
 * folder): the monitor's records of the services' paths take the Linux layout the migration
 * page proposes, /opt/weaver/&lt;last folder of the Windows path&gt;.
 */
public class WinParsePackToLinuxService {

    public static final String WINDOWS_TO_LINUX_FILE = "uuidFileWindowsToLinux.txt";
    public static final String LINUX_BASE = "/opt/weaver/";

    /** The number of path records rewritten; 0 when the package was not made on Windows. */
    public static int modifyWindowsPathToLinux() {
        String uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if (StringUtils.isBlank(uuid) || !new File(ZipFolderService.MIGRATION_DIR + File.separator + uuid.trim(), WINDOWS_TO_LINUX_FILE).isFile()) {
            return 0;
        }
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        int changed = 0;
        for (String table : new String[]{"server_info", "server_machine"}) {
            List<Map<String, Object>> rows = jdbc.queryForList("select id, install_path from " + table);
            for (Map<String, Object> row : rows) {
                if (row.get("install_path") == null || !row.get("install_path").toString().matches("^[A-Za-z]:[\\\\/].*")) {
                    continue;
                }
                String linuxPath = toLinuxPath((String) row.get("install_path"));
                changed += jdbc.update("update " + table + " set install_path = ? where id = ?", linuxPath, row.get("id"));
                SystemMigrationLogger.info("windows路径转linux:" + table + " " + row.get("install_path") + "-->" + linuxPath);
            }
        }
        return changed;
    }

    /** D:\weaver\e10-server0\ gives /opt/weaver/e10-server0. */
    static String toLinuxPath(String windowsPath) {
        String trimmed = StringUtils.stripEnd(windowsPath.replace('\\', '/'), "/");
        return LINUX_BASE + StringUtils.substringAfterLast(trimmed, "/");
    }
}
