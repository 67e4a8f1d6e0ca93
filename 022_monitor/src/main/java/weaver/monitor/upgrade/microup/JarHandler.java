package weaver.monitor.upgrade.microup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;

/**
 * The jars of a service's install, and jar names by their parts (name and version).
 */
public class JarHandler {

    /**
     * The jars under the service's install directory (by id): their names, or with onlyName
     * false their paths; empty for an unknown service.
     */
    public static List<String> getOneServerJars(String serverId, boolean onlyName) {
        List<String> jars = new ArrayList<>();
        List<UpServerInfo> servers = new UpServerInfoManager().getServerInfosByID(serverId);
        if (servers.isEmpty() || servers.get(0).getInstallPath() == null || !new File(servers.get(0).getInstallPath()).isDirectory()) {
            return jars;
        }
        Collection<File> files = FileUtils.listFiles(new File(servers.get(0).getInstallPath()), new String[]{"jar"}, true);
        for (File file : files) {
            jars.add(onlyName ? file.getName() : file.getAbsolutePath());
        }
        return jars;
    }

    /**
     * The given jars by jar (name without version), each with its versions found.
     */
    public static Map<String, List<JarVersionInfo>> checkJarWhitLocal(List<String> jarNames) {
        Map<String, List<JarVersionInfo>> byJar = new LinkedHashMap<>();
        for (String jarName : jarNames) {
            JarVersionInfo info = JarVersionInfo.of(new File(jarName).getName());
            byJar.computeIfAbsent(info.getJar(), k -> new ArrayList<>()).add(info);
        }
        return byJar;
    }

    /**
     * The jars that stand in more than one version among the given ones.
     */
    public static Map<String, List<JarVersionInfo>> geDuplicateJars(List<String> jarNames) {
        Map<String, List<JarVersionInfo>> duplicates = checkJarWhitLocal(jarNames);
        duplicates.values().removeIf(infos -> infos.size() < 2);
        return duplicates;
    }
}
