package weaver.monitor.core;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule cluster by id and version, e.g. (rule-base, 1.0). Equal id and version are equal
 * keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RuleDependency {
    private String clusterId;
    private String version;
}
