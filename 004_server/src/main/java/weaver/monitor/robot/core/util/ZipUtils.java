package weaver.monitor.robot.core.util;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

    /**
     * Extracts the whole archive into outputDir.
     */
    public static void unpack(File zip, File outputDir) {
        ZipUtil.unpack(zip, outputDir);
    }
}
