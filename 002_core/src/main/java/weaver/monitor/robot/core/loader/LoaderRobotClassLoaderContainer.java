/*
 * Registers plugins, each loaded from a directory of jars into its own class loader, and lets
 * callers run a plugin's execute method by id. loadPluginJar reads the directory's .properties
 * files to get the plugin id, init class and optional execute class. It then tears down any plugin
 * already registered under that id by removing its scheduler jobs, calling clear() and closing its
 * loader, builds a new loader, calls init() and stores the result in a static map. Each get first
 * asks the stored loader whether its directory's timestamps moved, and if so reruns loadPluginJar
 * under a per-id lock, so files swapped on disk are picked up on the next lookup. One instance
 * exists, created lazily by the holder class.
 */
package weaver.monitor.robot.core.loader;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.MonitorRobot;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.util.UtilDate;
import weaver.monitor.robot.core.util.UtilString;

public class LoaderRobotClassLoaderContainer {

    /**
     * Shared by all callers and keyed by the monitor.robot.plugin.id value, so a second directory
     * that declares the same id replaces the first entry.
     */
    private static ConcurrentHashMap<String, LoaderRobotClassLoader> container = new ConcurrentHashMap<String, LoaderRobotClassLoader>();

    /**
     * One lock object per plugin id, only ever added in this class. Reloads of different plugins
     * can run in parallel, while reloads of one id are serialized.
     */
    private static final ConcurrentHashMap<String, Object> reloadLocks = new ConcurrentHashMap<String, Object>();

    private static Logger logger = LogManager.getLogger(LoaderRobotClassLoaderContainer.class.getName());

    /**
     * Checks for changed files before the lookup, so the entry returned can be a new loader built
     * during this call rather than the one stored before it.
     */
    public LoaderRobotClassLoader get(String id) {
        logger.debug("LoaderRobotClassLoaderContainer get {} loaderRobotClassLoader", id);
        this.reloadIfChanged(id);
        return container.get(id);
    }

    /**
     * Plain lookup with no reload check. The reload path uses it so that it does not re-enter
     * reloadIfChanged through get.
     */
    private LoaderRobotClassLoader getInternal(String id) {
        return container.get(id);
    }

    public void add(String id, LoaderRobotClassLoader loaderRobotClassLoader) {
        logger.debug("LoaderRobotClassLoaderContainer add {} loaderRobotClassLoader", id);
        container.put(id, loaderRobotClassLoader);
    }

    public void remove(String id) {
        logger.debug("LoaderRobotClassLoaderContainer remove {} loaderRobotClassLoader", id);
        container.remove(id);
    }

    /**
     * Returns the live static map itself, so writes through it skip the logging done by add and
     * remove.
     */
    public ConcurrentHashMap<String, LoaderRobotClassLoader> getConainter() {
        return container;
    }

    public void listAllClassLoaderId() {
        for (String id : container.keySet()) {
            logger.info("The type of loaderRobotClassLoader is : {} ", id);
        }
    }

    /**
     * 获取容器内所有的 LoaderRobotClassLoader 对象
     */
    public ConcurrentHashMap<String, LoaderRobotClassLoader> listAllClassLoader() {
        return container;
    }

