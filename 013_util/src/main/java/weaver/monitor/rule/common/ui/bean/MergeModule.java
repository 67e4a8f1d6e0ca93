package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * A row of merge_module: the merged (组合) service serviceName includes the single service
 * serviceInclude, whose own database was dbInclude.
 */
@Data
public class MergeModule {

    private String serviceName;

    private String serviceInclude;

    private String dbInclude;
}
