package weaver.monitor.rule.common.ui.dto;

import lombok.Data;

/**
 * A running statement of INFORMATION_SCHEMA.PROCESSLIST: its connection id, user, host, database,
 * seconds it has run, state and text.
 */
@Data
public class MysqlRuntimeDTO {
    private Long id;
    private String user;
    private String host;
    private String db;
    private Long time;
    private String status;
    private String info;
}
