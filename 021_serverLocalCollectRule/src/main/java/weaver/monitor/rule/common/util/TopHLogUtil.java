package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.warning.serverLocalCollectRule.UtilShell;

/**
 * The top -H log of the master: each sample of its threads goes into
 * data/toph/&lt;ip&gt;/&lt;yyyyMMdd&gt;/toph_&lt;HHmmss&gt;.log under the web root, where the log collection
 * packs the topH files of an ip and day from.
 */
public class TopHLogUtil {

    /** the setting (monitor.properties) of the most thread lines a sample keeps */
    public static final String TOPH_MAX_LINES_KEY = "monitor.log.toph.maxLines";

    public static final int DEFAULT_MAX_TASK_LINES = 100;

    /**
     * The setting monitor.log.toph.maxLines; the default when it is unset, not a number or not
     * positive.
     */
    public static int getMaxTaskLines() {
        String value = StringUtils.trimToEmpty(MonitorConfig.getProperty(TOPH_MAX_LINES_KEY));
        return value.matches("\\d{1,9}") && Integer.parseInt(value) > 0 ? Integer.parseInt(value) : DEFAULT_MAX_TASK_LINES;
    }

    /**
     * Runs top -b -H -n 1 and saves its summary with the first getMaxTaskLines() thread lines
     * (those starting with a pid) in the ip's file of now. Nothing is saved when top prints
     * nothing.
     */
    public static void collectAndSave(String ip) throws IOException {
        String out = UtilShell.getInstance().doLinuxShell(Arrays.asList("top", "-b", "-H", "-n", "1"), null, "\n", 60000L, "topH");
        if (StringUtils.isBlank(out)) {
            return;
        }
        int maxTaskLines = getMaxTaskLines();
        AtomicInteger taskLines = new AtomicInteger();
        String kept = Arrays.stream(out.split("\n"))
                .filter(line -> !line.trim().matches("\\d.*") || taskLines.incrementAndGet() <= maxTaskLines)
                .collect(Collectors.joining("\n", "", "\n"));
        Date now = new Date();
        File file = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "toph" + File.separator + ip
                + File.separator + new SimpleDateFormat("yyyyMMdd").format(now), "toph_" + new SimpleDateFormat("HHmmss").format(now) + ".log");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), kept.getBytes(StandardCharsets.UTF_8));
    }
}
