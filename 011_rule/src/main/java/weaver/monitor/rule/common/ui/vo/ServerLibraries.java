package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A jar of a service's lib directory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerLibraries {
    private String name;
    private long size;
    private long lastModified;
}
