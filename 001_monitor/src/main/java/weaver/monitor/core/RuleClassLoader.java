/*
 * Acts as a ClassLoader that, once parent delegation fails, first asks the sibling
 * RuleClassLoaders in a shared list and then reads class bytes from .jar and .zip files in the
 * configured directories. The list of archive paths is rebuilt lazily inside findClass when a
 * directory's modification time changes or, for directories whose name starts with rule-base, when
 * the set of archives differs. findResource and findResources search that list as last built and
 * never refresh it, so they find nothing until findClass has run once. All three finders are
 * synchronized on the loader.
 */
package weaver.monitor.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import weaver.monitor.log.Logger;

/**
 * 规则类加载器，从指定目录下的jar包中加载class
 */
public class RuleClassLoader extends ClassLoader {

    private static final Logger log = Logger.getLogger(RuleClassLoader.class);

    private String[] paths;
    /**
     * Parallel to paths and starting at 0, so the first findClass rebuilds the list for every
     * existing directory. A missing directory reports 0 and is treated as unchanged.
     */
    private long[] lastModifiedTimes;
    private final List<String> allRuleJarPaths = new ArrayList<>();
    private String name;
    private List<RuleClassLoader> dependentClassLoaders;
    /**
     * Archive set from the last rule-base check; it is compared by value to detect added or
     * removed files when modification times alone show no change.
     */
    private Set<String> lastRuleJarPaths = new HashSet<>();

    public static final String JAR_SUFFIX = ".jar";
    public static final String ZIP_SUFFIX = ".zip";
    public static final String MONITOR_PACKAGE= "weaver.monitor";

    /**
     * The suffix test ignores case and accepts regular files only.
     */
    private static FileFilter jarFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String filename = file.getName().toLowerCase();
            if (file.isFile() && (filename.endsWith(JAR_SUFFIX) || filename.endsWith(ZIP_SUFFIX))) {
                return true;
            }
            return false;
        }
    };

    /**
     * The dependent list may include this loader itself; findClass skips it.
     */
    public RuleClassLoader(ClassLoader classloader, List<RuleClassLoader> dependentClassLoaders, String[] paths) {
        super(classloader);
        this.dependentClassLoaders = dependentClassLoaders;
        this.paths = paths;
        this.lastModifiedTimes = new long[paths.length];
    }

    @Override
    protected synchronized Class<?> findClass(String className) throws ClassNotFoundException {
        log.info("load class start, className: {}", className);

        Class<?> clazz = null;
        if (dependentClassLoaders != null) {
            // The first sibling that loads the class wins; its ClassNotFoundException is ignored
            // so the search moves on.
            for (RuleClassLoader ruleClassLoader : dependentClassLoaders) {
                if (ruleClassLoader == this) {
                    continue;
                }
                try {
                    clazz = ruleClassLoader.loadClass(className);
                } catch (ClassNotFoundException e) {
                    // ignore
                }
                if (clazz != null) {
                    log.debug("load class end, className: " + className + ", from: " + ruleClassLoader.getName());
                    return clazz;
                }
            }
        }
        // Refreshes the archive list before scanning it.
        setJarPathsIfChange();
        for (String jarPath : allRuleJarPaths) {
            JarFile jar = null;
            try {
                jar = new JarFile(jarPath);
                // For example, "a.b.C" is looked up as "a/b/C.class"; the first archive in the
                // listing order that has the entry supplies the class.
                JarEntry entry = jar.getJarEntry(className.replace(".", "/") + ".class");
                if (entry != null) {
                    InputStream is = jar.getInputStream(entry);
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    int nextValue = is.read();
                    while (-1 != nextValue) {
                        byteStream.write(nextValue);
                        nextValue = is.read();
                    }

                    byte[] classByte = byteStream.toByteArray();
                    // A null ProtectionDomain makes defineClass use the default domain.
                    clazz = defineClass(className, classByte, 0, classByte.length, null);
                    break;
                }
            } catch (IOException e) {
                // An unreadable archive is logged and the scan continues with the next one.
                log.error("类加载IO异常, className: " + className, e);
            } finally {
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (clazz == null) {
            throw new ClassNotFoundException(className);
        }
        return clazz;
    }

    private void setJarPathsIfChange() {
        boolean change = false;
        for (int i = 0; i < paths.length; i++) {
            File dir = new File(paths[i]);
            long curModify = dir.lastModified();
            if (dir.lastModified() != lastModifiedTimes[i]) {
                change = true;
                lastModifiedTimes[i] = curModify;
            }
        }
        // Runs only when no modification time changed and some configured directory is a rule-base
        // one. Because lastRuleJarPaths starts empty, the first such check with archives present
        // counts as a change.
        if (!change && isRuleBase()) {
            Set<String> currentRuleJarPaths = new HashSet<>();
            for (String path : paths) {
                File dir = new File(path);
                File[] jars = dir.listFiles(jarFileFilter);
                if (jars != null) {
                    for (File ruleJar : jars){
                        currentRuleJarPaths.add(ruleJar.getAbsolutePath());
                    }
                }
            }
            if (!currentRuleJarPaths.equals(lastRuleJarPaths)) {
                change = true;
                lastRuleJarPaths = currentRuleJarPaths;
            }
        }
        if (change) {
            // Rebuilds the list from scratch, in directory order and then in listing order within
            // each directory.
            allRuleJarPaths.clear();
            for (int i = 0; i < paths.length; i++) {
                File dir = new File(paths[i]);
                File[] jars = dir.listFiles(jarFileFilter);
                if (jars != null) {
                    for (File ruleJar : jars)
                        allRuleJarPaths.add(ruleJar.getAbsolutePath());
                }
            }
        }
    }

    private boolean isRuleBase() {
        for (String path : paths) {
            File dir = new File(path);
            // Only the last path element is tested, so "/x/rule-base-1" matches and "/rule-base/x"
            // does not.
            if (dir.getName().startsWith("rule-base")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected synchronized URL findResource(String resourceName) {
        for (String jarPath : allRuleJarPaths){
            try {
                // Builds a jar:file:...!/name URL and opens it to test whether the entry exists.
                // Any failure moves on to the next archive, and the first hit is returned.
                URL result = new URL(String.format("jar:%s!/%s", new File(jarPath).toURI().toURL().toString(), resourceName));
                IOUtils.closeQuietly(result.openStream());
                return result;
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    protected synchronized Enumeration<URL> findResources(String resourceName) throws IOException {
        List<URL> resouces = new ArrayList<>();
        for (String jarPath : allRuleJarPaths){
            try {
                // Same existence test, but every archive holding the resource contributes a URL,
                // in list order.
                URL result = new URL(String.format("jar:%s!/%s", new File(jarPath).toURI().toURL().toString(), resourceName));
                IOUtils.closeQuietly(result.openStream());
                resouces.add(result);
            } catch (Exception e) {

            }
        }
        return Collections.enumeration(resouces);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
