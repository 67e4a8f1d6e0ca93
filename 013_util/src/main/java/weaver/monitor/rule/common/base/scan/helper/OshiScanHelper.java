package weaver.monitor.rule.common.base.scan.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;

/**
 * The processes of a machine: those of the monitor's own machine read here through OSHI, those of
 * another machine from its robot (server plugin's getOsProcesses).
 */
public class OshiScanHelper {

    /**
     * The process lists this thread already read, by machine id; a task that checks several
     * services of one machine reads them once and removes the value when it ends.
     */
    public static final ThreadLocal<Map<String, List<OSProcessSimple>>> osProcessThreadLocal = ThreadLocal.withInitial(HashMap::new);

    public static List<OSProcessSimple> getOsProcesses(MachineInfo machineInfo) throws RobotStatusException {
        Map<String, List<OSProcessSimple>> cache = osProcessThreadLocal.get();
        List<OSProcessSimple> processes = cache.get(machineInfo.getId());
        if (processes == null) {
            processes = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()) ? getLocalProcesses() : getRemoteProcesses(machineInfo.getIp());
            cache.put(machineInfo.getId(), processes);
        }
        return processes;
    }

    private static List<OSProcessSimple> getLocalProcesses() {
        List<OSProcessSimple> result = new ArrayList<>();
        for (OSProcess process : new SystemInfo().getOperatingSystem().getProcesses()) {
            OSProcessSimple simple = new OSProcessSimple();
            simple.setProcessID(process.getProcessID());
            simple.setParentProcessID(process.getParentProcessID());
            simple.setName(process.getName());
            simple.setPath(process.getPath());
            simple.setCommandLine(process.getCommandLine());
            simple.setUser(process.getUser());
            simple.setResidentSetSize(process.getResidentSetSize());
            simple.setStartTime(process.getStartTime());
            result.add(simple);
        }
        return result;
    }

    private static List<OSProcessSimple> getRemoteProcesses(String ip) throws RobotStatusException {
        Map<String, Object> params = new HashMap<>();
        params.put("filterNames", "");
        params.put("filterPaths", "");
        String resp = HttpClient.doPostSecurity("getOsProcesses", HttpClient.SERVER_PLUGIN, ip, params);
        if (!HttpClient.parseRs(resp)) {
            throw new RobotStatusException("代理获取进程失败, ip: " + ip + ", resp: " + resp);
        }
        List<OSProcessSimple> processes = JSON.parseArray(JSON.parseObject(resp).getString("data"), OSProcessSimple.class);
        return processes == null ? new ArrayList<>() : processes;
    }
}
