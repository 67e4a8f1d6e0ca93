package weaver.monitor.rule.common.upgrade.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import weaver.monitor.bean.MachineInfo;

/**
 * A service as the upgrade sees it: its server_info row and machine, with what its micro_server
 * registration adds (config data id, main database, project directory, special flag) and, for the
 * EB/secondev nodes split off a parent service, the parent from micro_server_detail.
 */
@Data
public class UpServerInfo {
    private String serverId;
    private String serverName;
    private String serverType;
    private String serverPort;
    private String installPath;
    private MachineInfo machineInfo;
    /** the service's config in Nacos, e.g. weaver-im.properties */
    private String dataId;
    private String mainDb;
    /** the service's directory in an upgrade package, e.g. build for e10-front */
    private String projectName;
    private String serverNameParent;
    /** ServerParentEnum's type; 0 for a service of its own */
    private int serverParentType;
    /** a special-project service: the upgrade neither backs it up nor restarts it */
    private boolean special;

    /**
     * The prefix of the upgrade's messages about the service, e.g. 【10.0.0.5 weaver-im】.
     */
    public String getMainInfoMsg() {
        return "【" + (machineInfo == null ? "" : machineInfo.getIp() + " ") + serverName + "】";
    }

    /**
     * The parameter upServerInfo of the robot's upgrade actions.
     */
    public JSONObject toJSONObject() {
        return (JSONObject) JSON.toJSON(this);
    }
}
