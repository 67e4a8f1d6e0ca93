package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which monitored databases to list: by type (mysql, oracle, sqlserver, PG, DM, ST) and a name filter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBIptVO {
    private String dbType;
    private String searchInput;
}
