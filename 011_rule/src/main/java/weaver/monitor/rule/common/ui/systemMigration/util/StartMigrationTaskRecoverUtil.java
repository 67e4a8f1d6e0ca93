package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StartMigrationTaskRecoverUtil {
    public static String MIGRTAION_STEP = "0";
    public static String MIGRTAION_TYPE = "0";

    /**
     * Returns at most the last five non-blank lines that split into a message and a type. Lines
     * without exactly one "//type:" are dropped, and an unreadable file gives an empty list.
     */
    public static List<LogEntry> parseLastFiveLogs(String filePath) {
        List<LogEntry> result = new ArrayList<>();
        try (Stream<String> fileLines = Files.lines(Paths.get(filePath))) {
            // 1. 过滤非空行并取最后5条
            List<String> allLines = fileLines
                    .filter(line -> line != null && !line.trim().isEmpty()) // 过滤空行/null行
                    .collect(Collectors.toList());
            
            // With 12 non-blank lines, start is 7, so lines 7 to 11 are kept. With fewer than 5
            // lines, start is 0.
            int start = Math.max(0, allLines.size() - 5);
            List<String> lastLines = allLines.subList(start, allLines.size());

            // 2. 解析每行
            for (String line : lastLines) {
                // The match is non-greedy, so only the first "[...]" group before "message:" is
                // removed.
                String content = line.replaceFirst("^### \\[.*?\\] message:", "");
                String[] parts = content.split("//type:");
                if (parts.length == 2) {
                    result.add(new LogEntry(parts[0].trim(), parts[1].trim()));
                }
            }
        } catch (IOException e) {
            // 忽略异常
        }
        return result;
    }
}
