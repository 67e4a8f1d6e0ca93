/*
 * Watches each server's latest active database connection count. Once the count stays above the
 * threshold for the sustain period, the rule takes thread dumps and then logs the currently
 * running SQL as a background job. The constructor can override the threshold and sustain seconds
 * from system properties; an invalid number keeps the inherited default of 30. The static
 * DUMPING_KEYS map allows at most one pending job per server id, even across instances.
 */
package weaver.monitor.rule.common.warn.actionrule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.util.SpringContextUtil;

public class HighActiveConnJstackRule extends AbstractActionRule<ServerInfo> {
    private static final Logger logger = Logger.getLogger(HighActiveConnJstackRule.class);

    private static final int DEFAULT_JSTACK_TIMES = 3;
    private static final int DEFAULT_JSTACK_INTERVAL = 5;

    private static final String PROP_THRESHOLD = "monitor.connection.action.threshold";
    private static final String PROP_SUSTAIN_SECOND = "monitor.connection.action.sustainSecond";

    private static final String ACTION_JSTACK_TIMES = "CREATE_JSTACK_TIMES";

    /**
     * Looked up once, when the class is first initialized, and shared by all instances.
     */
    private static final JdbcTemplate JDBC_TEMPLATE = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final ConcurrentHashMap<String, Boolean> DUMPING_KEYS = new ConcurrentHashMap<>();

    private ExecutorService dumpExecutor;

    public HighActiveConnJstackRule() {
        super();
        String thresholdStr = SystemSetting.getProperty(PROP_THRESHOLD);
        // An absent property or the literal text "null" both mean unset, so the default stays.
        if (thresholdStr != null && !"null".equals(thresholdStr)) {
            try {
                this.threshold = Long.parseLong(thresholdStr);
            } catch (NumberFormatException e) {
                logger.warn("{}配置非法：{}，使用默认值 {}",
                        new Object[]{PROP_THRESHOLD, thresholdStr, Long.valueOf(this.threshold)});
            }
        }
        String sustainStr = SystemSetting.getProperty(PROP_SUSTAIN_SECOND);
        if (sustainStr != null && !"null".equals(sustainStr)) {
            try {
                this.sustainSecond = Long.parseLong(sustainStr);
            } catch (NumberFormatException e) {
                logger.warn("{}配置非法：{}，使用默认值 {}",
                        new Object[]{PROP_SUSTAIN_SECOND, sustainStr, Long.valueOf(this.sustainSecond)});
            }
        }
        // Requested with a size of 1, so submitted dump jobs are handed to a single named pool.
        this.dumpExecutor = ExecutorFactory.getFixedThreadPool("actionrule-jstack", 1);
    }

    @Override
    protected String keyOf(ServerInfo target) {
        // Keys are server ids, matching the SERVERID column queried below and the DUMPING_KEYS
        // entries.
        return target.getId();
    }

    @Override
    protected long readValue(ServerInfo serverInfo) {
        // A missing server or id, a failed query and an empty result all return defaultValue 0.
        // With a non-negative threshold, 0 counts as not exceeding, so the server's sustained
        // state is cleared.
        if (serverInfo == null || serverInfo.getId() == null) {
            return this.defaultValue;
        }
        try {
            // Only the newest sample counts, chosen by INFO_TIME descending with LIMIT 1.
            List<Long> vals = JDBC_TEMPLATE.query(
                    "SELECT ActiveCount FROM e10druidpoolinfo WHERE SERVERID=? ORDER BY INFO_TIME DESC LIMIT 1",
                    new Object[]{serverInfo.getId()},
                    (rs, i) -> rs.getLong(1));
            if (vals != null && !vals.isEmpty()) {
                return vals.get(0);
            }
        } catch (Exception e) {
            logger.warn("查询服务{}最新活跃连接数异常: {}", new Object[]{serverInfo.getId(), e.getMessage()});
        }
        return this.defaultValue;
    }

