package weaver.monitor.robot.server.action.jstack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads thread dumps that jstack appended one after another to the files of a directory. Each
 * dump starts with its time line, as jstack prints it: "2024-05-01 10:00:00".
 */
public class JStackBatchParser {

    private static final Pattern TIME_LINE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The last dump taken at or before endTime in the files under path (a directory or one
     * file); empty when there is none.
     */
    public static String getOneStackContent(String path, LocalDateTime endTime) throws IOException {
        File root = new File(path);
        File[] files = root.isDirectory() ? root.listFiles(File::isFile) : new File[]{root};
        if (files == null) {
            return "";
        }
        LocalDateTime bestTime = null;
        String best = "";
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            LocalDateTime dumpTime = null;
            StringBuilder dump = null;
            for (String line : lines) {
                if (TIME_LINE.matcher(line.trim()).matches()) {
                    if (dump != null && isBetter(dumpTime, bestTime, endTime)) {
                        bestTime = dumpTime;
                        best = dump.toString();
                    }
                    dumpTime = LocalDateTime.parse(line.trim(), TIME_FORMAT);
                    dump = new StringBuilder();
                }
                if (dump != null) {
                    dump.append(line).append("\n");
                }
            }
            if (dump != null && isBetter(dumpTime, bestTime, endTime)) {
                bestTime = dumpTime;
                best = dump.toString();
            }
        }
        // The files are read as ISO-8859-1 so any byte survives; the text goes back out as UTF-8.
        return new String(best.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static boolean isBetter(LocalDateTime time, LocalDateTime bestTime, LocalDateTime endTime) {
        return !time.isAfter(endTime) && (bestTime == null || time.isAfter(bestTime));
    }
}
