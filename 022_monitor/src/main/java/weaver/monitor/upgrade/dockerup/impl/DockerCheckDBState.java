package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;

/**
 * The database step: the common database (commondb of the config centre's weaver.properties),
 * whose scripts the package runs, must answer before the upgrade goes on; then the customer
 * confirms the database was backed up (the page offers the backup download).
 */
public class DockerCheckDBState extends DockerState {

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        try (Connection connection = new UpDBUtils().getCommondbConnection()) {
            if (connection == null || !connection.isValid(10)) {
                return failed("数据库连接失败，请检查配置中心 weaver.properties 的 commondb 数据源！");
            }
        } catch (Exception e) {
            return failed("数据库连接失败：" + e.getMessage());
        }
        upTask.getDbCheckPassed().set(true);
        return successed("数据库检测通过");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        uplogger.info("客户已确认数据库备份，任务：" + upTask.getTaskId(), true);
        return successed("已确认数据库备份");
    }
}
