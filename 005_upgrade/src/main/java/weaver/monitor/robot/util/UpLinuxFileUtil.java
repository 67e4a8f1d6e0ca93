package weaver.monitor.robot.util;

import cn.hutool.system.SystemUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Linux下用rsync复制目录
 */
public class UpLinuxFileUtil {

    /**
     * 把sourceDir下的内容复制到targetDir下，excludeStr为rsync的--exclude参数（空格分隔，以/开头的相对sourceDir）。
     * Windows上或rsync失败时抛异常，由调用方改用Java复制。
     */
    public static void copyDirectoryUnderFilesToDirectory(String sourceDir, String targetDir, String excludeStr) throws Exception {
        if (SystemUtil.getOsInfo().isWindows()) {
            throw new Exception("Windows不支持rsync复制");
        }
        new File(targetDir).mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("rsync", "-a"));
        if (!Util.isBlank(excludeStr)) {
            cmd.addAll(Arrays.asList(excludeStr.trim().split("\\s+")));
        }
        cmd.add(UpFileUtil.formatLinuxPath(sourceDir + "/"));
        cmd.add(UpFileUtil.formatLinuxPath(targetDir + "/"));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("rsync复制失败(" + exitCode + ")：" + output);
        }
    }
}
