package weaver.monitor.rule.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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
    public static String queryV(String path, String name) {
        String text = run("reg", "query", path, "/v", name);
        if (text == null) {
            return "";
        }
        // the value's line: "    <name>    REG_<type>    <data>"
        for (String line : text.split("\\r?\\n")) {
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
    public static List<String> queryVLine(String path, String name) {
        String data = queryV(path, name);
        List<String> lines = new ArrayList<>();
        for (String line : Arrays.asList(data.split("\\\\0"))) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Sets the multi-string value (REG_MULTI_SZ) name under the key path to the lines; the output
     * of reg add.
     */
    public static String modifyMultiValue(String path, String name, List<String> lines) {
        String text = run("reg", "add", path, "/v", name, "/t", "REG_MULTI_SZ", "/d", String.join("\\0", lines), "/f");
        return text == null ? "" : text.trim();
    }

    /**
     * The output of the command, null when it does not exit with 0; unchecked exceptions when it
     * cannot run (no reg off Windows).
     */
    private static String run(String... cmd) {
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            byte[] output;
            try (InputStream in = process.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                output = out.toByteArray();
            }
            return process.waitFor() == 0 ? new String(output, Charset.defaultCharset()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
