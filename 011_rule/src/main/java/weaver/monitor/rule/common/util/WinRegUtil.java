package weaver.monitor.rule.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads values of the Windows registry with reg query, e.g. the Java options Procrun keeps for a
 * Tomcat service.
 */
public class WinRegUtil {

    /**
     * The data of value name under the key path ("" when the key has no such value).
     */
    public static String queryV(String path, String name) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("reg", "query", path, "/v", name).redirectErrorStream(true).start();
        byte[] output;
        try (InputStream in = process.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            output = out.toByteArray();
        }
        if (process.waitFor() != 0) {
            return "";
        }
        // the value's line: "    <name>    REG_<type>    <data>"
        for (String line : new String(output, Charset.defaultCharset()).split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s{4}|\\t", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(name) && parts[1].startsWith("REG_")) {
                return parts[2].trim();
            }
        }
        return "";
    }

    /**
     * The lines of a multi-string value (REG_MULTI_SZ, shown by reg query with \0 between them).
     */
    public static List<String> queryVLine(String path, String name) throws IOException, InterruptedException {
        String data = queryV(path, name);
        List<String> lines = new ArrayList<>();
        for (String line : Arrays.asList(data.split("\\\\0"))) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
