package weaver.monitor.rule.common.backup;

import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * The settings and the database export of the monitor's own backup (rule EmonitorBackupRule), read
 * from config/backup.properties. The database goes to backupPath/mybak/yyyy-MM-dd: a mysqldump
 * when the monitor's MySQL brings one, else a CSV file per table of backup.db.tables.
 */
public class EmonitorBackupCommon {
    private static final Logger logger = Logger.getLogger(LoggerType.BACKUP_MONITOR_LOGGER);

    public static final String backupConfig = RuntimeUtil.getMonitorAppConf() + File.separator + "backup.properties";
    public static Properties backupProp = new Properties();

    public static boolean backupEnable;
    public static boolean backupDbEnable;
    public static boolean backupFileEnable;
    public static boolean backupOtherMachineEnable;
    /** the machine the backups are copied to; "auto" for the one with the most free disk */
    public static String backupOtherMachineIp;
    /** the minute of the day a backup runs, HH:mm */
    public static String backupTime;
    /** the least time between two backups, e.g. 1d */
    public static String backupCycle;
    /** yyyy-MM-dd HH:mm:ss of the last backup whose database part succeeded */
    public static String backupLastTime;
    public static String backupPath;
    public static int backupDbNum;
    public static int backupFileNum;
    public static String backupDbTables;
    /** files and directories the file backup zips, and those it leaves out */
    public static List<String> fileList = new ArrayList<>();
    public static List<String> attachList = new ArrayList<>();
    public static List<String> filterList = new ArrayList<>();
    /** yyyy-MM-dd HH:mm:ss of the running backup; names its files */
    public static String nowTime;

