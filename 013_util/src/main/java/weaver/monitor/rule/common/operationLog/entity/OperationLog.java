package weaver.monitor.rule.common.operationLog.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A record of operation_log: an operation done by a user or by the system, e.g. ("system_operation",
 * ip, "autoClearLog", "告警触发清理日志", message, "system").
 */
@Data
public class OperationLog implements Serializable {

    private String id;

    private String logType;

    private String ip;

    private String operationType;

    private String operationName;

    private String content;

    private String operator;

    private Date createTime;

    public OperationLog(String logType, String ip, String operationType, String operationName, String content, String operator) {
        this.logType = logType;
        this.ip = ip;
        this.operationType = operationType;
        this.operationName = operationName;
        this.content = content;
        this.operator = operator;
    }
}
