package weaver.monitor.rule.common.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A process of a machine as OSHI reads it, in the fields a robot's getOsProcesses answers.
 */
@Data
public class OSProcessSimple implements Serializable {
    private int processID;
    private int parentProcessID;
    private String name;
    private String path;
    private String commandLine;
    private String user;
    private long residentSetSize;
    private long startTime;
}
