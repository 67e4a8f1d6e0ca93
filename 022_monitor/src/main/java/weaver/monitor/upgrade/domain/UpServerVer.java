package weaver.monitor.upgrade.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A (sub-)service of a server with the version the monitor's database records for it (verEmDb).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpServerVer {
    private String serverName;
    private String verEmDb;
}