    /**
     * 核心方法：将目标文件夹下的所有 jar 文件，加载进 URLClassLoader 并执行 init 方法。
     *
     * 若该插件 id 已存在旧 ClassLoader，则先移除其 job、调用旧 init 类的 clear() 并关闭旧 ClassLoader，
     * 再创建全新 ClassLoader、加载所有 jar、执行新的 init。
     */
    public void loadPluginJar(File file) {
        // Filled as a side effect of the filter below. When the directory holds several
        // .properties files, a key present in more than one keeps the value from whichever file
        // was loaded last in listFiles order.
        final Properties properties = new Properties();
        File[] jarFiles = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (null == name) {
                    return false;
                }
                name = name.toLowerCase();
                if (name.endsWith(".jar")) {
                    return true;
                }
                if (name.endsWith(".properties")) {
                    // A properties file that fails to read is logged and skipped, leaving whatever
                    // keys earlier files already loaded.
                    try (FileInputStream in = new FileInputStream(new File(dir + "/" + name))) {
                        properties.load(in);
                    } catch (Exception e) {
                        logger.error("load plugin properties error", e);
                    }
                    return false;
                }
                return false;
            }
        });

        String monitorRobotPluginId = properties.getProperty("monitor.robot.plugin.id");
        String monitorRobotPluginInitClass = properties.getProperty("monitor.robot.plugin.init.class");

        // Both keys are required. If either is missing, nothing is torn down or registered and
        // only a warning is logged.
        if (!UtilString.isEmpty(monitorRobotPluginId) && !UtilString.isEmpty(monitorRobotPluginInitClass)) {
            LoaderRobotClassLoader loaderRobotClassLoaderOld = getInternal(monitorRobotPluginId);

            // =================================================================
            // 已存在旧 ClassLoader 时：
            //   1) 删除该插件 id 的所有 job；
            //   2) 调用旧 init 类的 clear()；
            //   3) 关闭旧 ClassLoader；
            //   4) 下面会用新 ClassLoader 重新加载当前 file 下所有 jar 并 init
            // =================================================================
            if (loaderRobotClassLoaderOld != null) {
                // Jobs are removed first so that none of the old plugin's scheduled work runs
                // against a loader that is about to be cleared and closed.
                GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
                // 先移除该插件的所有 job
                guiceSchedulerRobot.removeAllJob(monitorRobotPluginId);

                //解析并调用 clear 方法
                try {
                    // The init class is loaded through the old loader so that clear() runs against
                    // the classes the old init() set up. It needs a no-argument constructor and a
                    // declared clear() that takes no parameters.
                    Class<?> clearClass = loaderRobotClassLoaderOld.getUrlClassLoader().loadClass(monitorRobotPluginInitClass);
                    Method clear = clearClass.getDeclaredMethod("clear");
                    clear.invoke(clearClass.newInstance());
                } catch (Exception e) {
                    logger.error("clear old urlClassLoader error: ", e);
                }

                try {
                    // Closing releases the old loader's open jar files. Classes it already defined
                    // stay usable by anything that still holds them.
                    loaderRobotClassLoaderOld.getUrlClassLoader().close();
                    logger.debug("close old urlClassLoader success...");
                } catch (IOException e) {
                    logger.error("close old urlClassLoader error: ", e);
                }
            }

            // 新建 ClassLoader 并加载全部 jar、执行新 init
            URL[] urls = new URL[jarFiles.length];
            // A jar whose URL conversion fails leaves a null slot in urls.
            for (int i = 0; i < jarFiles.length; i++) {
                File tmpFile = jarFiles[i];
                try {
                    urls[i] = tmpFile.toURL();
                } catch (MalformedURLException e) {
                    logger.error("load jar file error", e);
                }
            }

            RobotPluginClassLoader urlClassLoader = null;
            long currentTime = System.currentTimeMillis();

            String monitorRobotPluginExecuteClassName = properties.getProperty("monitor.robot.plugin.execute.class");
            Class<?> monitorRobotPluginExecuteClass = null;
            try {
                // MonitorRobot's class loader is the parent, and URLClassLoader looks in the
                // parent first, so any class that loader can see wins over a copy inside the
                // plugin jars.
                urlClassLoader = new RobotPluginClassLoader(urls, MonitorRobot.class.getClassLoader(), file);

                // If loading, instantiating or running init fails, the error is only logged and
                // the entry is still registered below. That entry may hold a loader whose init did
                // not finish and a null execute class.
                Class<?> initClass = urlClassLoader.loadClass(monitorRobotPluginInitClass);
                Method init = initClass.getDeclaredMethod("init");
                init.invoke(initClass.newInstance());
                // execute 类可选
                if (!UtilString.isEmpty(monitorRobotPluginExecuteClassName)) {
                    monitorRobotPluginExecuteClass = urlClassLoader.loadClass(monitorRobotPluginExecuteClassName);
                }
            } catch (Exception e) {
                logger.error("create urlClassLoader error: ", e);
            }

            // The load time is taken before init runs, and the directory name serves as the plugin
            // name.
            LoaderRobotClassLoader loaderRobotClassLoader =
                    new LoaderRobotClassLoader(urlClassLoader, monitorRobotPluginId, monitorRobotPluginInitClass, monitorRobotPluginExecuteClass, properties, file.getName(), UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss"), file);

            add(monitorRobotPluginId, loaderRobotClassLoader);
        } else {
            logger.warn("load plugin error : monitor.robot.plugin.init.class or monitorRobotPluginId is null.");
        }
    }

    /**
     * Returns null when the id is unknown or any step of the reflective call fails. Otherwise the
     * result is cast to a map, so a non-map return value raises a ClassCastException, which is
     * caught here and also yields null.
     */
    public Map<String, Object> executePluginMethod(String pluginId, JSONObject jsonObject) {
        LoaderRobotClassLoader loaderRobotClassLoader = get(pluginId);
        if (loaderRobotClassLoader == null) return null;

        Class<?> executeClass;
        try {
            executeClass = loaderRobotClassLoader.getExecuteClass();
            Method execute = loaderRobotClassLoader.getExecuteMethod();

            // A new execute-class instance is created on every call, so no instance state carries
            // over from one call to the next.
            Object object = execute.invoke(executeClass.newInstance(), jsonObject);
            Map<String, Object> result = (Map<String, Object>) object;
            return result;
        } catch (Exception e) {
            logger.error("executePluginMethod", e);
        }
        return null;
    }

    /**
     * 若插件目录自上次加载后发生变化，重新加载该插件目录下的全部 jar，
     * 销毁旧 ClassLoader 并重新执行 init。
     */
    private void reloadIfChanged(String pluginId) {
        // The first checks run without the lock to keep the common unchanged case cheap. They are
        // repeated inside the lock because another thread may have finished the reload in the
        // meantime.
        LoaderRobotClassLoader loader = getInternal(pluginId);
        if (loader == null) return;

        RobotPluginClassLoader classLoader = loader.getUrlClassLoader();
        if (classLoader == null || !classLoader.isChanged()) return;

        synchronized (getReloadLock(pluginId)) {
            loader = getInternal(pluginId);
            if (loader == null) return;
            classLoader = loader.getUrlClassLoader();
            if (classLoader == null || !classLoader.isChanged()) return;

            File pluginDir = loader.getPluginDir();
            if (pluginDir == null) return;

            logger.info("plugin {} jar changed, reloading from {}", pluginId, pluginDir.getAbsolutePath());
            try {
                loadPluginJar(pluginDir);
                // A successful reload registers a new loader that took its own baseline. If the
                // entry is still the old loader, loadPluginJar returned without registering
                // anything (for example because the properties no longer give an id). Refreshing
                // the old baseline then stops every later get from retrying the same change.
                if (getInternal(pluginId) == loader) {
                    classLoader.updateLastModified();
                }
            } catch (Throwable t) {
                logger.error("plugin {} reload failed", pluginId, t);
                // 失败时标记为已处理，避免热路径反复抛异常
                if (classLoader != null) {
                    classLoader.updateLastModified();
                }
            }
        }
    }

    /**
     * putIfAbsent settles races. If two threads both miss the first get, the insert that lands
     * first wins, and the other thread receives that same object back as prev, so both synchronize
     * on one lock.
     */
    private Object getReloadLock(String pluginId) {
        Object lock = reloadLocks.get(pluginId);
        if (lock != null) return lock;
        Object newLock = new Object();
        Object prev = reloadLocks.putIfAbsent(pluginId, newLock);
        return prev != null ? prev : newLock;
    }

    private LoaderRobotClassLoaderContainer() {
    }

    /**
     * The helper class is initialized the first time getInstance touches it, and JVM class
     * initialization guarantees the instance is created exactly once.
     */
    public static LoaderRobotClassLoaderContainer getInstance() {
        return LoaderRobotClassLoaderContainerHelper.instance;
    }

    private static class LoaderRobotClassLoaderContainerHelper {
        private static final LoaderRobotClassLoaderContainer instance = new LoaderRobotClassLoaderContainer();
    }
}
