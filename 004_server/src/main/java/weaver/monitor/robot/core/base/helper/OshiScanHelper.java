package weaver.monitor.robot.core.base.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Processes of this machine read through OSHI.
 */
public class OshiScanHelper {

    public static OperatingSystem getRealOperatingSystem() {
        return new SystemInfo().getOperatingSystem();
    }

    /**
     * Every process whose name contains one of the comma separated filterNames or whose path
     * contains one of filterPaths; all processes when both are blank.
     */
    public static List<Map<String, Object>> getOsProcesses(String filterNames, String filterPaths) {
        List<String> names = split(filterNames);
        List<String> paths = split(filterPaths);
        List<Map<String, Object>> result = new ArrayList<>();
        for (OSProcess process : getRealOperatingSystem().getProcesses()) {
            boolean matched = names.isEmpty() && paths.isEmpty()
                    || names.stream().anyMatch(n -> StringUtils.containsIgnoreCase(process.getName(), n))
                    || paths.stream().anyMatch(p -> StringUtils.contains(process.getPath(), p));
            if (!matched) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("processID", process.getProcessID());
            item.put("parentProcessID", process.getParentProcessID());
            item.put("name", process.getName());
            item.put("path", process.getPath());
            item.put("commandLine", process.getCommandLine());
            item.put("user", process.getUser());
            item.put("residentSetSize", process.getResidentSetSize());
            item.put("startTime", process.getStartTime());
            result.add(item);
        }
        return result;
    }

    private static List<String> split(String value) {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
