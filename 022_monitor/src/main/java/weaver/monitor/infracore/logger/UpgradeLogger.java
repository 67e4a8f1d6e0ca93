package weaver.monitor.infracore.logger;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The upgrade log: every line goes to the monitor's log; a line marked for the upgrade record
 * (toUpgradeLog) is also appended, with its time, to the day's file under the upgrade centre's
 * sysupgradelog directory, which the upgrade report and the file-change download read.
 */
public class UpgradeLogger {
    private static final Logger logger = LogManager.getLogger(UpgradeLogger.class);

    public void info(String msg) {
        info(msg, false);
    }

    public void info(String msg, boolean toUpgradeLog) {
        logger.info(msg);
        if (toUpgradeLog) {
            append("upgrade", msg);
        }
    }

    /**
     * A line of one of the upgrade tools' own logs (e.g. onlineUpgDownload): to the monitor's log and
     * the day's file of that name under sysupgradelog.
     */
    public void writeLog(String logName, String msg) {
        logger.info(msg);
        append(logName, msg);
    }

    /**
     * A line of the upgrade record, as info(msg, true).
     */
    public void write2File(String msg) {
        info(msg, true);
    }

    private void append(String logName, String msg) {
        File log = new File(GCONSTUClient.sysupgradeLogRootPath, logName + "_" + DateUtil.today() + ".log");
        try {
            log.getParentFile().mkdirs();
            Files.writeString(log.toPath(), DateUtil.now() + " " + msg + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            logger.error("升级日志写入失败: " + log, e);
        }
    }
}
