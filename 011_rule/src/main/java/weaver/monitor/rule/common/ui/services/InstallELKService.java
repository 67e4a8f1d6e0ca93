package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The log shipping of the ELK around services: filebeat on the machines, sending the services'
 * logs to the elasticsearch around servers.
 */
public class InstallELKService extends InstallBaseService {

    /** filebeat on every enabled machine: ip to its result */
    public JsonResponse addelk() {
        Map<String, Boolean> results = new LinkedHashMap<>();
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            results.put(machine.getIp(), installFileBeatForOneMachine(machine.getId()));
        }
        return successed(results);
    }

    /**
     * filebeat in the machine's monitor folder (its package ecology/tools/filebeat.tar.gz when not
     * there yet), its filebeat.yml sending the logs under the monitor folder to the elasticsearch
     * around servers, started when it does not run; true when it runs.
     */
    public boolean installFileBeatForOneMachine(String machineId) {
        List<String> hosts = new ArrayList<>();
        for (Map<String, Object> es : AroundServerManager.getInstance().queryByType("elasticsearch")) {
            hosts.add("\"" + es.get("ip") + ":" + es.get("port") + "\"");
        }
        String monitorPath = getMonitorPath(machineId);
        if (hosts.isEmpty() || monitorPath == null) {
            writeLog("没有elasticsearch或机器不存在，不安装filebeat：" + machineId);
            return false;
        }
        String dir = monitorPath + File.separator + "filebeat";
        if (!RemoteFileUtil.existsForMachineId(dir + File.separator + "filebeat", machineId)) {
            if (!sendFile(machineId, "filebeat.tar.gz", InstallConstant.ECOLOGY_TOOLS, dir)) {
                return false;
            }
            exShell(machineId, "cd " + dir + " && tar xzf filebeat.tar.gz --strip-components=1");
        }
        String yml = "filebeat.inputs:\n- type: log\n  paths:\n    - " + monitorPath + "/logs/*.log\n"
                + "output.elasticsearch:\n  hosts: [" + String.join(", ", hosts) + "]\n";
        if (!RemoteFileUtil.writeToFile(dir + File.separator + "filebeat.yml", yml, machineId)) {
            return false;
        }
        String out = exShell(machineId, "cd " + dir + " && (pgrep -f '[f]ilebeat -c' >/dev/null || nohup ./filebeat \"-c\" filebeat.yml >/dev/null 2>&1 &);"
                + " sleep 1; pgrep -f '[f]ilebeat -c' >/dev/null && echo true");
        return out.trim().endsWith("true");
    }
}
