package weaver.monitor.robot.core.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of the last access check of a server; msg holds the error, null when it was reachable.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckAccessResult {
    private String msg;
}
