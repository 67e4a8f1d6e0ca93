package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.io.FileUtils;

/**
 * After a jar is uploaded into a lib directory: the other versions of the same artifact there go
 * (moved to the backup directory where one is set).
 */
public class JarVersionCleaner {

    private static final Pattern VERSIONED = Pattern.compile("(.+?)-(\\d[\\w.\\-]*)\\.jar");

    private final CleanerConfig config;

    public JarVersionCleaner(CleanerConfig config) {
        this.config = config;
    }

    @Data
    public static class CleanerConfig {
        private String backupDir;

        public static CleanerConfig defaultConfig() {
            return new CleanerConfig();
        }

        public CleanerConfig enableBackup(String backupDir) {
            this.backupDir = backupDir;
            return this;
        }
    }

    @Data
    public static class CleanResult {
        private String kept;
        private List<String> removed = new ArrayList<>();
    }

    private static String artifact(String jarName) {
        Matcher m = VERSIONED.matcher(jarName);
        return m.matches() ? m.group(1) : null;
    }

    public CleanResult cleanLowerVersionJars(String libDir, String uploadedJar) throws IOException {
        CleanResult result = new CleanResult();
        result.setKept(uploadedJar);
        String artifact = artifact(uploadedJar);
        File[] jars = new File(libDir).listFiles((dir, name) -> name.endsWith(".jar"));
        if (artifact == null || jars == null) {
            return result;
        }
        for (File jar : jars) {
            if (!jar.getName().equals(uploadedJar) && artifact.equals(artifact(jar.getName()))) {
                if (config.getBackupDir() != null) {
                    FileUtils.moveFileToDirectory(jar, new File(config.getBackupDir()), true);
                } else {
                    FileUtils.forceDelete(jar);
                }
                result.getRemoved().add(jar.getName());
            }
        }
        return result;
    }
}
