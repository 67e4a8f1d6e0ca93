package weaver.monitor.robot.server.entity;

import lombok.Data;
import oshi.software.os.OSProcess;
import oshi.util.FormatUtil;

@Data
public class ProcessMemInfo {
    private int pid;
    private String processName;
    private String path;
    private long residentSetSize;
    private String memUsage;

    public static ProcessMemInfo build(OSProcess process) {
        ProcessMemInfo info = new ProcessMemInfo();
        info.setPid(process.getProcessID());
        info.setProcessName(process.getName());
        info.setPath(process.getPath());
        info.setResidentSetSize(process.getResidentSetSize());
        info.setMemUsage(FormatUtil.formatBytes(process.getResidentSetSize()));
        return info;
    }
}
