package weaver.monitor.robot.core.plugin;

import java.util.Map;

/**
 * Request entry of a plugin: the execute class a plugin names in monitor.robot.plugin.execute.class.
 */
public interface PluginController {

    /**
     * @param jsonObj the request, a fastjson JSONObject
     * @return the result map sent back to the monitor
     */
    Map<String, Object> execute(Object jsonObj);
}
