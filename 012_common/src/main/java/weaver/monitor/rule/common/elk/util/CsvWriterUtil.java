package weaver.monitor.rule.common.elk.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Keeps the measured values of a service as CSV lines (time,value) in the monitor's
 * data/pnResponseTime/&lt;serverName&gt;_&lt;yyyyMMdd&gt;.csv, one file a day.
 */
public class CsvWriterUtil {

    private static final Logger logger = Logger.getLogger(CsvWriterUtil.class);

    private CsvWriterUtil() {
    }

    public static synchronized void writeData(String serverName, LocalDateTime time, double value) {
        File file = new File(RuntimeUtil.getWebAppRootPath(), "data" + File.separator + "pnResponseTime" + File.separator
                + serverName + "_" + time.format(DateTimeFormatter.BASIC_ISO_DATE) + ".csv");
        try {
            String line = (file.exists() ? "" : "time,value\n") + time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "," + value + "\n";
            FileUtils.writeStringToFile(file, line, StandardCharsets.UTF_8, true);
        } catch (Exception e) {
            logger.error("写入响应时间数据失败：" + file, e);
        }
    }
}
