package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UtilFile {

    private static final Logger logger = LogManager.getLogger(UtilFile.class);

    /**
     * Creates the file and its directories if it does not exist; true when it exists afterwards.
     */
    public static boolean createFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        createDirs(file.getParent());
        try {
            return file.createNewFile();
        } catch (IOException e) {
            logger.error("createFile " + filePath + " error", e);
            return false;
        }
    }

    /**
     * Creates the directory and its parents; true when it exists afterwards.
     */
    public static boolean createDirs(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }
}
