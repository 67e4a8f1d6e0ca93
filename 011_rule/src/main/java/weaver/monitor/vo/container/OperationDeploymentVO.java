package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A deployment to start, stop or change: its name and the replicas it runs with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationDeploymentVO {
    private String deploymentName;
    private Integer replicas;
}
