package weaver.monitor.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A machine of machine_info as the managers hand it out.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class MachineInfo implements Serializable {
    private String id;
    private String ip;
    private String machineName;
    /** operating system the robot reported, e.g. linux or windows */
    private String machineType;
    /** the robot's install directory */
    private String monitorDir;
    /** "1" while the machine is in use */
    private String enable;
    /** true for the monitor's own machine */
    private Boolean isMaster;
    /** 1 when the robot runs in a container */
    private Integer isContainerDeploy;
    /** the isDeleted column, null while the machine is in use */
    private Integer deleted;
}
