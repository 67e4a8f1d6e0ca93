package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.util.Util;

/**
 * Each server's database (the data source of its config) is reached before anything changes; a
 * server without a data source passes.
 */
public class CheckDBState extends State {

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        JSONObject res = forEachServer(request, Status.CHECK_DB, (upTask, upProcess) -> {
            String serverId = upProcess.getUpServerInfo().getServerId();
            Map<String, String> db = UpDBUtils.getNacosDbConfigOrEmpty(serverId);
            if (Util.isBlank(db.get("url"))) {
                return successed("未配置数据源，无需检测数据库");
            }
            Connection connection = new UpDBUtils().getConnection(serverId);
            if (connection == null) {
                return failed("数据库连接失败：" + db.get("url"));
            }
            connection.close();
            return successed("数据库连接正常");
        });
        if (res.getIntValue("status") == 1) {
            taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId")).getDbCheckPassed().set(true);
        }
        return res;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return checkDB(request);
    }
}
