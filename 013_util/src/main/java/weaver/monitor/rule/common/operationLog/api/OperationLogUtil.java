package weaver.monitor.rule.common.operationLog.api;

import java.util.Date;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes operation logs into operation_log on a single background thread, so the caller never
 * waits for the database.
 */
public class OperationLogUtil {

    private static final Logger logger = Logger.getLogger(OperationLogUtil.class);

    private static final String INSERT_SQL = "INSERT INTO operation_log (id, log_type, ip, operation_type, operation_name, content, operator, create_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private OperationLogUtil() {
    }

    private static class OperationLogUtilHolder {
        private static final OperationLogUtil HOLDER = new OperationLogUtil();
    }

    public static OperationLogUtil getInstance() {
        return OperationLogUtilHolder.HOLDER;
    }

    /**
     * Gives the log an id and time when it has none and queues the insert; a failed insert is
     * logged.
     */
    public void addLog(OperationLog operationLog) {
        if (operationLog.getId() == null) {
            operationLog.setId(UUID.randomUUID().toString());
        }
        if (operationLog.getCreateTime() == null) {
            operationLog.setCreateTime(new Date());
        }
        ExecutorFactory.getSingleThreadExecutor("operation-log").execute(() -> {
            try {
                SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_SQL, operationLog.getId(), operationLog.getLogType(),
                        operationLog.getIp(), operationLog.getOperationType(), operationLog.getOperationName(),
                        operationLog.getContent(), operationLog.getOperator(), operationLog.getCreateTime());
            } catch (Exception e) {
                logger.error("保存操作日志失败：" + operationLog, e);
            }
        });
    }
}
