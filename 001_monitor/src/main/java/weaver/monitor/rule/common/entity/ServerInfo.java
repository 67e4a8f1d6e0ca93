package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.bean.MachineInfo;

/**
 * A row of server_info: a service installed on a machine, with that machine.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "server_info")
public class ServerInfo implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "server_name")
    private String serverName;

    @TableField(value = "server_type")
    private String servertype;

    @TableField(value = "machine_id")
    private String machineId;

    @TableField(value = "install_path")
    private String installPath;

    /** "1" while the service is in use */
    @TableField(value = "enable")
    private String enable;

    @TableField(value = "server_port")
    private String serverport;

    @TableField(value = "server_dir")
    private String serverDir;

    @TableField(value = "server_url")
    private String serverUrl;

    @TableField(exist = false)
    private MachineInfo machineInfo;

    /** the process id a robot last reported */
    @TableField(value = "pid")
    private Integer pid;

    /** 1: stopped, 5: not reachable, 6: reachable */
    @TableField(exist = false)
    private Integer serverstatus;

    /** 1 while the service is watched */
    @TableField(exist = false)
    private Integer monitorstatus;

    @TableField(exist = false)
    private CheckAccessResult accessStatus;

    /** "1" when the service runs as a cluster of colonyServer */
    @TableField(exist = false)
    private String assemblageFlag;

    @TableField(exist = false)
    private List<Object> colonyServer;

    @TableField(exist = false)
    private String version;

    @TableField(exist = false)
    private String updateTime;

    /** the service's initial heap as the migration packs it (micro_server.init_xmx), "" when unknown */
    @TableField(exist = false)
    private String xmx;

    /**
     * Only the id, e.g. to tell a robot which service is meant.
     */
    public ServerInfo(String id) {
        this.id = id;
    }

    /**
     * For example 10.0.0.5_8080_tomcat.
     */
    public String getIpPortServerName() {
        return (machineInfo == null ? null : machineInfo.getIp()) + "_" + serverport + "_" + serverName;
    }

    /**
     * The isDeleted column of the service's machine, null while the machine is in use.
     */
    public Integer getMachineDeleted() {
        return machineInfo == null ? null : machineInfo.getDeleted();
    }

    /**
     * true when the service runs on the monitor's own machine, false on a robot's.
     */
    public boolean isMasterNode() {
        return machineInfo != null && Boolean.TRUE.equals(machineInfo.getIsMaster());
    }

    /**
     * Outcome of the last access check of the service; msg holds the error, null when it was reachable.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckAccessResult implements Serializable {
        private String msg;
    }

    /**
     * For example 10.0.0.5:8080_tomcat: the service by its address.
     */
    public String getIpPortServer() {
        return (machineInfo == null ? null : machineInfo.getIp()) + ":" + serverport + "_" + serverName;
    }
}
