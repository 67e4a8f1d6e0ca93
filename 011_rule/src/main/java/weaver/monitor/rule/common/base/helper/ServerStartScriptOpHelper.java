package weaver.monitor.rule.common.base.helper;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The start scripts of the E10 services (bin/startup.sh in each service's directory).
 */
public class ServerStartScriptOpHelper {

    /** Makes each E10 service's start script start java with UTF-8 as its file encoding. */
    public static void refreshCharSet() {
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            String script = serverInfo.getServerDir() + "/bin/startup.sh";
            CreateServerService.remoteExeShell(serverInfo.getMachineInfo().getIp(),
                    "test -f " + script + " && (grep -q 'file.encoding' " + script + " || sed -i 's/java /java -Dfile.encoding=UTF-8 /' " + script + ")", "refreshCharSet");
        }
    }
}
