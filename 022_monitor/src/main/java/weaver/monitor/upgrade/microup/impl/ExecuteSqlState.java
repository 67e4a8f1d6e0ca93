package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileLogInfoMapper;
import weaver.monitor.util.Util;

/**
 * The package's SQL files of each server's project for its database type
 * (ecology/&lt;project&gt;/webapps/ROOT/WEB-INF/classes/sqlupgrade/&lt;dbtype&gt;/*.sql, by name) are
 * executed on the server's database, each file once: the files run are logged in the database's
 * UP_SQLFILELOGINFO (made on first use) and in the monitor's.
 */
public class ExecuteSqlState extends State {

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return forEachServer(request, Status.EXECUTE_SQL, (upTask, upProcess) -> {
            UpServerInfo usi = upProcess.getUpServerInfo();
            String serverId = usi.getServerId();
            Map<String, String> sqlFiles = sqlFilesOf(upTask, upProcess);
            if (sqlFiles.isEmpty()) {
                return successed("没有需要执行的脚本");
            }
            List<String> ddl = SqlFileLogInfoMapper.sqlmap.get(dbtypeOf(serverId));
            if (ddl == null) {
                return failed("不支持的数据库类型：" + dbtypeOf(serverId));
            }
            UpDBUtils db = new UpDBUtils();
            if (!db.executeSqlNew(serverId, "select count(1) from " + SqlFileLogInfoMapper.tableName, true)) {
                db.executeSqlNew(serverId, ddl.get(0), false);
                for (String index : ddl.subList(3, ddl.size())) {
                    db.executeSqlNew(serverId, index, false);
                }
            }
            SqlFileLogInfoMapper mapper = new SqlFileLogInfoMapper();
            List<String> executed = mapper.getSqlfilenameListInEc(serverId);
            for (Map.Entry<String, String> sqlFile : sqlFiles.entrySet()) {
                if (executed.contains(sqlFile.getKey())) {
                    continue;
                }
                long start = System.currentTimeMillis();
                Connection connection = db.getConnection(serverId);
                if (connection == null) {
                    return failed("数据库连接失败");
                }
                try (connection; Statement statement = connection.createStatement()) {
                    for (String sql : sqlFile.getValue().split(";\\s*(\\r?\\n|$)")) {
                        if (!Util.isBlank(sql)) {
                            statement.execute(sql);
                        }
                    }
                } catch (Exception e) {
                    return failed("执行脚本" + sqlFile.getKey() + "失败：" + e.getMessage());
                }
                SqlFileLogInfo log = new SqlFileLogInfo(serverId);
                log.setTaskId(upTask.getTaskId());
                log.setPgcode(upTask.getUpgradePackages().get(0).getPgCode());
                log.setMergeServiceName(usi.getProjectName());
                log.setDbName(mapper.getDbNameByServerId(serverId));
                log.setSqlFileName(sqlFile.getKey());
                log.setExpendTime(System.currentTimeMillis() - start);
                log.setExecTime(TimeUtil.getCurrentTimeString());
                log.setDestLocation("EC");
                mapper.addOne2Ec(log);
                mapper.addOne2Em(log);
            }
            return successed("执行脚本成功");
        });
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return executeSql(request);
    }

    static String dbtypeOf(String serverId) {
        return Util.null2String(UpDBUtils.getNacosDbConfigOrEmpty(serverId).get("dbtype"));
    }

    /**
     * The SQL files (name, content, ordered by name) of the server's project for its database type
     * in the task's decrypted package; none for a server without a data source.
     */
    static Map<String, String> sqlFilesOf(UpTask upTask, UpProcess upProcess) throws Exception {
        Map<String, String> files = new TreeMap<>();
        String dbtype = dbtypeOf(upProcess.getUpServerInfo().getServerId());
        if (Util.isBlank(dbtype)) {
            return files;
        }
        String dir = "ecology/" + upProcess.getUpServerInfo().getProjectName() + "/webapps/ROOT/WEB-INF/classes/sqlupgrade/" + dbtype + "/";
        try (ZipFile zip = new ZipFile(upTask.getUpgradePackages().get(0).getDecryptPgFullPath())) {
            for (FileHeader header : zip.getFileHeaders()) {
                String name = header.getFileName().replace('\\', '/');
                if (name.startsWith(dir) && name.endsWith(".sql") && name.indexOf('/', dir.length()) < 0) {
                    try (InputStream in = zip.getInputStream(header)) {
                        files.put(name.substring(dir.length()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return files;
    }
}
