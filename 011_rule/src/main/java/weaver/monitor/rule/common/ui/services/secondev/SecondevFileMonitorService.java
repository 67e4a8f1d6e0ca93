package weaver.monitor.rule.common.ui.services.secondev;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

/**
 * The master's backup copy of the services' secondev files (SecondevPathConst.monitBackDir).
 */
public class SecondevFileMonitorService {

    private static final SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * Writes the secondev settings (secondev_config) to the secondev log before a check reads
     * them, so a sync that does not go ahead can be traced to its switches.
     */
    public void secondevTest() {
        logger.info(">>>>secondev_config " + JSONObject.toJSONString(SecondevUtil.secondedConfig()));
    }

    /**
     * Makes the backup folder of serverName from its copy on the ecode share when the backup has
     * none and the share is on the master: a service with secondev files on the share is then
     * handled before its restart.
     */
    public void checkDirExist(String serverName) {
        File backDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir, serverName);
        if (backDir.exists()) {
            return;
        }
        List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        if (ecodeServers == null || ecodeServers.isEmpty()
                || !MachineInfoManager.getInstance().isMasterMonitor(ecodeServers.get(0).getMachineInfo().getId())) {
            return;
        }
        String sharePath = SecondevUtil.getSharePath(ecodeServers.get(0).getId());
        File shareWebInf = new File(sharePath + File.separator + serverName, "WEB-INF");
        if (StringUtils.isEmpty(sharePath) || !shareWebInf.isDirectory()) {
            return;
        }
        try {
            FileUtils.copyDirectory(shareWebInf, new File(backDir, "WEB-INF"));
            logger.info(">>>>checkDirExist " + shareWebInf + " -> " + backDir);
        } catch (IOException e) {
            logger.error("checkDirExist " + serverName + " failed", e);
        }
    }
}
