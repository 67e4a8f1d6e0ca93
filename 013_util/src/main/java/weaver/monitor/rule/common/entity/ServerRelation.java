package weaver.monitor.rule.common.entity;

import java.util.List;

import lombok.Data;

/**
 * A micro service of an install: its package, module, config data ids, databases and initial
 * memory (MB); need marks a service that runs on two nodes.
 */
@Data
public class ServerRelation {

    private String taskId;

    private String serverName;

    private String projectName;

    private String packageName;

    private String moduleName;

    private String chineseName;

    private Long initXmx;

    private String desc;

    /** "1": an independently deployed service */
    private String isEBAlone;

    private List<String> mainDBName;

    private String ifAllinone;

    private String allinoneInstallationMode;

    private List<String> frontModule;

    private List<String> dataId;

    private List<String> relianceOnOptionalServices;

    private boolean need;
}
