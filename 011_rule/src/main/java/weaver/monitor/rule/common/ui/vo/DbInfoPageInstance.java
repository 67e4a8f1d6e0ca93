package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A connection test of one data source of a database (the database info page's instances).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbInfoPageInstance {
    private String ipPort;
    private String userName;
    private String status;
    private String runTime;
    private String errorStack;
}
