package weaver.monitor.robot.core.helper;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Where the robot is installed.
 */
public class HelperRobot {

    private HelperRobot() {
    }

    public static HelperRobot getInstance() {
        return HelperRobotHolder.instance;
    }

    /**
     * The robot home, holding conf/, shell/, cmd/ and collect/.
     */
    public String getRobotRootPath() {
        return RuntimeUtil.getAppPath();
    }

    /**
     * The install directory the robot is started from (bin/startup.sh, log/).
     */
    public String getRobotResinHome() {
        return MonitroConfig.init().resinHome;
    }

    /**
     * The Java installation running the robot.
     */
    public String getRobotJDKPath() {
        return System.getProperty("java.home");
    }

    private static class HelperRobotHolder {
        private static final HelperRobot instance = new HelperRobot();
    }
}
