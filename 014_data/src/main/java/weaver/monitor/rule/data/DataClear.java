package weaver.monitor.rule.data;

import cn.hutool.core.thread.ThreadUtil;

import com.alibaba.druid.pool.DruidDataSource;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 数据清理基于Cron表达式执行。
 *
 */
public class DataClear extends CronScheduleRuleTemplate {
    /**
     * Runs every merged rule in turn. A failing rule is logged and counted, never rethrown, so the
     * remaining rules still run.
     */
    @Override
    public void process() {
        logger.info("========== DataClear 开始执行数据清理任务 ==========");

        String customConfigPath = Paths.get(RuntimeUtil.getMonitorAppConf(), "data-clear.properties").normalize().toString();
        logger.info("DataClear 加载配置文件路径: {}", customConfigPath);
        DataClearConfigManager configMgr = new DataClearConfigManager(customConfigPath);
        logger.info("DataClear 配置加载完成，共 {} 条规则", configMgr.getRules().size());

        JdbcTemplate jt = SpringContextUtil.getBean(JdbcTemplate.class);
        boolean isH2 = JdbcTemplateUtil.DataBaseName.isH2();
        boolean isMysql = JdbcTemplateUtil.DataBaseName.isMysql();
        logger.info("DataClear 数据库类型判断: isH2={}, isMysql={}", isH2, isMysql);

        int totalRules = configMgr.getRules().size();
        int successCount = 0;
        int failCount = 0;

        int index = 0;
        // Rules run in the iteration order of a HashSet of table names, not in the order they
        // appear in the properties files.
        for (TableRule rule : configMgr.getRules()) {
            index++;
            logger.info("DataClear 开始处理第 {}/{} 条规则: {}", index, totalRules, rule.getTableName());

            // 跳过无效配置
            if (rule.getSql() == null) {
                logger.warn("DataClear 跳过无效配置，表: {}", rule.getTableName());
                continue;
            }

            int update = 0;
            long startTime = System.currentTimeMillis();
            try {
                logger.debug("DataClear 原始SQL: {}", rule.getSql());

                // On databases other than H2 and MySQL the SQL is run with no bound parameter,
                // even when retain days is set.
                if (!isH2 && !isMysql) {
                    logger.info("DataClear 非H2/MySQL数据库，直接执行删除SQL，表: {}", rule.getTableName());
                    update = jt.update(rule.getSql());
                    logger.info("DataClear 删除完成，影响行数: {}", update);
                } else if (rule.getRetainDays() == null) {
                    logger.info("DataClear 无保留天数限制，直接执行删除SQL，表: {}", rule.getTableName());
                    update = jt.update(rule.getSql());
                    logger.info("DataClear 删除完成，影响行数: {}", update);
                } else {
                    // The long literal makes the product long. For 30 days, 30 * 86_400_000 =
                    // 2,592,000,000, which would overflow int. For 7 days the cutoff is
                    // 604,800,000 ms before now.
                    long cutoff = System.currentTimeMillis() - rule.getRetainDays() * 86_400_000L;
                    String timeStr = Const.SIMPLE_DATE_FORMAT.format(cutoff);

                    logger.info("DataClear 保留天数: {} 天, 截止时间: {}, 表: {}", rule.getRetainDays(), timeStr, rule.getTableName());

                    logger.debug("DataClear 替换参数后的SQL: {}", rule.getSql());
                    // The configured SQL must have exactly one placeholder, which receives the
                    // formatted cutoff string.
                    update = jt.update(rule.getSql(), timeStr);
                    logger.info("DataClear 删除完成，影响行数: {}", update);
                }
                // The checkpoint and the 1 s pause run after each successful delete on H2. A
                // failed delete skips them through the catch.
                if (isH2) {
                    logger.info("DataClear 执行H2 Checkpoint优化存储，表: {}", rule.getTableName());
                    executeH2Checkpoint();
                    ThreadUtil.sleep(1000L);
                }
            } catch (Exception e) {
                failCount++;
                logger.error("DataClear 执行删除SQL异常，表: {}, 错误信息: {}", rule.getTableName(), e.getMessage(), e);
                // Skips the successCount increment. The finally block still logs the runtime, with
                // update left at 0.
                continue;
            } finally {
                long runtime = System.currentTimeMillis() - startTime;
                logger.info("DataClear 规则执行完成: 表-{}, 耗时-{}ms, 影响行数-{}", rule.getTableName(), runtime, update);
            }
            successCount++;
        }

        // 清理完成后，对H2数据库执行Checkpoint优化
        if (isH2) {
            logger.info("DataClear 开始执行H2 Checkpoint优化");
            // This runs once more after the loop, even when per-rule checkpoints already ran.
            executeH2Checkpoint();
            logger.info("DataClear H2 Checkpoint执行完成");
        }

        logger.info("========== DataClear 数据清理任务执行完成，共 {} 条规则，成功 {} 条，失败 {} 条 ==========", totalRules, successCount, failCount);
    }

    /**
     * 执行H2数据库的Checkpoint优化存储
     */
     private void executeH2Checkpoint() {
        logger.debug("DataClear executeH2Checkpoint 方法开始执行");

        if (!JdbcTemplateUtil.DataBaseName.isH2()) {
            logger.debug("DataClear executeH2Checkpoint 非H2数据库，跳过");
            return;
        }

        org.springframework.jdbc.core.JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(org.springframework.jdbc.core.JdbcTemplate.class);
        // This assumes the Spring data source is a DruidDataSource. Otherwise the
        // ClassCastException is not caught here. Per rule it marks that rule failed after its
        // delete; after the loop it escapes process.
        DruidDataSource dataSource = (DruidDataSource) jdbcTemplate.getDataSource();
        logger.debug("DataClear executeH2Checkpoint 获取到数据源: {}", dataSource.getUrl());

        if (JdbcTemplateUtil.DataBaseName.isH2()) {
            Connection conn = null;
            Statement stmt = null;
            try {
                // The connection is opened outside the Druid pool with the pool's URL and
                // credentials, so it is closed below rather than returned.
                conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
                logger.debug("DataClear executeH2Checkpoint 数据库连接建立成功");
                stmt = conn.createStatement();
                logger.debug("DataClear executeH2Checkpoint 开始执行CHECKPOINT");
                stmt.execute("CHECKPOINT");
                logger.debug("DataClear executeH2Checkpoint CHECKPOINT执行成功");
            } catch (Exception e) {
                logger.error("DataClear executeH2Checkpoint 执行CHECKPOINT异常: {}", e.getMessage(), e);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                        logger.debug("DataClear executeH2_checkpoint Statement关闭成功");
                    } catch (SQLException e) {
                        logger.error("DataClear executeH2Checkpoint 关闭Statement异常: {}", e.getMessage(), e);
                    }
                }
                try {
                    if (conn != null) {
                        conn.close();
                        logger.debug("DataClear executeH2Checkpoint Connection关闭成功");
                    }
                } catch (Exception e) {
                    logger.error("DataClear executeH2Checkpoint 关闭Connection异常: {}", e.getMessage(), e);
                }
            }
        }
        logger.debug("DataClear executeH2Checkpoint 方法执行完成");
    }
}
