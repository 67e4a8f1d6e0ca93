package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.microup.UpHelper;

/**
 * 云V自升级：action为cloud加UpgradeExecutor的方法名（首字母大写），如cloudCheckRobotStatus；不校验升级进程
 */
public class CloudUpgradeController {

    private UpBatchController upBatchController = new UpBatchController();

    public Map<String, Object> cloudUpgradeHandle(JSONObject arguments) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        JSONObject params = UpHelper.decryptParams(arguments, salt);
        String action = params.getString("action");
        return upBatchController.execute(StringUtils.uncapitalize(action.substring("cloud".length())), params);
    }
}
