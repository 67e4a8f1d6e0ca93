package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * A micro service an install registered (micro_server): its product and whether it is a merged
 * service (is_merge 1) holding single services (merge_module).
 */
@Data
public class UpMicroServer {
    private String id;
    private String serverName;
    private String productName;
    private String projectName;
    private int isMerge;
}
