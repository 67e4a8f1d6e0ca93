package weaver.monitor.robot.server.action;

import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;
import weaver.monitor.robot.server.entity.SystemInfo;

/**
 * Builds the host snapshot that JobCollectServer sends.
 */
public class SystemInfoService {

    public SystemInfo getSystemInfo() {
        oshi.SystemInfo si = new oshi.SystemInfo();
        OperatingSystem os = si.getOperatingSystem();
        HardwareAbstractionLayer hal = si.getHardware();
        CentralProcessor processor = hal.getProcessor();

        SystemInfo info = new SystemInfo();
        info.setTime(System.currentTimeMillis() / 1000);
        info.setHostName(os.getNetworkParams().getHostName());
        info.setOsName(os.getFamily());
        info.setOsVersion(os.getVersionInfo().toString());
        info.setOsArch(System.getProperty("os.arch"));
        info.setCpuModel(processor.getProcessorIdentifier().getName());
        info.setPhysicalCores(processor.getPhysicalProcessorCount());
        info.setLogicalCores(processor.getLogicalProcessorCount());
        info.setTotalMemory(hal.getMemory().getTotal());
        info.setTotalSwap(hal.getMemory().getVirtualMemory().getSwapTotal());
        info.setBootTime(os.getSystemBootTime());
        info.setUpTime(os.getSystemUptime());
        return info;
    }
}
