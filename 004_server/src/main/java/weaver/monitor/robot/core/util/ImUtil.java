package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * weaver-im files copied from Windows carry CRLF line ends that its shell scripts cannot run
 * with; covertFile turns them into LF.
 */
public class ImUtil {

    private static final Logger logger = LogManager.getLogger(ImUtil.class.getName());

    /**
     * Converts one file, or every .sh file under a directory.
     */
    public static void covertFile(String source) throws IOException {
        File file = new File(source);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory() || child.getName().endsWith(".sh")) {
                    covertFile(child.getAbsolutePath());
                }
            }
            return;
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (content.indexOf('\r') < 0) {
            return;
        }
        Files.write(file.toPath(), content.replace("\r\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
        logger.info("covert file {} to LF", file.getAbsolutePath());
    }
}
