package weaver.monitor.rule.secondev.manager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;

/**
 * The secondary-development warn way jars in the monitor's secondev/warnWay directory. Each jar's
 * manifest names the way's class (Main-Class), its name (Warn-Way-Name, else the jar's name), the
 * warn options to add it to (Warn-Options, comma-separated names) or all default options
 * (Warn-All-Options: true).
 */
public class SecondDevManager {

    private static final Logger logger = Logger.getLogger(SecondDevManager.class);

    private SecondDevManager() {
    }

    public static File getWarnWayDir() {
        return new File(RuntimeUtil.getWebAppRootPath(), "secondev" + File.separator + "warnWay");
    }

    /**
     * One result per readable jar with a main class; a jar that can't be read is logged and left out.
     */
    public static List<SecondevJarParseResult> getAllWarnWay() {
        List<SecondevJarParseResult> rs = new ArrayList<>();
        File[] jars = getWarnWayDir().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return rs;
        }
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                Attributes attributes = jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes();
                String mainClass = attributes == null ? null : attributes.getValue(Attributes.Name.MAIN_CLASS);
                if (StringUtils.isBlank(mainClass)) {
                    continue;
                }
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, SecondDevManager.class.getClassLoader());
                Class<?> clazz;
                try {
                    clazz = loader.loadClass(mainClass.trim());
                } catch (Throwable t) {
                    loader.close();
                    throw t;
                }
                String options = attributes.getValue("Warn-Options");
                rs.add(new SecondevJarParseResult(jar.getPath(), clazz,
                        StringUtils.defaultIfBlank(attributes.getValue("Warn-Way-Name"), StringUtils.removeEnd(jar.getName(), ".jar")),
                        StringUtils.isBlank(options) ? null : Arrays.stream(options.split(",")).map(String::trim).collect(Collectors.toList()),
                        "true".equalsIgnoreCase(attributes.getValue("Warn-All-Options"))));
            } catch (Exception e) {
                logger.error("二开告警方式jar解析失败：" + jar, e);
            }
        }
        return rs;
    }
}
