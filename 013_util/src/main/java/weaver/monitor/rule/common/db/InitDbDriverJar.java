package weaver.monitor.rule.common.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import weaver.monitor.log.Logger;

/**
 * Registers the JDBC drivers shipped in the rule-base cluster (its directory and lib/) with
 * DriverManager. DriverManager finds drivers only on the class path it started with, so drivers of
 * the cluster's own loader are registered here when RuleRecorder loads rule-base.
 */
public class InitDbDriverJar {
    private static final Logger logger = Logger.getLogger(InitDbDriverJar.class);
    private static final String DRIVER_SERVICE = "META-INF/services/java.sql.Driver";

    private static class InitDbDriverJarHolder {
        private static final InitDbDriverJar INSTANCE = new InitDbDriverJar();
    }

    public static InitDbDriverJar getInstance() {
        return InitDbDriverJarHolder.INSTANCE;
    }

    private final Set<String> registered = Collections.synchronizedSet(new HashSet<>());

    /**
     * Loads every driver class a jar of rulePath or rulePath/lib names in its java.sql.Driver
     * service file. A driver class already registered is skipped; a failing one is logged.
     */
    public void init(String rulePath) {
        for (File dir : new File[]{new File(rulePath), new File(rulePath, "lib")}) {
            File[] jars = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
            if (jars == null) {
                continue;
            }
            for (File jar : jars) {
                for (String className : driverClassNames(jar)) {
                    if (registered.contains(className)) {
                        continue;
                    }
                    try {
                        Class<?> driverClass = Class.forName(className, true, getClass().getClassLoader());
                        DriverManager.registerDriver((Driver) driverClass.getDeclaredConstructor().newInstance());
                        registered.add(className);
                        logger.info("db driver registered: {} from {}", className, jar.getName());
                    } catch (Throwable t) {
                        logger.error("db driver register fail: " + className + " from " + jar.getName(), t);
                    }
                }
            }
        }
    }

    private Set<String> driverClassNames(File jarFile) {
        Set<String> names = new HashSet<>();
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry entry = jar.getJarEntry(DRIVER_SERVICE);
            if (entry == null) {
                return names;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
                    String name = line.replaceAll("#.*", "").trim();
                    if (!name.isEmpty()) {
                        names.add(name);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("read jar fail: " + jarFile.getAbsolutePath(), e);
        }
        return names;
    }
}
