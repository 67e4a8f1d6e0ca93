package weaver.monitor.rule.common.container.context;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What the checks after a container install found: the deployments not ready.
 */
@Data
public class ContainerAfterInstallOpResult {
    private boolean success = true;
    private List<String> notReady = new ArrayList<>();
}
