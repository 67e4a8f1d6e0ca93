package weaver.monitor.robot.server.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinuxOP {

    private static final Logger logger = LogManager.getLogger(LinuxOP.class.getName());

    /**
     * MemAvailable of /proc/meminfo in MB; null when it cannot be read.
     */
    public static Long getMachineFreeMem() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.UTF_8)) {
                if (line.startsWith("MemAvailable:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
                }
            }
        } catch (Exception e) {
            logger.error("read /proc/meminfo error", e);
        }
        return null;
    }

    /**
     * Deletes the jar and war files directly in destDir; false when one could not be deleted.
     */
    public static boolean deleteJarWar(String destDir) {
        File[] files = new File(destDir).listFiles(f -> f.isFile() && (f.getName().endsWith(".jar") || f.getName().endsWith(".war")));
        if (files == null) {
            return false;
        }
        boolean success = true;
        for (File file : files) {
            if (!file.delete()) {
                logger.error("delete {} failed", file.getAbsolutePath());
                success = false;
            }
        }
        return success;
    }
}
