package weaver.monitor.robot.core.util;

import java.io.File;

/**
 * Paths of the robot. The robot home is the monitor.home system property, else the working
 * directory.
 */
public class RuntimeUtil {

    /**
     * Robot home, absolute however monitor.home is given
     */
    public static String getAppPath() {
        return new File(System.getProperty("monitor.home", System.getProperty("user.dir"))).toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * &lt;robot home&gt;/conf
     */
    public static String getAppConfPath() {
        return getAppPath() + File.separator + "conf";
    }

    /**
     * The robot home, where bin/ and logs/ of the install are (the dir the robot reports on joining).
     */
    public static String getMonitorPath() {
        return getAppPath();
    }
}
