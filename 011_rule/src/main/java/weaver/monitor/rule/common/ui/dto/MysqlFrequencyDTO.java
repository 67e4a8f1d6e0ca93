package weaver.monitor.rule.common.ui.dto;

import lombok.Data;

/**
 * A statement text of INFORMATION_SCHEMA.PROCESSLIST with the number of connections running it.
 */
@Data
public class MysqlFrequencyDTO {
    private Long count;
    private String info;
}
