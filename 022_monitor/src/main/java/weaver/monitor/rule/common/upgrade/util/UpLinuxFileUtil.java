package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File work of the upgrade centre as on the Linux machines (rsync).
 */
public class UpLinuxFileUtil {

    /**
     * Copies what sourceDir holds into targetDir with rsync; excludeStr holds rsync's --exclude
     * options (space-separated, a leading / relative to sourceDir). On Windows, or where rsync
     * fails, it throws and the caller copies with Java.
     */
    public static void copyDirectoryUnderFilesToDirectory(String sourceDir, String targetDir, String excludeStr) throws Exception {
        if (File.separatorChar != '/') {
            throw new Exception("Windows不支持rsync复制");
        }
        new File(targetDir).mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("rsync", "-a"));
        if (StringUtils.isNotBlank(excludeStr)) {
            cmd.addAll(Arrays.asList(excludeStr.trim().split("\\s+")));
        }
        cmd.add(UpFileUtil.formatLinuxPath(sourceDir + "/"));
        cmd.add(UpFileUtil.formatLinuxPath(targetDir + "/"));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new Exception("rsync复制失败(" + process.exitValue() + ")：" + output);
        }
    }
}
