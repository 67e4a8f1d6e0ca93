package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import weaver.monitor.rule.common.backup.EmonitorBackupCommon;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * Before the package's SQL runs, the tables its SQL files for each server change (and that exist)
 * are backed up from the server's database, a CSV file each, into the server's backup directory
 * (bakRecord/&lt;project&gt;/&lt;backup&gt;/db/).
 */
public class BakDBState extends State {
    private static final Pattern CHANGED_TABLE = Pattern.compile(
            "(?i)\\b(?:alter\\s+table|update|insert\\s+into|delete\\s+from|drop\\s+table(?:\\s+if\\s+exists)?)\\s+[`\"]?(\\w+)");

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return forEachServer(request, Status.BAK_DB, (upTask, upProcess) -> {
            UpServerInfo usi = upProcess.getUpServerInfo();
            Set<String> tables = new TreeSet<>();
            for (String sql : ExecuteSqlState.sqlFilesOf(upTask, upProcess).values()) {
                Matcher matcher = CHANGED_TABLE.matcher(sql);
                while (matcher.find()) {
                    tables.add(matcher.group(1));
                }
            }
            if (tables.isEmpty()) {
                return successed("脚本未修改任何表，无需备份数据库");
            }
            Connection connection = new UpDBUtils().getConnection(usi.getServerId());
            if (connection == null) {
                return failed("数据库连接失败");
            }
            List<String> existing = new ArrayList<>();
            try (connection) {
                DatabaseMetaData meta = connection.getMetaData();
                for (String table : tables) {
                    String lookup = meta.storesUpperCaseIdentifiers() ? table.toUpperCase(Locale.ROOT)
                            : meta.storesLowerCaseIdentifiers() ? table.toLowerCase(Locale.ROOT) : table;
                    try (ResultSet rs = meta.getTables(connection.getCatalog(), null, lookup, new String[]{"TABLE"})) {
                        if (rs.next()) {
                            existing.add(table);
                        }
                    }
                }
                String dbBakPath = GCONSTUClient.bakRecordPath + usi.getProjectName() + File.separator + upProcess.getBakupDirName() + File.separator + "db";
                EmonitorBackupCommon.exportDataToCsv(dbBakPath, existing, new JdbcTemplate(new SingleConnectionDataSource(connection, true)));
            }
            return successed("已备份数据库表：" + existing);
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return bakDB(request);
    }
}
