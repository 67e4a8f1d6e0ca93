package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.impl.SelectServersState;

/**
 * The services of the container task, offered and chosen as in the micro-service chain.
 */
public class DockerSelectServersState extends DockerState {
    private final SelectServersState selectServersState = new SelectServersState();

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return selectServersState.getAllServers(request);
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return selectServersState.selectServers(request);
    }
}
