package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * Runs the packages' scripts of each service of the running batch on the service's database: the
 * files ecology/&lt;project&gt;/webapps/ROOT/WEB-INF/classes/sqlupgrade/&lt;database type&gt;/*.sql, in
 * name order, statement by statement (a statement ends with ; at a line's end).
 */
public class DockerExecuteSqlState extends DockerState {

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        upTask.setCurrentOperation("执行脚本");
        for (String serverId : upTask.getRunningSelectServerIds()) {
            UpServerInfo usi = upTask.getUpProcessById(serverId).getUpServerInfo();
            File sqlDir = new File(GCONSTUClient.sqlExecuteRootPath + taskId + File.separator + usi.getProjectName());
            try {
                UpFileUtil.deleteFileWithForce(sqlDir.getPath(), true);
                String dbtype = null;
                for (UpPackageFile upg : upTask.getUpgradePackages()) {
                    List<File> scripts = DockerTransferPackageState.extract(upg, "ecology/" + usi.getProjectName() + "/webapps/ROOT/WEB-INF/classes/sqlupgrade/", sqlDir);
                    for (File script : scripts) {
                        if (dbtype == null) {
                            dbtype = UpDBUtils.getNacosDbConfigOrEmpty(serverId).get("dbtype");
                        }
                        if (!script.getName().endsWith(".sql") || !script.getParentFile().getName().equalsIgnoreCase(dbtype)) {
                            continue;
                        }
                        for (String statement : Files.readString(script.toPath(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                            if (!statement.isBlank() && !new UpDBUtils().executeUpdate(serverId, statement)) {
                                return failed(usi.getServerName() + "执行脚本" + script.getName() + "失败：" + statement);
                            }
                        }
                        uplogger.info("已执行脚本：" + usi.getServerName() + " " + script.getName(), true);
                    }
                }
            } catch (Exception e) {
                return failed(usi.getServerName() + "执行脚本失败：" + e.getMessage());
            }
        }
        upTask.setPercent(upTask.getPercent() + upTask.getPercentBase());
        return successed("执行脚本成功");
    }
}
