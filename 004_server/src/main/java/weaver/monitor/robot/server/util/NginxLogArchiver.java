package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Archives the access and error logs of the nginx servers scanned on this machine. A log is
 * copied to logs/archive/yyyy-MM-dd/ and then emptied in place, so nginx keeps writing to the
 * file it holds open. Settings, in conf/systemSetting.properties (the robot settings that the
 * monitor edits through configAction): nginxLogArchive (1 on, default 1),
 * nginxLogArchiveMaxSizeMB (default 1024) and nginxLogArchiveKeepDays (default 7).
 */
public class NginxLogArchiver {

    private static final Logger logger = LogManager.getLogger(NginxLogArchiver.class.getName());

    private static final String[] LOG_NAMES = {"access.log", "error.log"};
    private static final String ARCHIVE_DIR = "archive";
    private static final String DAY_PATTERN = "\\d{4}-\\d{2}-\\d{2}";

    /**
     * Daily run: archives every log under the day that just ended and drops archive days older
     * than the kept number of days.
     */
    public void archiveByTime() {
        if (!enabled()) {
            return;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        for (File logsDir : getLogDirs()) {
            for (String name : LOG_NAMES) {
                archive(new File(logsDir, name), day, name);
            }
            removeOldArchives(new File(logsDir, ARCHIVE_DIR));
        }
    }

    /**
     * Archives, under today's day, each log that has grown past the size limit.
     */
    public void archiveBySize() {
        if (!enabled()) {
            return;
        }
        long maxBytes = Long.parseLong(setting("nginxLogArchiveMaxSizeMB", "1024")) * 1024 * 1024;
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(now);
        String time = new SimpleDateFormat("HHmmss").format(now);
        for (File logsDir : getLogDirs()) {
            for (String name : LOG_NAMES) {
                File log = new File(logsDir, name);
                if (log.isFile() && log.length() > maxBytes) {
                    archive(log, day, name + "." + time);
                }
            }
        }
    }

    /**
     * Removes from the archive directories every entry that is no day directory, such as the
     * remains of an interrupted copy.
     */
    public void clearDirtyDir() {
        for (File logsDir : getLogDirs()) {
            File[] entries = new File(logsDir, ARCHIVE_DIR).listFiles();
            if (entries == null) {
                continue;
            }
            for (File entry : entries) {
                if (!entry.isDirectory() || !entry.getName().matches(DAY_PATTERN)) {
                    FileUtils.deleteQuietly(entry);
                    logger.info("clear dirty nginx archive entry {}", entry.getAbsolutePath());
                }
            }
        }
    }

    private boolean enabled() {
        return "1".equals(setting("nginxLogArchive", "1"));
    }

    private static String setting(String key, String defaultValue) {
        String value = PropUtil.getProperties(RuntimeUtil.getAppConfPath() + File.separator + "systemSetting.properties", key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private List<File> getLogDirs() {
        List<File> dirs = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
        if (serverInfos == null) {
            return dirs;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String serverName = serverInfo.getServerName();
            if (serverName == null || !serverName.toLowerCase().contains("nginx") || StringUtils.isBlank(serverInfo.getServerDir())) {
                continue;
            }
            File logsDir = new File(serverInfo.getServerDir(), "logs");
            if (logsDir.isDirectory() && !dirs.contains(logsDir)) {
                dirs.add(logsDir);
            }
        }
        return dirs;
    }

    private void archive(File log, String day, String archiveName) {
        if (!log.isFile() || log.length() == 0) {
            return;
        }
        File dayDir = new File(new File(log.getParentFile(), ARCHIVE_DIR), day);
        File target = new File(dayDir, archiveName);
        try {
            Files.createDirectories(dayDir.toPath());
            if (target.exists()) {
                // A second archive on the same day is appended to the first.
                FileUtils.writeByteArrayToFile(target, FileUtils.readFileToByteArray(log), true);
            } else {
                Files.copy(log.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
            try (RandomAccessFile raf = new RandomAccessFile(log, "rw")) {
                raf.setLength(0);
            }
            logger.info("archive nginx log {} to {}", log.getAbsolutePath(), target.getAbsolutePath());
        } catch (IOException e) {
            logger.error("archive nginx log {} error", log.getAbsolutePath(), e);
        }
    }

    private void removeOldArchives(File archiveDir) {
        int keepDays = Integer.parseInt(setting("nginxLogArchiveKeepDays", "7"));
        String oldest = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - keepDays * 24L * 3600 * 1000));
        File[] days = archiveDir.listFiles(f -> f.isDirectory() && f.getName().matches(DAY_PATTERN));
        if (days == null) {
            return;
        }
        for (File dayDir : days) {
            // Day names compare in date order as text.
            if (dayDir.getName().compareTo(oldest) < 0) {
                FileUtils.deleteQuietly(dayDir);
                logger.info("remove old nginx archive {}", dayDir.getAbsolutePath());
            }
        }
    }
}
