/*
 * Names the three deployment modes, each with a lowercase code and a display description, and
 * picks the current mode from the running environment.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.NacosService;

/**
 * IP变更部署模式枚举
 */
public enum IpChangeDeployMode {

    /**
     * 单体单机部署
     */
    SINGLE_STANDALONE("single_standalone", "单体单机部署"),

    /**
     * 单体多机部署
     */
    SINGLE_MULTI("single_multi", "单体多机部署"),

    /**
     * 微服务部署
     */
    MICRO("micro", "微服务部署");

    private final String code;
    private final String desc;

    IpChangeDeployMode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static IpChangeDeployMode fromCode(String code) {
        // Codes match ignoring case, so "MICRO" gives MICRO; a null or unknown code returns null.
        for (IpChangeDeployMode mode : values()) {
            if (mode.code.equalsIgnoreCase(code)) {
                return mode;
            }
        }
        return null;
    }

    public static IpChangeDeployMode detect() {
        // If Nacos does not report standalone, the mode is microservice. Otherwise more than one
        // enabled machine gives SINGLE_MULTI, and a null, empty or single-item list gives
        // SINGLE_STANDALONE.
        NacosService nacosService = new NacosService();
        if (!nacosService.isStandAlone()) {
            return MICRO;
        }
        List<MachineInfo> machineList = MachineInfoManager.getInstance().getEnableMachineInfo();
        if (machineList != null && machineList.size() > 1) {
            return SINGLE_MULTI;
        }
        return SINGLE_STANDALONE;
    }
}
