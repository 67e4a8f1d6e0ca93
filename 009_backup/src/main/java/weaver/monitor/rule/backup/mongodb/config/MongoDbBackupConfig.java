package weaver.monitor.rule.backup.mongodb.config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

/**
 * The MongoDB backup settings of one server, from config/mongodbBackup.properties: backupDirectory
 * (blank: {installPath}/backup), maxBackupCount and minDiskSpaceGB; and its smart frequency: the
 * bigger the last dump, the longer until the next one (under 1GB daily, under 10GB every 3 days,
 * else weekly), due from the start of that day; updateBackupInfo records the last backup in the
 * same file.
 */
public class MongoDbBackupConfig {
    public static final String CONFIG_FILE = ConfigPath.CONFIG_PATH + "mongodbBackup.properties";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final String ip;
    private final Properties settings;
    private final String backupDirectory;

    public MongoDbBackupConfig(String ip, String installPath) {
        this.ip = ip;
        this.settings = PropUtil.getProperties(new File(CONFIG_FILE));
        String base = StringUtils.removeEnd(installPath.replace("\\", "/"), "/") + "/backup";
        this.backupDirectory = StringUtils.defaultIfBlank(settings.getProperty("backupDirectory"), base).trim();
    }

    public String getBackupDirectory() {
        return backupDirectory;
    }

    public int getMaxBackupCount() {
        return NumberUtils.toInt(StringUtils.trim(settings.getProperty("maxBackupCount")), 3);
    }

    public double getMinDiskSpaceGB() {
        return NumberUtils.toDouble(StringUtils.trim(settings.getProperty("minDiskSpaceGB")), 5);
    }

    /**
     * True without a recorded backup, else once the last backup's interval has passed.
     */
    public boolean shouldBackup() {
        return getNextBackupTimeMillis() <= System.currentTimeMillis();
    }

    public String getNextBackupTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(getNextBackupTimeMillis()));
    }

    /**
     * mongodb_backup_&lt;ip&gt;_yyyyMMdd_HHmmss, the name of the dump's directory.
     */
    public String generateBackupFileName() {
        return "mongodb_backup_" + ip.replaceAll("[^A-Za-z0-9.-]", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Records now as the last backup, with its size.
     */
    public void updateBackupInfo(double backupSizeGB) {
        settings.setProperty("last.time." + ip, String.valueOf(System.currentTimeMillis()));
        settings.setProperty("last.sizeGB." + ip, String.valueOf(backupSizeGB));
        PropUtil.putSafeObjectProperties(CONFIG_FILE, settings);
    }

    public String getBackupFrequencyDescription(double backupSizeGB) {
        return String.format("备份大小%.2fGB，备份频率：每%d天", backupSizeGB, intervalDays(backupSizeGB));
    }

    private long getNextBackupTimeMillis() {
        long last = NumberUtils.toLong(settings.getProperty("last.time." + ip), 0);
        // from the start of the due day, so a daily run at the same hour is never a few seconds early
        return last == 0 ? last : DateUtils.truncate(new Date(last + intervalDays(NumberUtils.toDouble(settings.getProperty("last.sizeGB." + ip), 0)) * DAY),
                Calendar.DAY_OF_MONTH).getTime();
    }

    private static int intervalDays(double backupSizeGB) {
        return backupSizeGB < 1 ? 1 : backupSizeGB < 10 ? 3 : 7;
    }
}
