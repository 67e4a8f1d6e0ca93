/*
 * Watches the H2 database file size in two tiers when enabled by settings. At class load, a
 * background thread writes two shell scripts into the monitor directory: one starts the watchdog
 * jar with nohup, the other kills it by process name, and both are passed to FileUtil.power. Each
 * process run skips unless the rule is enabled, the database is H2 and
 * H2ShutdownCompactRule.process is not running. Above the compact threshold it calls
 * H2ShutdownCompactRule.compactDB. If the file still exceeds the stop threshold afterwards, it can
 * restart the watchdog and exit the JVM.
 */
package weaver.monitor.rule.common.h2Compact;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.monitor.SysThreadService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

public class H2StableDiskRule extends CronScheduleRuleTemplate {
    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // The scripts are rewritten on a separate thread each time the class loads. The start time
        // written into them is read at that moment, so a later change to the setting applies only
        // from the next load.
        new Thread(() -> {
            String time = SystemSetting.getRealProperty("h2.stable.watchdog.start.time", "14:00");
            //生成startWatchdog.sh
            String command = "nohup " + new File(getJdkPath(), "bin/java").getAbsolutePath()  + " -jar " + new File(RuntimeUtil.getMonitorPath(), "weaver-emonitor-watchdog-0.0.1.jar") +
                    " --time " + time + " --log " + new File(RuntimeUtil.getMonitorPath(), "watchdog.log") + " > /dev/null 2>&1 &";
            File startWatchdog = new File(RuntimeUtil.getMonitorPath(), "startWatchdog.sh");
            FileUtil.writeString(command, startWatchdog, "utf-8");
            weaver.monitor.util.FileUtil.power(startWatchdog);

            //生成stopWatchdog.sh
            String stopCommand = "ps aux | grep weaver-emonitor-watchdog-0.0.1.jar | grep -v grep | awk '{print $2}' | xargs kill -9";
            File stopWatchdog = new File(RuntimeUtil.getMonitorPath(), "stopWatchdog.sh");
            FileUtil.writeString(stopCommand, stopWatchdog, "utf-8");
            weaver.monitor.util.FileUtil.power(stopWatchdog);
        }).start();
    }

    public void process() {
        // Each flag is on only when its setting is exactly "1". The thresholds are in gigabytes
        // and are parsed before the enable check, so a non-numeric value throws even when the rule
        // is disabled.
        boolean enable = SystemSetting.getRealProperty("h2.stable.enable", "0").equals("1");
        boolean stopEnable = SystemSetting.getRealProperty("h2.stable.stop.enable", "0").equals("1");
        boolean listeningEnable = SystemSetting.getRealProperty("h2.stable.listening.enable", "0").equals("1");
        Integer compactThreshold = Integer.parseInt(SystemSetting.getRealProperty("h2.stable.threshold.compact", "50"));
        Integer stopThreshold = Integer.parseInt(SystemSetting.getRealProperty("h2.stable.threshold.stop", "60"));

        if (!enable) {
            return;
        }
        if (!JdbcTemplateUtil.DataBaseName.isH2()) {
            return;
        }
        // compactDB is static synchronized, so a call made while another compaction holds the lock
        // waits for it to finish instead of running alongside it.
        if (H2ShutdownCompactRule.isRunning.get()) {
            return;
        }
        File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
        double dbSize = (FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0);
        logger.info("数据库大小检查：{}G，阈值 stop={}G compact={}G", dbSize, stopThreshold, compactThreshold);
        // The stop threshold is checked first. With the defaults of 50 and 60, a 65 G file takes
        // this branch and a 55 G file falls to the compact-only branch.
        if (dbSize > stopThreshold) {
            SysThreadService sysThreadService = new SysThreadService();
            sysThreadService.getMonitorInfo();

            logger.info("数据库大小超过{}g,开始收缩数据库", compactThreshold);
            H2ShutdownCompactRule.compactDB();
            //检测压缩后的数据库文件大小
            dbSize = (FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0);

            logger.info("收缩完成,当前大小{}g", dbSize);
            // Measured again after compactDB, which returns once the file settles or its
            // 600-second wait runs out.
            if (dbSize > stopThreshold) {
                if (listeningEnable) {
                    File stopWatchdog = new File(RuntimeUtil.getMonitorPath(), "stopWatchdog.sh");
                    // Runs the stop script, waits two seconds, then runs the start script. Each
                    // script call is given a limit of 60 seconds.
                    UtilShell.getInstance().doLinuxShell(stopWatchdog.getAbsolutePath(), new File(RuntimeUtil.getMonitorPath()), "", 60*1000l, "stopWatchdog");
                    ThreadUtil.sleep(2*1000);
                    File startWatchdog = new File(RuntimeUtil.getMonitorPath(), "startWatchdog.sh");
                    UtilShell.getInstance().doLinuxShell(startWatchdog.getAbsolutePath(), new File(RuntimeUtil.getMonitorPath()), "", 60*1000l, "startWatchDog");
                    logger.info("守护进程已启动");
                }

                // System.exit(0) ends the whole JVM, so nothing after it in this method runs.
                if (stopEnable) {
                    logger.info("运维平台已停止");
                    //关闭运维平台
                    System.exit(0);
                }
            }
        } else if (dbSize > compactThreshold) {
            SysThreadService sysThreadService = new SysThreadService();
            sysThreadService.getMonitorInfo();

            logger.info("数据库大小超过{}g,开始收缩数据库", compactThreshold);
            H2ShutdownCompactRule.compactDB();
            //检测压缩后的数据库文件大小
            dbSize = (FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0);

            logger.info("收缩完成,当前大小{}g", dbSize);
        }
    }

    /**
     * Prefers JAVA_HOME when it contains "jdk" in any case. Otherwise it uses java.home with a
     * trailing jre directory cut off, and failing both it falls back to the jdk folder under the
     * monitor path. For example, java.home /opt/jdk8/jre becomes /opt/jdk8.
     */
    public static String getJdkPath() {
        String jdkPath = new File(RuntimeUtil.getMonitorPath(), "jdk") .getAbsolutePath();
        try {
            String javaHomeEnv = System.getenv("JAVA_HOME");
            if(Util.isNotBlank(javaHomeEnv) && javaHomeEnv.toLowerCase().contains("jdk")){
                jdkPath = javaHomeEnv;
            }else {
                String javaHome = new File(Util.null2String(System.getProperty("java.home"))).getAbsolutePath();
                if(Util.isNotBlank(javaHome)){
                    if(javaHome.toLowerCase().endsWith("jre")){
                        //jdk读取会读到jre，需要拿到的是jdk地址
                        javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
                    }
                    if(javaHome.toLowerCase().contains("jdk")){
                        jdkPath = javaHome;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return new File(jdkPath).getAbsolutePath();
    }

}