    /**
     * Adds the settings that backup.properties lacks, with their defaults.
     */
    public static void initUpdateProp() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("backup.enable", "true");
        defaults.put("backup.db.enable", "true");
        defaults.put("backup.file.enable", "true");
        defaults.put("backup.otherMachine.enable", "false");
        defaults.put("backup.otherMachine.ip", "auto");
        defaults.put("backup.time", "02:00");
        defaults.put("backup.cycle", "1d");
        defaults.put("backup.path", new File(RuntimeUtil.getMonitorPath(), "e-monitor-backup").getAbsolutePath());
        defaults.put("backup.db.num", "7");
        defaults.put("backup.file.num", "3");
        defaults.put("backup.db.tables", "machine_info,monitoragent,server_info,server_machine,server_install_task,monitor_key_value,monitor_system_settings,monitor_user");
        defaults.put("backup.file.list", RuntimeUtil.getMonitorAppConf());
        defaults.put("backup.attach.list", "");
        defaults.put("backup.filter.list", "");
        Properties current = PropUtil.getProperties(new File(backupConfig));
        Map<Object, Object> missing = new HashMap<>();
        defaults.forEach((key, value) -> {
            if (!current.containsKey(key)) {
                missing.put(key, value);
            }
        });
        if (!missing.isEmpty()) {
            PropUtil.putSafeObjectProperties(backupConfig, missing);
        }
    }

    /**
     * Reads backup.properties again into the settings.
     */
    public static void getBackupProp() {
        backupProp = PropUtil.getProperties(new File(backupConfig));
        backupEnable = Boolean.parseBoolean(backupProp.getProperty("backup.enable", "true"));
        backupDbEnable = Boolean.parseBoolean(backupProp.getProperty("backup.db.enable", "true"));
        backupFileEnable = Boolean.parseBoolean(backupProp.getProperty("backup.file.enable", "true"));
        backupOtherMachineEnable = Boolean.parseBoolean(backupProp.getProperty("backup.otherMachine.enable", "false"));
        backupOtherMachineIp = backupProp.getProperty("backup.otherMachine.ip", "auto");
        backupTime = backupProp.getProperty("backup.time", "02:00");
        backupCycle = backupProp.getProperty("backup.cycle", "1d");
        backupLastTime = backupProp.getProperty("backup.last.time");
        backupPath = backupProp.getProperty("backup.path", new File(RuntimeUtil.getMonitorPath(), "e-monitor-backup").getAbsolutePath());
        backupDbNum = Integer.parseInt(backupProp.getProperty("backup.db.num", "7").trim());
        backupFileNum = Integer.parseInt(backupProp.getProperty("backup.file.num", "3").trim());
        backupDbTables = backupProp.getProperty("backup.db.tables", "");
        fileList = split(backupProp.getProperty("backup.file.list", ""));
        attachList = split(backupProp.getProperty("backup.attach.list", ""));
        filterList = split(backupProp.getProperty("backup.filter.list", ""));
    }

    /**
     * Dumps the monitor's MySQL database with the mysqldump of its own MySQL (mysql/base/bin) into
     * dbBakPath/&lt;database&gt;.sql. Throws when the dump fails.
     */
    public static void machineMysqlDump(String dbBakPath) {
        Environment env = SpringContextUtil.getBean(Environment.class);
        URI uri = URI.create(env.getProperty("spring.datasource.url").substring("jdbc:".length()));
        String database = StringUtils.substringBefore(uri.getPath().substring(1), "?");
        new File(dbBakPath).mkdirs();
        Map<String, String> pwd = Collections.singletonMap("MYSQL_PWD", env.getProperty("spring.datasource.password", ""));
        String mysqldump = new File(RuntimeUtil.getMonitorPath(), "mysql/base/bin/mysqldump").getAbsolutePath();
        CommandUtil.execDirectCommand(new File(dbBakPath), pwd, mysqldump, "-h", uri.getHost(), "-P", String.valueOf(uri.getPort() < 0 ? 3306 : uri.getPort()),
                "-u", env.getProperty("spring.datasource.username"), "--single-transaction",
                "--result-file=" + new File(dbBakPath, database + ".sql").getAbsolutePath(), database);
        logger.info("[运维平台备份]mysqldump完成: {}", dbBakPath);
    }

    /**
     * Writes each table to dbBakPath/&lt;table&gt;.csv: a header of its columns, then its rows.
     */
    public static void exportDataToCsv(String dbBakPath, List<String> tables, JdbcTemplate jdbcTemplate) {
        new File(dbBakPath).mkdirs();
        for (String table : tables) {
            if (StringUtils.isBlank(table)) {
                continue;
            }
            File csv = new File(dbBakPath, table.trim() + ".csv");
            CsvWriter writer = CsvUtil.getWriter(csv, StandardCharsets.UTF_8);
            try {
                jdbcTemplate.query("select * from " + table.trim(), rs -> {
                    ResultSetMetaData meta = rs.getMetaData();
                    String[] header = new String[meta.getColumnCount()];
                    for (int i = 0; i < header.length; i++) {
                        header[i] = meta.getColumnLabel(i + 1);
                    }
                    writer.write(header);
                    while (rs.next()) {
                        String[] row = new String[header.length];
                        for (int i = 0; i < row.length; i++) {
                            Object value = rs.getObject(i + 1);
                            row[i] = value == null ? null : value.toString();
                        }
                        writer.write(row);
                    }
                    return null;
                });
            } finally {
                writer.close();
            }
        }
        logger.info("[运维平台备份]csv导出完成: {}, {}", dbBakPath, tables);
    }

    /**
     * The database backup taken after an upgrade, whatever the backup switches and time: into
     * backupPath/mybak/yyyy-MM-dd as the scheduled one. False when it failed.
     */
    public static boolean backupDataAfterUpgrade() {
        try {
            getBackupProp();
            nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String dbBakPath = new File(backupPath, "mybak/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).getAbsolutePath();
            if (JdbcTemplateUtil.DataBaseName.isMysql() && new File(RuntimeUtil.getMonitorPath(), "mysql/base/bin/mysqldump").exists()) {
                machineMysqlDump(dbBakPath);
            } else {
                exportDataToCsv(dbBakPath, Arrays.asList(backupDbTables.split(",")), SpringContextUtil.getBean(JdbcTemplate.class));
            }
            return true;
        } catch (Exception e) {
            logger.error("[运维平台备份]升级后数据备份失败", e);
            return false;
        }
    }

    private static List<String> split(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
