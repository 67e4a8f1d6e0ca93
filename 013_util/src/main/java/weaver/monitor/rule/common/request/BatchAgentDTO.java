package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An agent of a batch operation, by the ip of its machine.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchAgentDTO {
    private String ip;
}
