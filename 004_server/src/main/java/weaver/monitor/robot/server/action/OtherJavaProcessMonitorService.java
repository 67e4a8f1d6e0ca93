package weaver.monitor.robot.server.action;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Heap figures of another Java process on this machine, read with jstat.
 */
public class OtherJavaProcessMonitorService {

    /**
     * Runs "jstatCmd -gc pid" and maps each column of its header to the value below it (KB).
     */
    public static Map<String, String> getJvmInfoByCmd(String jstatCmd, String pid) throws Exception {
        return getJvmInfoByCmd(jstatCmd, "-gc", pid);
    }

    /**
     * Runs "jstatCmd option pid" (e.g. -gcutil: usages in percent) and maps each column of its header
     * to the value below it.
     */
    public static Map<String, String> getJvmInfoByCmd(String jstatCmd, String option, String pid) throws Exception {
        Process process = new ProcessBuilder(jstatCmd, option, pid).redirectErrorStream(true).start();
        List<String> lines = IOUtils.readLines(process.getInputStream(), Charset.defaultCharset());
        int exit = process.waitFor();
        if (exit != 0 || lines.size() < 2) {
            throw new IllegalStateException("jstat " + option + " " + pid + " failed: " + String.join("\n", lines));
        }
        String[] names = lines.get(0).trim().split("\\s+");
        String[] values = lines.get(1).trim().split("\\s+");
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < names.length && i < values.length; i++) {
            result.put(names[i], values[i]);
        }
        return result;
    }
}
