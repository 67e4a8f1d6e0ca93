/*
 * Loads one plugin's classes and resources from its jar URLs. When those miss, it falls back to
 * any .jar or .zip found directly in the plugin directory at lookup time, so jars added after
 * construction can still be found. It also keeps a baseline timestamp: the largest lastModified of
 * the directory and its direct files, taken at construction. isChanged compares a fresh scan
 * against that baseline and updateLastModified moves it forward, which the container uses to
 * decide when to rebuild the plugin.
 */
package weaver.monitor.robot.core.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 插件独立 ClassLoader：
 *   1) findClass/findResource/findResources 在自身 URL 中找不到时，会回退扫描插件目录下所有 jar/zip；
 *   2) 记录插件目录及其中所有文件的最大 lastModified，用于热重载判断——当任一
 *      文件被替换，isChanged() 返回 true。
 */
public class RobotPluginClassLoader extends URLClassLoader {

    private final File pluginDir;
    /**
     * Baseline set at construction and reset only by updateLastModified. It is 0 when the
     * directory did not exist at the time of the scan.
     */
    private long lastModified;

    public RobotPluginClassLoader(URL[] urls, ClassLoader parent, File pluginDir) {
        super(urls, parent);
        this.pluginDir = pluginDir;
        this.lastModified = computeLastModified();
    }

    /**
     * 插件目录及其文件的最新 lastModified 与加载时记录的不一致，说明有文件被更新了。
     */
    public boolean isChanged() {
        // A missing directory reports no change, so deleting a plugin directory does not trigger a
        // reload through this check.
        if (pluginDir == null || !pluginDir.exists()) {
            return false;
        }
        // Any difference counts, not only a newer time. For example, a baseline of 1000 with a jar
        // rewritten at 1500 gives 1500 != 1000, so this returns true.
        return computeLastModified() != lastModified;
    }

    /**
     * 刷新基线，避免同一次变更被重复处理。
     */
    public void updateLastModified() {
        // Rescans instead of reusing an earlier value, so a change made between isChanged and this
        // call is absorbed into the new baseline.
        this.lastModified = computeLastModified();
    }

    public File getPluginDir() {
        return pluginDir;
    }

    /**
     * Runs only after normal delegation fails (the parent first, then this loader's own URLs). The
     * directory scan is therefore a fallback, and each miss costs a directory listing plus opening
     * every jar.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz = null;
        try {
            clazz = super.findClass(name);
        } catch (ClassNotFoundException ignored) {
        }
        if (clazz != null) {
            return clazz;
        }

        if (pluginDir != null && pluginDir.exists()) {
            File[] jars = pluginDir.listFiles(f -> {
                String n = f.getName().toLowerCase();
                return f.isFile() && (n.endsWith(".jar") || n.endsWith(".zip"));
            });
            if (jars != null) {
                // Turns a class name into an entry path: com.x.Foo becomes com/x/Foo.class, and a
                // nested class keeps its $, as in com/x/Foo$Bar.class.
                String entryName = name.replace('.', '/') + ".class";
                for (File jar : jars) {
                    try (JarFile jf = new JarFile(jar)) {
                        JarEntry entry = jf.getJarEntry(entryName);
                        if (entry != null) {
                            byte[] bytes = readAllBytes(jf.getInputStream(entry));
                            // The first jar in listFiles order that holds the entry wins, and the
                            // class is defined with the default protection domain. A jar that
                            // fails to open is skipped without logging.
                            return defineClass(name, bytes, 0, bytes.length);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        throw new ClassNotFoundException(name);
    }

    @Override
    public URL findResource(String name) {
        // Uses the same directory fallback for a single resource. The returned URL points into the
        // jar through the jar: scheme, e.g. jar:file:/plugins/a/x.jar!/conf/app.xml.
        URL url = super.findResource(name);
        if (url != null) {
            return url;
        }

        if (pluginDir != null && pluginDir.exists()) {
            File[] jars = pluginDir.listFiles(f -> {
                String n = f.getName().toLowerCase();
                return f.isFile() && (n.endsWith(".jar") || n.endsWith(".zip"));
            });
            if (jars != null) {
                for (File jar : jars) {
                    try (JarFile jf = new JarFile(jar)) {
                        if (jf.getJarEntry(name) != null) {
                            return new URL(String.format("jar:%s!/%s", jar.toURI().toURL().toString(), name));
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * URLs from the loader's own path come first, followed by one URL for each directory jar that
     * holds the name. A jar that is both on the path and in the directory appears in both parts.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> result = new ArrayList<>();
        Enumeration<URL> superUrls = super.findResources(name);
        while (superUrls.hasMoreElements()) {
            result.add(superUrls.nextElement());
        }

        if (pluginDir != null && pluginDir.exists()) {
            File[] jars = pluginDir.listFiles(f -> {
                String n = f.getName().toLowerCase();
                return f.isFile() && (n.endsWith(".jar") || n.endsWith(".zip"));
            });
            if (jars != null) {
                for (File jar : jars) {
                    try (JarFile jf = new JarFile(jar)) {
                        if (jf.getJarEntry(name) != null) {
                            result.add(new URL(String.format("jar:%s!/%s", jar.toURI().toURL().toString(), name)));
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return Collections.enumeration(result);
    }

    /**
     * Only the directory itself and its direct files count; files inside subdirectories are not
     * examined, and a missing directory yields 0.
     */
    private long computeLastModified() {
        if (pluginDir == null || !pluginDir.exists()) {
            return 0L;
        }
        long max = pluginDir.lastModified();
        File[] files = pluginDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    long m = f.lastModified();
                    if (m > max) {
                        max = m;
                    }
                }
            }
        }
        return max;
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1. It does not close the stream;
     * the stream is released when the enclosing JarFile closes.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
