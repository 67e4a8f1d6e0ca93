/*
 * Periodically truncates three fixed log files in the package logs folder to zero length, leaving
 * the files in place. process checks a property switch, then takes an atomic flag so overlapping
 * runs skip instead of clearing together, and empties each file through clearOneLog.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

/**
 * 定时清空 package 日志目录下的 robot、dbPing、serverProcess 日志
 */
public class ScanPackageLogClear extends CronScheduleRuleTemplate {

    /**
     * The logs are resolved as direct children of this folder; a missing folder ends the run
     * early.
     */
    private static final String LOG_DIR = InstallConstant.PACKAGE_PATH + "logs" + File.separator;
    private static final String[] CLEAR_LOG_FILES = {"robot.log", "dbPing.log", "serverProcess.log"};
    /**
     * Reset in finally, so even a failed run frees the next one.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public void process() {
        // Defaults to true, so clearing stays on unless the property holds something other than
        // true, compared ignoring case.
        String logSwitch = getProperty("packageLogClear.enable", "true");
        if (!"true".equalsIgnoreCase(logSwitch)) {
            return;
        }
        if (!running.compareAndSet(false, true)) {
            logger.info("package日志定时清空：上一轮未结束，跳过本轮");
            return;
        }
        try {
            File dir = new File(LOG_DIR);
            if (!dir.isDirectory()) {
                return;
            }
            for (String fileName : CLEAR_LOG_FILES) {
                clearOneLog(dir, fileName);
            }
        } catch (Throwable t) {
            logger.error("package日志定时清空异常", t);
        } finally {
            running.set(false);
        }
    }

    private void clearOneLog(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        long beforeSize = file.length();
        // Empty files are skipped so that only real truncations are logged with their prior size.
        if (beforeSize <= 0) {
            return;
        }
        try {
            try (FileWriter writer = new FileWriter(file.getPath())) {
                writer.write("");
            }
            logger.info("package日志定时清空完成：{}，清理前大小={}字节", new Object[]{fileName, beforeSize});
        } catch (IOException e) {
            logger.error("package日志定时清空失败：{}", new Object[]{fileName, e});
        }
    }
}
