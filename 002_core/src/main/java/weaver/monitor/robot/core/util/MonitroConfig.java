package weaver.monitor.robot.core.util;

import weaver.monitor.robot.core.constant.AppType;

/**
 * Platform settings from robot.properties: midType (middleware, default tomcat), newDeployType
 * and resinHome (the install directory with bin/startup.sh, default the robot home). Every init
 * reads them again.
 */
public class MonitroConfig {

    public static AppType appType;

    public static Boolean newDeployType;

    public String resinHome;

    public static MonitroConfig init() {
        UtilProperties properties = UtilProperties.getInstance();
        appType = AppType.getAppType((String) properties.get("midType", AppType.TOMCAT.getType()));
        newDeployType = "true".equals(properties.get("newDeployType"));
        MonitroConfig config = new MonitroConfig();
        config.resinHome = (String) properties.get("resinHome", RuntimeUtil.getMonitorPath());
        return config;
    }
}
