package weaver.monitor.rule.common.entity.database;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database server the E10 services use (one host and port of their data sources), with its state.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseServerInfo {
    private String id;
    private String dbType;
    private String ip;
    private String port;
    private String url;
    /** 1 reachable, 0 not */
    private Integer status;
}
