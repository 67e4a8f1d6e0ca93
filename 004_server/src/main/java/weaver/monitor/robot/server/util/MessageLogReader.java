package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lines of the system log /var/log/messages within a time range.
 */
public class MessageLogReader {

    private static final String MESSAGES_LOG = "/var/log/messages";
    /**
     * Classic syslog stamp without a year, "May  1 10:00:00", or ISO stamp "2024-05-01T10:00:00".
     */
    private static final Pattern SYSLOG_TIME = Pattern.compile("^([A-Z][a-z]{2}\\s+\\d{1,2} \\d{2}:\\d{2}:\\d{2})");
    private static final Pattern ISO_TIME = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})");
    private static final DateTimeFormatter SYSLOG_FORMAT = DateTimeFormatter.ofPattern("yyyy MMM d HH:mm:ss", Locale.ENGLISH);

    /**
     * Lines stamped between start and end (inclusive); lines without a stamp follow the line
     * before them.
     */
    public static String read(Date start, Date end) throws IOException {
        File log = new File(MESSAGES_LOG);
        if (!log.exists()) {
            return "";
        }
        LocalDateTime from = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
        LocalDateTime to = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        boolean inRange = false;
        for (String line : lines) {
            LocalDateTime time = parseTime(line, from.getYear());
            if (time != null && time.isBefore(from) && to.getYear() > from.getYear()) {
                time = parseTime(line, to.getYear());
            }
            if (time != null) {
                inRange = !time.isBefore(from) && !time.isAfter(to);
            }
            if (inRange) {
                sb.append(line).append("\n");
            }
        }
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static LocalDateTime parseTime(String line, int year) {
        Matcher iso = ISO_TIME.matcher(line);
        if (iso.find()) {
            return LocalDateTime.parse(iso.group(1));
        }
        Matcher syslog = SYSLOG_TIME.matcher(line);
        if (syslog.find()) {
            return LocalDateTime.parse(year + " " + syslog.group(1).replaceAll("\\s+", " "), SYSLOG_FORMAT);
        }
        return null;
    }
}
