package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines of a service's start configuration (such as JVM options in a start script) that the
 * monitor reads and rewrites.
 */
public class MonitorConfigUtils {

    /**
     * Every line of filePath that holds match and is not a comment.
     */
    public static List<String> getMonitorConfigValue(String match, String filePath) {
        List<String> result = new ArrayList<>();
        File file = new File(filePath);
        if (!file.isFile()) {
            return result;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.startsWith("#") && !trimmed.regionMatches(true, 0, "rem ", 0, 4) && line.contains(match)) {
                    result.add(line);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("read " + filePath + " error", e);
        }
        return result;
    }

    /**
     * Replaces oldValue with newValue in every line of filePath; true when the file holds
     * newValue afterwards.
     */
    public static boolean updateMonitorConfigValue(String oldValue, String newValue, String filePath) {
        File file = new File(filePath);
        if (!file.isFile() || oldValue == null || newValue == null) {
            return false;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (!content.contains(oldValue)) {
                return content.contains(newValue);
            }
            Files.write(file.toPath(), content.replace(oldValue, newValue).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            throw new RuntimeException("update " + filePath + " error", e);
        }
    }
}
