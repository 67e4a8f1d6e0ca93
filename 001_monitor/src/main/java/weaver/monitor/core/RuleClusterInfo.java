package weaver.monitor.core;

import java.util.Date;
import java.util.List;

import lombok.Data;

import weaver.monitor.common.Status;

/**
 * A loaded rule cluster: its directory, class loader, dependencies and rules.
 */
@Data
public class RuleClusterInfo {
    private RuleDependency ruleCluster;
    private List<RuleDependency> ruleDependencies;
    private List<RuleInfo> ruleInfos;
    private RuleClassLoader ruleClassloader;
    private String rulePath;
    private Status status;
    private boolean valid;
    private Date createTime;
}
