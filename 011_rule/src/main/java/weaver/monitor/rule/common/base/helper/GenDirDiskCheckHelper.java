package weaver.monitor.rule.common.base.helper;

import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.DiskCheckUtil;

/**
 * Whether the disk of a machine's monitor directory has the free space (GB) asked for.
 */
public class GenDirDiskCheckHelper {

    public static Map<String, Object> checkGenDirDiskFree(String machineId, Integer needGb) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> disk = DiskCheckUtil.performDiskCheck(machine.getIp(), machine.getMonitorDir());
        disk.put("enough", disk.containsKey("available") && (Long) disk.get("available") >= needGb * 1024L * 1024L);
        return disk;
    }
}
