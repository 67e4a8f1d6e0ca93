package weaver.monitor.robot.server.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * The Windows process that uses the most CPU or memory, read through OSHI (which asks WMI and
 * the performance counters on Windows).
 */
public class WMIProcessMonitor {

    @Data
    public static class ProcessInfo {
        private int pid;
        private String processName;
        private String path;
        /**
         * Percent of all processors since the previous call.
         */
        private double cpuUsage;
        /**
         * Resident memory in MB.
         */
        private double mem;
    }

    private final OperatingSystem os = new SystemInfo().getOperatingSystem();
    private final int cpuCount = new SystemInfo().getHardware().getProcessor().getLogicalProcessorCount();
    /**
     * Process snapshots of the previous call, so CPU load is measured between two calls.
     */
    private Map<Integer, OSProcess> previous = new HashMap<>();

    public synchronized ProcessInfo getTopCpuProcessByWMI() {
        List<OSProcess> processes = os.getProcesses();
        Map<Integer, OSProcess> current = new HashMap<>();
        OSProcess top = null;
        double topLoad = -1;
        for (OSProcess process : processes) {
            current.put(process.getProcessID(), process);
            if (process.getProcessID() == 0) {
                continue;
            }
            double load = process.getProcessCpuLoadBetweenTicks(previous.get(process.getProcessID()));
            if (load > topLoad) {
                topLoad = load;
                top = process;
            }
        }
        previous = current;
        if (top == null) {
            return null;
        }
        ProcessInfo info = toInfo(top);
        info.setCpuUsage(Math.round(topLoad * 10000.0 / cpuCount) / 100.0);
        return info;
    }

    public ProcessInfo getTopMemProcessByWMI() {
        List<OSProcess> processes = os.getProcesses(null, OperatingSystem.ProcessSorting.RSS_DESC, 1);
        return processes.isEmpty() ? null : toInfo(processes.get(0));
    }

    private ProcessInfo toInfo(OSProcess process) {
        ProcessInfo info = new ProcessInfo();
        info.setPid(process.getProcessID());
        info.setProcessName(process.getName());
        info.setPath(process.getPath());
        info.setMem(process.getResidentSetSize() / 1024.0 / 1024.0);
        return info;
    }
}
