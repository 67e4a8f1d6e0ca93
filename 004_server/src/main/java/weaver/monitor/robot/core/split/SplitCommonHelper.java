package weaver.monitor.robot.core.split;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the jars of a split upgrade stand in a lib directory.
 */
public class SplitCommonHelper {

    /**
     * For each jar name, whether libPath holds a file of that name.
     */
    public static Map<String, Boolean> checkJarUpgrade(List<String> jarNames, String libPath) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String jarName : jarNames) {
            String name = jarName.trim();
            if (!name.isEmpty()) {
                result.put(name, new File(libPath, name).isFile());
            }
        }
        return result;
    }
}
