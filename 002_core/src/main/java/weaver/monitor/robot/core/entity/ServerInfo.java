package weaver.monitor.robot.core.entity;

import com.alibaba.fastjson.JSON;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server instance found on this machine by the scan.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfo {
    private String id;
    private String serverName;
    private String servertype;
    private String serverDir;
    private String rootdir;
    private String installPath;
    private String serverport;
    private String serverUrl;
    private Long pid;
    /** 1: found by the monitor's local scan, 0: found by the robot */
    private Integer isMasterNode;
    private Integer isScanned;
    private String enable;
    /** 1: stopped, 5: not reachable, 6: reachable */
    private Integer serverstatus;
    private CheckAccessResult accessStatus;
    private String scanGroupName;
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
    private MachineInfo machineInfo;
    private List<ServerInfo> depServerInfos;

    /**
     * For example 10.0.0.5_8080_tomcat.
     */
    public String getIpPortServerName() {
        return (machineInfo == null ? null : machineInfo.getIp()) + "_" + serverport + "_" + serverName;
    }

    /**
     * JSON, so that ServerInfoManager can read a stored entry back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static class ServerInfoBuilder {
        public String getServerDir() {
            return serverDir;
        }

        public String getServerName() {
            return serverName;
        }

        public String getRootdir() {
            return rootdir;
        }

        public String getServerport() {
            return serverport;
        }

        public Long getPid() {
            return pid;
        }
    }
}
