package weaver.monitor.robot.upgrade.toolupgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.controller.UpBatchController;
import weaver.monitor.robot.upgrade.microup.UpHelper;

/**
 * 工具自升级：action为toolupgrade_加UpgradeExecutor的方法名，如toolupgrade_moveFile；不校验升级进程
 */
public class ToolUpgradeController {

    private static final String PREFIX = "toolupgrade_";

    private UpBatchController upBatchController = new UpBatchController();

    public Map<String, Object> toolUpgradeHandle(JSONObject arguments) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        JSONObject params = UpHelper.decryptParams(arguments, salt);
        String action = params.getString("action");
        return upBatchController.execute(action.substring(PREFIX.length()), params);
    }
}
