package weaver.monitor.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One result of a robot's self check.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AgentCheckItem implements Serializable {
    private String name;
    private Boolean passed;
    private String message;
}
