package weaver.monitor.robot.server.action;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import oshi.hardware.HardwareAbstractionLayer;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Environment of this machine that a service installed here would run in.
 */
public class EnvCheckService {

    public Map<String, Object> check() {
        oshi.SystemInfo si = new oshi.SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("osName", System.getProperty("os.name"));
        result.put("osVersion", si.getOperatingSystem().getVersionInfo().toString());
        result.put("osArch", System.getProperty("os.arch"));
        result.put("hostName", si.getOperatingSystem().getNetworkParams().getHostName());
        result.put("cpuCores", hal.getProcessor().getLogicalProcessorCount());
        result.put("totalMemoryMB", hal.getMemory().getTotal() / 1024 / 1024);
        result.put("availableMemoryMB", hal.getMemory().getAvailable() / 1024 / 1024);
        File appPath = new File(RuntimeUtil.getAppPath());
        result.put("diskFreeMB", appPath.getUsableSpace() / 1024 / 1024);
        result.put("javaVersion", System.getProperty("java.version"));
        result.put("javaHome", System.getProperty("java.home"));
        result.put("user", System.getProperty("user.name"));
        if (SystemUtils.IS_OS_LINUX) {
            result.put("maxOpenFiles", readMaxOpenFiles());
        }
        return result;
    }

    /**
     * Soft limit of open files of the robot process, from /proc/self/limits.
     */
    private String readMaxOpenFiles() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/limits"), StandardCharsets.UTF_8)) {
                if (line.startsWith("Max open files")) {
                    return line.substring("Max open files".length()).trim().split("\\s+")[0];
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
