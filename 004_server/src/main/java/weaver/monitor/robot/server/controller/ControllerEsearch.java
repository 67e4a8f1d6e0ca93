package weaver.monitor.robot.server.controller;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.plugin.PluginInit;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.server.action.OtherJavaProcessMonitorService;
import weaver.monitor.robot.server.constant.ConstantServerCmd;

/**
 * The robot plugin monitor-robot-esearch (a plugin directory of its own, laid out from this part's
 * jar), which the monitor's jvmEsearchRule asks. MEM answers jstat -gcutil of the search engine's
 * JVM, whose pid is the robot setting searchPid: currentTime in seconds, s0, s1, e, o, m and CCS in
 * percent, YGC, YGCT, FGC, FGCT and GCT.
 */
public class ControllerEsearch implements PluginInit, PluginController {

    private static final Logger logger = LogManager.getLogger(ControllerEsearch.class.getName());

    @Override
    public void init() throws Exception {
        logger.info("ESearch plugin init...");
    }

    @Override
    public void clear() throws Exception {
        logger.info("ESearch plugin clear...");
    }

    @Override
    public Map<String, Object> execute(Object req) {
        Map<String, Object> result = new HashMap<>();
        try {
            String action = AESCoder.decrypt(((JSONObject) req).getString("action"), (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt"));
            if (!ConstantServerCmd.MEM.getName().equalsIgnoreCase(action)) {
                throw new IllegalArgumentException("unknown action " + action);
            }
            String jstat = Paths.get(HelperRobot.getInstance().getRobotJDKPath(), "bin/jstat").toString();
            Map<String, String> gcutil = OtherJavaProcessMonitorService.getJvmInfoByCmd(jstat, "-gcutil", (String) UtilProperties.getInstance().get("searchPid"));
            Map<String, Object> data = new HashMap<>();
            data.put("currentTime", System.currentTimeMillis() / 1000);
            for (String column : new String[]{"S0", "S1", "E", "O", "M"}) {
                data.put(column.toLowerCase(), UtilString.toDouble(gcutil.get(column)));
            }
            for (String column : new String[]{"CCS", "YGCT", "FGCT", "GCT"}) {
                data.put(column, UtilString.toDouble(gcutil.get(column)));
            }
            data.put("YGC", UtilString.toInt(gcutil.get("YGC")));
            data.put("FGC", UtilString.toInt(gcutil.get("FGC")));
            result.put("status", 1);
            result.put("msg", "get esearch jvm memory success");
            result.put("data", data);
        } catch (Exception e) {
            logger.error("esearch jvm memory error", e);
            result.put("status", 0);
            result.put("msg", e.getMessage());
        }
        return result;
    }
}
