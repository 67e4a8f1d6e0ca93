package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.impl.StartUpgradeState;

/**
 * Starts the created container task as the micro-service chain starts its task (only its creator).
 */
public class DockerStartUpgradeState extends DockerState {
    private final StartUpgradeState startUpgradeState = new StartUpgradeState();

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return startUpgradeState.startUpgrade(request);
    }
}
