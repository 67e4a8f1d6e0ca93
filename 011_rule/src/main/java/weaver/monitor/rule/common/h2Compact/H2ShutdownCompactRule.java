/*
 * Shrinks the embedded H2 database file when it grows past a configured size. The scheduled
 * process reads the file size in gigabytes and calls compactDB. compactDB puts the Quartz
 * scheduler on standby and sends SHUTDOWN COMPACT over a direct JDBC connection. It then polls
 * until the file length settles, builds a new Druid pool from the old pool's settings, and points
 * both the static JdbcTemplate and the Spring JdbcTemplate bean at that pool. The public isRunning
 * flag and UIController.isShutDown mark the work in progress for other code, and compactDB is
 * static synchronized, so two compactDB calls never run together.
 */
package weaver.monitor.rule.common.h2Compact;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class H2ShutdownCompactRule extends CronScheduleRuleTemplate {
    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);
    private static final Logger H2_LOGGER = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);
    /**
     * Resolved once at class load from the Spring context. replaceSharedReferences overwrites it
     * by reflection after a compaction, so later compactDB calls read the new pool.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static long lastModifyTime = 0;

    /**
     * Set for the whole of process, even when the database is not H2. H2StableDiskRule reads it
     * and skips its own run while it is true.
     */
    public static AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * 最大等待文件稳定的轮询次数（每次间隔 1 秒），默认 600 秒（10 分钟）。
     */
    private static final int COMPACT_WAIT_TIMEOUT_SEC = 600;

    /**
     * 文件大小稳定轮询间隔（毫秒）。
     */
    private static final long COMPACT_POLL_INTERVAL_MS = 1000L;

    public void process() {
        try {
            isRunning.set(true);
            if (JdbcTemplateUtil.DataBaseName.isH2()) {
                logger.info("H2检查开始");
                // Threshold is in gigabytes, default 20. A non-numeric value throws
                // NumberFormatException, which the catch below logs, and the run ends without
                // compacting.
                String sizeString = SystemSetting.getRealProperty("h2.compact.size", "20");
                int size = Integer.parseInt(sizeString);
                File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
                // Bytes are divided as longs down to whole megabytes and only then by 1024.0. For
                // example, 21,000 MB gives about 20.51 G, which passes the default threshold of
                // 20.
                double dirSize = dbFile.exists() ? (FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0) : 0;
                logger.info("数据库大小检查：{}G", dirSize);
                if(dbFile.exists()&&dirSize > size){
                    logger.info("数据库大小超过{}g,开始收缩数据库",size);
                    compactDB();
                    dirSize = (FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0);
                    logger.info("收缩完成,当前大小{}g",dirSize);
                }
            }
        } catch (NumberFormatException e) {
            logger.error("H2收缩异常", e);
        } finally {
            // Cleared in finally so that a failed check never leaves H2StableDiskRule skipping its
            // runs.
            isRunning.set(false);
        }
    }

    /**
     * 收缩 H2 数据库：暂停调度 -> SHUTDOWN COMPACT -> 等待文件稳定 -> 重建数据源 -> 恢复调度。
     */
    public static synchronized boolean compactDB() {
        long start = System.currentTimeMillis();
        // Raised before any other work and cleared only in the finally block, so it stays true for
        // the whole compaction, including the early return for a non-H2 database.
        UIController.isShutDown = true;
        DruidDataSource dataSource = null;
        boolean schedulerPaused = false;
        boolean dataSourceClosed = false;
        try {
            dataSource = (DruidDataSource) jdbcTemplate.getDataSource();
            // This return still runs the finally block, which resets isShutDown. Nothing has been
            // paused or flagged yet, so no pool is rebuilt and the scheduler is not touched.
            if (!JdbcTemplateUtil.DataBaseName.isH2()) {
                return false;
            }
            File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
            long sizeBefore = dbFile.exists() ? dbFile.length() : 0;
            H2_LOGGER.info("收缩前数据库文件大小：{} MB", sizeBefore / 1024L / 1024L);
            schedulerPaused = pauseScheduler();
            if (schedulerPaused) {
                H2_LOGGER.info("已暂停定时调度，避免与数据库收缩冲突");
            }
            // Set before the shutdown is attempted, so that whatever fails from here on, the
            // finally block rebuilds the pool. H2 SHUTDOWN closes the database for every
            // connection, including those held by the old pool.
            dataSourceClosed = true;
            // 执行 SHUTDOWN COMPACT
            Connection conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                // H2 closes the database and rewrites the file compactly. The file length is
                // polled afterwards rather than read once when execute returns.
                stmt.execute("SHUTDOWN COMPACT");
                H2_LOGGER.info("SHUTDOWN COMPACT 已下发，等待压缩完成...");
            } finally {
                closeQuietly(stmt);
                closeQuietly(conn);
            }
            // 轮询等待文件大小稳定，代表 H2 已真正完成压缩
            long sizeAfter = waitFileStable(dbFile, sizeBefore);
            H2_LOGGER.info("收缩完成，文件大小 {} MB → {} MB，耗时 {} 秒",
                    sizeBefore / 1024L / 1024L,
                    sizeAfter / 1024L / 1024L,
                    (System.currentTimeMillis() - start) / 1000);
            return true;
        } catch (Exception e) {
            H2_LOGGER.error("H2数据库收缩失败", e);
            return false;
        } finally {
            // The rebuild runs on success and on failure alike once the shutdown was attempted. It
            // happens before the scheduler resumes, so jobs fired after the resume see the new
            // pool.
            if (dataSourceClosed && dataSource != null) {
                // 重建数据源，恢复可用性
                restartDataSource(dataSource);
            }
            if (schedulerPaused) {
                resumeScheduler();
            }
            UIController.isShutDown = false;
            H2_LOGGER.info("H2收缩流程结束, isShutDown 已复位");
        }
    }

    /**
     * 轮询等待数据库文件大小稳定，返回最终大小；超过 {@link #COMPACT_WAIT_TIMEOUT_SEC} 则返回当前大小。
     */
    private static long waitFileStable(File dbFile, long sizeBefore) throws InterruptedException {
        // Starts at -1, which no real length can equal, so the first poll never counts as stable.
        long last = -1;
        int stableCount = 0;
        for (int i = 0; i < COMPACT_WAIT_TIMEOUT_SEC; i++) {
            Thread.sleep(COMPACT_POLL_INTERVAL_MS);
            long now = dbFile.exists() ? dbFile.length() : 0;
            // A size counts as settled only when it differs from the starting size and repeats on
            // two polls in a row. For example, starting at 900 MB with polls of 900, 400, 400,
            // 400, the method returns 400 on the fourth poll. A file that keeps its starting size
            // is never accepted, so the loop then runs all 600 polls.
            if (now == last && now != sizeBefore) {
                if (++stableCount >= 2) return now;
            } else {
                stableCount = 0;
            }
            last = now;
        }
        H2_LOGGER.warn("等待数据库压缩完成超时（{}秒），当前大小 {} MB", COMPACT_WAIT_TIMEOUT_SEC, last / 1024L / 1024L);
        // After the timeout, the last polled length is returned and compactDB still reports
        // success.
        return last;
    }

    /** 暂停定时调度器，避免收缩期间与定时任务争抢数据库文件锁。 */
    private static boolean pauseScheduler() {
        try {
            // The scheduler is read by reflection from the private scheduler field of the
            // ruleEngine bean. A missing bean, a missing field or a non-Quartz value yields false,
            // and compaction goes on without pausing.
            Object bean = SpringContextUtil.getBean("ruleEngine");
            Object scheduler = getSchedulerFromRuleEngine(bean);
            if (!(scheduler instanceof Scheduler)) return false;
            ((Scheduler) scheduler).standby();
            return true;
        } catch (Exception e) {
            H2_LOGGER.warn("暂停定时调度失败（不影响收缩继续执行）: " + e.getMessage());
            return false;
        }
    }

    /**
     * Called only when pauseScheduler returned true. Failures are logged, not thrown, so
     * compactDB's finally block still resets isShutDown.
     */
    private static void resumeScheduler() {
        try {
            Object bean = SpringContextUtil.getBean("ruleEngine");
            Object scheduler = getSchedulerFromRuleEngine(bean);
            if (scheduler instanceof Scheduler) {
                ((Scheduler) scheduler).start();
                H2_LOGGER.info("定时调度已恢复");
            }
        } catch (Exception e) {
            H2_LOGGER.error("恢复定时调度失败，请人工检查: " + e.getMessage());
        }
    }

    /**
     * getDeclaredField looks only at the bean's own class, so a scheduler field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object getSchedulerFromRuleEngine(Object ruleEngine) throws Exception {
        if (ruleEngine == null) return null;
        Field field = ruleEngine.getClass().getDeclaredField("scheduler");
        field.setAccessible(true);
        return field.get(ruleEngine);
    }

    private static void closeDataSource(DruidDataSource dataSource) {
        try {
            // Closes only a pool that is not already closed. Any failure is logged as a warning
            // and not rethrown.
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
                H2_LOGGER.info("数据库连接池已关闭");
            }
        } catch (Exception e) {
            H2_LOGGER.warn("关闭连接池异常: " + e.getMessage());
        }
    }

    /**
     * 根据旧连接池的配置创建并初始化新的 {@link DruidDataSource}，
     * 验证可用后替换共享的 dataSource 引用。
     */
    private static void restartDataSource(DruidDataSource oldDs) {
        if (oldDs == null) return;
        DruidDataSource newDs = null;
        try {
            String url = oldDs.getUrl();
            String user = oldDs.getUsername();
            String pwd = oldDs.getPassword();
            String driver = oldDs.getDriverClassName();
            H2_LOGGER.info("开始重建连接池, 旧池 activeCount=" + oldDs.getActiveCount() + ", poolingCount=" + oldDs.getPoolingCount() + ", isClosed=" + oldDs.isClosed());
            // The new pool copies only the URL, credentials, driver and pool sizes from the old
            // pool. The validation settings below are fixed here, and no other settings of the old
            // pool carry over.
            newDs = new DruidDataSource();
            newDs.setUrl(url);
            newDs.setUsername(user);
            newDs.setPassword(pwd);
            if (driver != null && !driver.isEmpty()) {
                newDs.setDriverClassName(driver);
            }
            newDs.setInitialSize(oldDs.getInitialSize());
            newDs.setMaxActive(oldDs.getMaxActive());
            newDs.setMinIdle(oldDs.getMinIdle());
            newDs.setMaxWait(oldDs.getMaxWait());
            newDs.setValidationQuery("select 1");
            newDs.setTestWhileIdle(true);
            newDs.setTestOnBorrow(false);
            newDs.setTestOnReturn(false);
            newDs.setAsyncInit(true);
            newDs.init();
            H2_LOGGER.info("新连接池已创建, activeCount=" + newDs.getActiveCount() + ", poolingCount=" + newDs.getPoolingCount());
            // 验证可用性
            Exception lastError = null;
            boolean ok = false;
            // Makes up to five select 1 attempts, one second apart. An interrupt restores the
            // thread's interrupt flag and stops retrying, which leaves ok false and the new pool
            // closed.
            for (int i = 1; i <= 5; i++) {
                try {
                    JdbcTemplate jt = new JdbcTemplate(newDs);
                    jt.queryForList("select 1");
                    H2_LOGGER.info("数据库连接验证通过（第 " + i + " 次尝试）");
                    ok = true;
                    break;
                } catch (Exception e) {
                    lastError = e;
                    H2_LOGGER.warn("数据库连接验证失败（第 " + i + "/5 次）: " + e.getMessage());
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            // On this path no reference is replaced, so the JdbcTemplates keep pointing at the old
            // pool.
            if (!ok) {
                // 验证失败：新池未生效，关闭避免泄漏
                H2_LOGGER.error("新连接池仍不可用: " + (lastError == null ? "未知原因" : lastError.getMessage()));
                safeClose(newDs);
                return;
            }
            // 替换持有 dataSource 引用的对象，否则旧池仍被使用
            boolean replaced = replaceSharedReferences(oldDs, newDs);
            if (!replaced) {
                H2_LOGGER.error("未能替换 Spring 中的 dataSource 引用，业务可能仍使用旧池！");
                safeClose(newDs);
                return;
            }
            H2_LOGGER.info("Spring 中的 dataSource 引用已替换为新连接池，业务已恢复");
        } catch (Exception e) {
            H2_LOGGER.error("重建数据库连接池异常: " + e.getMessage(), e);
            // newDs is still null if the failure happened before construction, and safeClose
            // ignores null.
            safeClose(newDs);
        }
    }

    /**
     * 通过反射替换静态字段 jdbcTemplate，并替换 Spring 容器中共享 JdbcTemplate 的 dataSource。
     */
    private static boolean replaceSharedReferences(DruidDataSource oldDs, DruidDataSource newDs) {
        boolean allOk = true;
        // H2ShutdownCompactRule.jdbcTemplate：新建 JdbcTemplate 指向 newDs
        try {
            // Writes the private static field by reflection. A new JdbcTemplate wraps newDs, and
            // the previous template object is left unchanged.
            Field f = H2ShutdownCompactRule.class.getDeclaredField("jdbcTemplate");
            f.setAccessible(true);
            f.set(null, new JdbcTemplate(newDs));
            H2_LOGGER.info("已替换 H2ShutdownCompactRule.jdbcTemplate");
        } catch (Exception e) {
            H2_LOGGER.error("替换 jdbcTemplate 失败: " + e.getMessage());
            allOk = false;
        }
        // 通过替换容器内 JdbcTemplate.dataSource 更新所有使用该单例的持有者
        try {
            // Changing the data source on the singleton bean updates every holder of that bean at
            // once. The first step has already given the static field its own template, so both
            // steps are needed.
            JdbcTemplate springJt = SpringContextUtil.getBean(JdbcTemplate.class);
            if (springJt != null) {
                springJt.setDataSource(newDs);
                H2_LOGGER.info("已将容器 JdbcTemplate.dataSource 指向新连接池");
            } else {
                H2_LOGGER.warn("容器中未取到 JdbcTemplate 单例");
            }
        } catch (Exception e) {
            H2_LOGGER.error("替换容器 JdbcTemplate.dataSource 失败: " + e.getMessage());
            allOk = false;
        }
        // Each step is tried on its own. The result is false if either step threw, while a missing
        // bean only logs a warning.
        return allOk;
    }

    private static void safeClose(DruidDataSource ds) {
        if (ds == null) return;
        // Close errors are swallowed so that cleanup does not replace the error already being
        // logged.
        try { ds.close(); } catch (Exception ignore) {}
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }

    public static void clearCache() {
        lastModifyTime = 0;
    }
}
