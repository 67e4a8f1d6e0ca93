/*
 * Reads and writes named monitor settings in a name/value table through a MyBatis-Plus mapper, and
 * carries out a change of the local machine IP. An IP change first stores the setting, then
 * updates and re-caches the local machine record and refreshes the local agent. After that it
 * rewrites the old IP in a fixed list of tables, truncates three tables and patches three config
 * files. The class is a singleton whose mapper and JdbcTemplate come from the Spring context.
 */
package weaver.monitor.manager;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;
import weaver.monitor.rule.common.mapper.MonitorSystemSettingsMapper;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorSettingManager {
    private static final Logger logger = Logger.getLogger(MonitorSettingManager.class);
    /**
     * Both fields are resolved when the singleton is first created, so the Spring context needs to
     * be ready by the first getInstance call.
     */
    private MonitorSystemSettingsMapper mapper = SpringContextUtil.getBean(MonitorSystemSettingsMapper.class);
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private MonitorSettingManager() {
    }

    private static class MonitorSettingManagerHolder {
        private final static MonitorSettingManager MONITORSETTINGMANAGER = new MonitorSettingManager();
    }

    public static MonitorSettingManager getInstance() {
        return MonitorSettingManagerHolder.MONITORSETTINGMANAGER;
    }

    /**
     * Returns null when no row has this name. Unlike the enum overload, query exceptions
     * propagate, including the one selectOne raises when several rows share the name.
     */
    public String getSetting(String setName) {
        MonitorSystemSettings monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>()
                .eq(MonitorSystemSettings::getSetName, setName));

        if (monitorSystemSettings == null) {
            return null;
        }
        return monitorSystemSettings.getSetValue();
    }

    public String getSetting(MonitorSettingsName setName) {
        MonitorSystemSettings monitorSystemSettings = null;
        // Any query exception, including a duplicate-name result, yields null, exactly as if the
        // setting were unset.
        try {
        monitorSystemSettings = mapper.selectOne(new LambdaQueryWrapper<MonitorSystemSettings>()
                .eq(MonitorSystemSettings::getSetName, setName.getSettingName()));
        } catch (Exception e) {
            // 查询失败时按未设置处理
        }
        if (monitorSystemSettings == null) {
            return null;
        }
        return monitorSystemSettings.getSetValue();
    }

    /**
     * The default applies only to null, so a stored empty string is returned as is.
     */
    public String getSetting(MonitorSettingsName setName, String defaultValue) {
        String realValue = getSetting(setName);
        return realValue == null ? defaultValue : realValue;
    }

    /**
     * Order matters: the setting is saved first, and a failed save returns false before anything
     * else changes. If the stored machine IP already equals the formatted value, nothing more is
     * touched. The return value reflects only the settings write.
     */
    public boolean setLocalIp(String setIp, boolean allow127) {
        setIp = IPUtil.formatIpWithUrl(setIp);
        boolean status = setSetting(MonitorSettingsName.IP_BEEN_SET, setIp);
        logger.info("修改本地ip,日志设置表{}", status);
        if (!status) {
            return status;
        }
        MachineInfo localMachineInfo = MachineInfoManager.getInstance().getLocalMachine();
        String oldIp = localMachineInfo.getIp();
        logger.info("修改本地ip,旧ip{}", oldIp);

        if (oldIp.equals(setIp)) {
            logger.info("修改本地ip,旧ip和新ip一致{},{}", oldIp, setIp);
            return status;
        }

        localMachineInfo.setIp(setIp);
        logger.info("修改本地ip,machine_info{},{}", localMachineInfo, MachineInfoManager.getInstance().updateMachine(localMachineInfo));
        // The cache is reset after the update so later reads of the local machine see the new IP.
        MachineInfoManager.getInstance().resetLocalCache();

        MonitorAgentManager.getInstance().setLocalAgent();
        setIpOtherChange(setIp, oldIp);
        return status;
    }

    public void setIpOtherChange(String setIp, String oldIp) {
        String[] tableNames = "CONCURRENT_INFO,CPU_INFO,EVENT_INFO,IO_INFO,JVM_MEM_INFO,JVM_MEM_INFO_JSTATE,LOADAVG_INFO,MEM_INFO,NET_INFO,POOL_INFO,PORT_INFO,THREAD_INFO,USER_EXP_BASE_INFO,USER_EXP_INFO,USER_INFO,WEIXINSETING,accesslog,interceptURLLOG,modify_sql_stats,weaverSqlText,serverinfos,weaverSqlText,around_server".split(",");
        for (String tableName : tableNames) {
            try {
                // Table names come from the fixed list above while both IPs are bound parameters.
                // If the update on the uppercase IP column throws, it is retried with lowercase
                // ip. A table where neither works is logged and skipped, so one failure does not
                // stop the rest.
                int count = jdbcTemplate.update("update " + tableName + " set IP=? where IP=?", setIp + "", oldIp);
                logger.info("表" + tableName + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
            } catch (Exception e) {
                try {
                    int count = jdbcTemplate.update("update " + tableName + " set ip=? where ip=?", setIp + "", oldIp);
                    logger.info("表" + tableName + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
                } catch (Exception e1) {
                    logger.error("表" + tableName + "数据修改错误!" + e.getMessage());
                }
            }
        }
        // These tables are emptied rather than rewritten, and a failure prints the stack trace and
        // moves on to the next one.
        String[] truncateTables = {"truncate table redis_data;", "truncate table redisseting;", "truncate table mysqlseting;"};
        for (String truncateTable : truncateTables) {
            try {
                int count = jdbcTemplate.update(truncateTable);
                logger.info("表" + truncateTable + "数据修改成功!" + count + ">ip>" + oldIp + ">>" + setIp);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }


        File[] files = {new File(RuntimeUtil.getMonitorAppConf(), "/ansible/connection_hosts"),
                new File(RuntimeUtil.getMonitorPath(), "/app/importantConfig/imConfig.txt"),
                new File(RuntimeUtil.getMonitorPath(), "/app/importantConfig/fileConfig.properties")};
        for (File file : files) {
            try {
                if (file.exists()) {
                    List<String> lines = FileUtil.readLines(file, "utf-8");
                    List<String> reasultlinse = new ArrayList<>();
                    for (String line : lines) {
                        // The plain contains check lets the regex run only on lines that hold the
                        // old text.
                        if (line.contains(oldIp)) {
                            reasultlinse.add(line.replaceAll("(?<![0-9.])" + Pattern.quote(oldIp) + "(?![0-9])",
                                    Matcher.quoteReplacement(setIp)));
                        } else {
                            reasultlinse.add(line);
                        }
                    }
                    // Each existing file is rewritten in full as UTF-8 even when no line changed.
                    // An error is logged and the next file is still processed.
                    FileUtil.writeLines(reasultlinse, file, "utf-8");
                }
            } catch (Exception e) {
                logger.error(e);
            }

        }
    }

    /**
     * Upserts by name: it updates every row with this name when at least one exists and inserts
     * otherwise. It returns true when a row was affected. Update exceptions propagate, while
     * insert failures become false.
     */
    public boolean setSetting(MonitorSettingsName key, String value) {
        Long count = mapper.selectCount(new LambdaQueryWrapper<MonitorSystemSettings>()
                .eq(MonitorSystemSettings::getSetName, key.getSettingName()));
        if (count > 0) {
            return mapper.update(new MonitorSystemSettings(key.getSettingName(), value),
                    new LambdaUpdateWrapper<MonitorSystemSettings>()
                    .eq(MonitorSystemSettings::getSetName, key.getSettingName())) > 0;
        } else {
            return addSetting(key, value);
        }
    }

    public boolean addSetting(MonitorSettingsName key, String value) {
        try {
            // Any insert exception, such as a constraint violation, is turned into false.
            return mapper.insert(new MonitorSystemSettings(key.getSettingName(), value)) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public List<MonitorSystemSettings> getAllSettings() {
        // A null wrapper means no condition, so every row in the table is returned.
        return mapper.selectList(null);
    }


    /**
     * Each constant carries the set-name key stored in the table; for example, IP_BEEN_SET is
     * stored as setting-ip.
     */
    public enum MonitorSettingsName {
        IP_BEEN_SET("setting-ip"),
        H2_CONSOLE_ENABLE("h2.console.enable"),
        CMD_CONSOLE_ENABLE("cmd.console.enable"),
        BASE_DATA_CONSOLE_ENABLE("base.data.console.enable"),
        SYSTEM_SETTING_CONSOLE_ENABLE("system.setting.console.enable"),
        CONSOLE_ENABLE("console.enable"),
        HOST_STATUS("hoststatus"),
        HOST_LIST("hostList"),
        NETWORK_OPEN("networkOpen"),
        E10_VERSION("e10Version"),
        START_BATCH_MAX_NUM("start.batch.maxNum");
        String settingName;

        MonitorSettingsName(String settingName) {
            this.settingName = settingName;
        }

        public String getSettingName() {
            return settingName;
        }
    }

}
