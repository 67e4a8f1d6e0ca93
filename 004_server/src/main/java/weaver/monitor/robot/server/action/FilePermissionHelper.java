package weaver.monitor.robot.server.action;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Owners of files compared with the user the robot runs as.
 */
public class FilePermissionHelper {

    public static String getOwnerForPath(String path) throws IOException {
        return Files.getOwner(Paths.get(path)).getName();
    }

    public static String getOwner() {
        return System.getProperty("user.name");
    }
}
