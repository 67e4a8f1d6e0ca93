package weaver.monitor.k8s.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One problem found with a pod; level is the marker shown before it, such as 【紧急】.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PodAlert {
    private String podName;
    private String message;
    private String level;
}
