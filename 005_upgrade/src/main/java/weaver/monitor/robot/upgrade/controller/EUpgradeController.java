/*
 * Entry point for upgrade plugin calls. execute reads the salt from the robot properties and uses
 * it to decode the request's action. It passes the whole argument object to the cloud, tool or
 * batch upgrade handler picked by the action's prefix, then adds the tool version to the map that
 * handler returns.
 */
package weaver.monitor.robot.upgrade.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.toolupgrade.controller.ToolUpgradeController;

public class EUpgradeController implements PluginController{
    public static String toolVersion = "1.0.8.11.16";    //工具版本
    private static Logger logger = LogManager.getLogger( EUpgradeController.class);
    //工具自升级
    private ToolUpgradeController toolUpgradeController = new ToolUpgradeController();
    //云V自升级
    private CloudUpgradeController cloudUpgradeController = new CloudUpgradeController();
    //批量升级
    private UpBatchController upBatchController = new UpBatchController();
    public UpHelper helper = new UpHelper();

    @Override
    public Map<String,Object> execute(Object jsonObj) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        // The argument must be a fastjson JSONObject; any other type fails this cast with a
        // ClassCastException.
        JSONObject arguments = (JSONObject) jsonObj;
        String action = UpHelper.getDecoderStr(arguments.get("action"), salt);
        Map<String ,Object> result = null;
        // Prefixes are tested in order: "cloud..." goes to the cloud handler and "toolupgrade_..."
        // to the tool handler. Every other action, including an unknown one, falls through to
        // batch upgrade.
        if (action.startsWith("cloud")){
            //云V自升级
            result = cloudUpgradeController.cloudUpgradeHandle(arguments);
        }else if (action.startsWith("toolupgrade_")){
            //工具自升级
            result = toolUpgradeController.toolUpgradeHandle(arguments);
        }else{
            //批量升级
            result = upBatchController.doMethod(arguments);
        }
        result.put("toolVersion",toolVersion);
        return result;
    }
}