    @Override
    protected void onTrigger(ServerInfo serverInfo) {
        String serverId = serverInfo.getId();
        // 同一服务在多次采集中始终高于阈值会反复触发，需去重
        // 已有未完成的jstack异步任务，不重复提交
        if (DUMPING_KEYS.putIfAbsent(serverId, Boolean.TRUE) != null) {
            logger.info("服务{}已有jstack转储任务在执行，本次跳过", new Object[]{serverInfo.getIpPortServerName()});
            return;
        }
        // Dumps come first, then the SQL log, one after the other. The finally block releases the
        // key even on failure, so a later trigger can submit again.
        dumpExecutor.execute(() -> {
            try {
                doJstackLoop(serverInfo);
                doMysqlSqlLog(serverInfo);
            } catch (Throwable t) {
                logger.error("执行jstack/SQL日志失败, 服务: {}", new Object[]{serverInfo.getIpPortServerName(), t});
            } finally {
                DUMPING_KEYS.remove(serverId);
            }
        });
    }

    private void doJstackLoop(ServerInfo serverInfo) {
        int times = DEFAULT_JSTACK_TIMES;
        int interval = DEFAULT_JSTACK_INTERVAL;
        // The machine IP decides whether the dumps are generated here or requested from the remote
        // side.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(serverInfo.getMachineInfo().getIp());
        // Locally, with times 3 and interval 5, dumps are taken at about 0 s, 5 s and 10 s. There
        // is no sleep after the last one.
        for (int i = 0; i < times; i++) {
            if (isMaster) {
                // 本机：直接转储times次，每次间隔interval秒
                ServerOperationRule.getInstance().generateResinJstack(
                        serverInfo.getPid(), serverInfo.getServerName(), serverInfo.getServerport());
                if (i < times - 1) {
                    try {
                        TimeUnit.SECONDS.sleep(interval);
                    } catch (InterruptedException e) {
                        logger.warn("jstack转储间隔等待被中断");
                        // Restores the interrupt flag and skips the remaining dumps. doMysqlSqlLog
                        // still runs afterwards, because this method returns normally.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else {
                // 远端：只发一次请求，由被控侧按times和interval完成全部转储
                if (i == 0) {
                    Map<String, Object> req = new HashMap<>();
                    req.put("serverId", serverInfo.getId());
                    req.put("times", times);
                    req.put("interval", interval);
                    try {
                        // The remote side receives serverId, times and interval in one request. A
                        // failure is logged and not rethrown, so the SQL log step still runs.
                        HttpClient.doPostSecurityByIp(ACTION_JSTACK_TIMES, serverInfo.getMachineInfo().getIp(),
                                req, 6000000, 60000);
                    } catch (Throwable t) {
                        logger.error("请求远程服务{}打印线程日志失败",
                                new Object[]{serverInfo.getIpPortServerName(), t});
                    }
                }
                // Ends the loop after the first pass, so the remote branch sends exactly one
                // request.
                break;
            }
        }
    }

    private void doMysqlSqlLog(ServerInfo serverInfo) {
        // 通过rule-ui的类加载器反射调用SqlUtils的静态方法
        String className = "weaver.monitor.rule.common.ui.util.SqlUtils";
        try {
            // The class is resolved by name through the latest "rule-ui" rule's classloader, and
            // the static method is invoked with a null receiver. Any reflection or lookup
            // exception is logged and swallowed.
            Class<?> clazz = RuleRecorder.getInstance().getLatestRule("rule-ui")
                    .getRuleClassloader().loadClass(className);
            Method method = clazz.getDeclaredMethod("processMysqlSqlLog", String.class);
            method.invoke(null, serverInfo.getId());
        } catch (Exception e) {
            logger.error("反射调用SqlUtils打印正在执行SQL日志失败: {}", new Object[]{serverInfo.getId(), e});
        }
    }
}
