package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A single service included in a merged service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncludeServer {

    private String serverName;
}
