package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File work of the upgrade centre as on the Linux machines.
 */
public class UpLinuxFileUtil {

    /**
     * Copies what the source directory holds into the target directory (made where missing),
     * over older files; a name in the comma-separated exclude list is left out at any depth.
     */
    public static void copyDirectoryUnderFilesToDirectory(String source, String target, String exclude) throws IOException {
        java.util.Set<String> excluded = new java.util.HashSet<>(java.util.Arrays.asList(StringUtils.split(StringUtils.defaultString(exclude), ',')));
        File targetDir = new File(target);
        targetDir.mkdirs();
        FileUtils.copyDirectory(new File(source), targetDir, file -> !excluded.contains(file.getName()));
    }
}
