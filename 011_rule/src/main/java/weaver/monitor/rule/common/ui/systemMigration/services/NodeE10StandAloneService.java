package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.Set;

import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.IPUtil;

/**
 * E10 installed as one service on one machine (单体单机): its configs name 127.0.0.1, which a
 * second node cannot reach, so before nodes are added they must name the machine's own IP.
 */
public class NodeE10StandAloneService {

    public static final String LOCAL_IP = "127.0.0.1";

    /** Whether the successful install task put the single service E10 on one machine. */
    public static boolean checkQuickSingleAlone() {
        return ServiceUtil.isQuickSingleAlone(ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }

    /** Replaces 127.0.0.1 by targetIp in the services' configs and machine records. */
    public String changeSingleAloneIp(String targetIp) {
        return SingleStandAloneChangeIpService.changeIp(LOCAL_IP, targetIp.trim());
    }

    /**
     * After nodes were copied: configs that still name 127.0.0.1 take this machine's IP;
     * "success", else why not.
     */
    public static String modifyStandAloneConfig() {
        Set<String> ips = SingleStandAloneChangeIpService.getSourceIpByConfig();
        if (!ips.contains(LOCAL_IP)) {
            return "success";
        }
        String innerIp = IPUtil.getInnerIp();
        if (innerIp == null || LOCAL_IP.equals(innerIp)) {
            return "单体配置修改失败：未获取到本机IP";
        }
        return new NodeE10StandAloneService().changeSingleAloneIp(innerIp);
    }
}
