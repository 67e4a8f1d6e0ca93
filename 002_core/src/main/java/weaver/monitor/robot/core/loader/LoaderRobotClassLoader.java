/*
 * Keeps everything known about one loaded plugin: its class loader, id, init class name, optional
 * execute class, properties, directory name, load time and directory. The constructor resolves the
 * execute class's own declared execute(Object) method once, so callers can invoke it reflectively
 * on new instances without a lookup on every call. The setters change only the stored fields, and
 * replacing the execute class later does not re-resolve executeMethod, which keeps the method
 * found in the constructor.
 */
package weaver.monitor.robot.core.loader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;

public class LoaderRobotClassLoader {
    private RobotPluginClassLoader urlClassLoader = null;
    private String id = null;
    private String initClass = null;
    private Class<?> executeClass = null;
    private Properties properties = null;
    private String pluginName = null;
    private String loadTime = null;
    /**
     * Resolved once in the constructor. It stays null when executeClass is null or declares no
     * execute(Object), because the lookup failure is only printed.
     */
    private Method executeMethod = null;
    private File pluginDir = null;

    public LoaderRobotClassLoader(RobotPluginClassLoader urlClassLoader, String id, String initClass , Class<?> executeClass, Properties properties, String pluginName, String loadTime, File pluginDir) {
        this.urlClassLoader = urlClassLoader;
        this.id = id;
        this.initClass = initClass;
        this.executeClass = executeClass;
        this.properties = properties;
        this.pluginName = pluginName;
        this.loadTime = loadTime;
        this.pluginDir = pluginDir;

        // getDeclaredMethod matches exact parameter types and ignores inherited methods, so the
        // plugin class must itself declare execute with a parameter of exactly Object;
        // execute(Map) would not be found.
        Class<?>[] types = {Object.class};
        try {
            this.executeMethod = executeClass.getDeclaredMethod("execute", types);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May return null (see the field), so a caller invoking it must handle that case.
     */
    public Method getExecuteMethod() {
        return this.executeMethod;
    }

    public String getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(String loadTime) {
        this.loadTime = loadTime;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Class<?> getExecuteClass() {
        return executeClass;
    }

    public void setExecuteClass(Class<?> executeClass) {
        this.executeClass = executeClass;
    }

    public RobotPluginClassLoader getUrlClassLoader() {
        return urlClassLoader;
    }

    public void setUrlClassLoader(RobotPluginClassLoader urlClassLoader) {
        this.urlClassLoader = urlClassLoader;
    }

    public File getPluginDir() {
        return pluginDir;
    }

    public void setPluginDir(File pluginDir) {
        this.pluginDir = pluginDir;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInitClass() {
        return initClass;
    }

    public void setInitClass(String initClass) {
        this.initClass = initClass;
    }
}
