package weaver.monitor.rule.common.ui.services.remerge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * When services are merged anew: the upgrade and init SQL of a service follow its new name and
 * database.
 */
public class RemergeServerService {

    private static final RemergeServerService INSTANCE = new RemergeServerService();

    public static RemergeServerService getInstance() {
        return INSTANCE;
    }

    /** The upgrade SQL of beforeParentName (its directory under sqlexecuteDir) moves to newServerName with the new database name. */
    public static void updateUpgradeData(File sqlexecuteDir, String beforeParentName, String newServerName, String beforeDbName, String newDbName) {
        File from = new File(sqlexecuteDir, beforeParentName);
        File to = new File(sqlexecuteDir, newServerName);
        try {
            if (from.isDirectory() && !from.equals(to)) {
                FileUtils.copyDirectory(from, to);
            }
            replaceInSql(to, beforeDbName, newDbName);
        } catch (IOException e) {
            throw new IllegalStateException("升级数据更新失败: " + e.getMessage(), e);
        }
    }

    /** The init SQL of serverName (its directory under initSqlDir) uses the database afterDbName. */
    public void remergeInitDBScript(File initSqlDir, String serverName, String afterDbName) {
        try {
            replaceInSql(new File(initSqlDir, serverName), "\\$\\{dbName\\}|`?" + serverName.replace("-", "_") + "`?(?=\\.)", afterDbName);
        } catch (IOException e) {
            throw new IllegalStateException("初始化脚本更新失败: " + e.getMessage(), e);
        }
    }

    private static void replaceInSql(File dir, String from, String to) throws IOException {
        if (!dir.isDirectory()) {
            return;
        }
        Collection<File> files = FileUtils.listFiles(dir, new String[]{"sql"}, true);
        for (File sql : files) {
            String text = FileUtils.readFileToString(sql, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(sql, text.replaceAll(from, to), StandardCharsets.UTF_8);
        }
    }
}
