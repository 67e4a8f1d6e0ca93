/*
 * Lazily created singleton, built through a holder class, that returns the IP addresses of the
 * machines MachineInfoManager lists whose enable flag is the string "1".
 */
package weaver.monitor.rule.common.service.system.common;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

public class SystemCommonService {

    private SystemCommonService() {}

    private static class SystemCommonServiceHolder{
        private static final SystemCommonService HOLDER = new SystemCommonService();
    }

    public static SystemCommonService getInstance() {
        return SystemCommonServiceHolder.HOLDER;
    }

    /**
     * Machines whose getEnable() is null or anything other than "1" are dropped. The list keeps
     * the order of getAllMachinInfo() and keeps duplicate IPs.
     */
    public List<String> getAllAgentIp() {
        return MachineInfoManager
                .getInstance()
                .getAllMachinInfo()
                .stream()
                .filter(machineInfo -> "1".equals(machineInfo.getEnable()))
                .map(MachineInfo::getIp)
                .collect(Collectors.toList());
    }
}
