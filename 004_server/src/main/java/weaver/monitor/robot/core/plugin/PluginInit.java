package weaver.monitor.robot.core.plugin;

/**
 * Start and stop hooks of a robot plugin; the class is named by monitor.robot.plugin.init.class.
 */
public interface PluginInit {

    void init() throws Exception;

    void clear() throws Exception;
}
