/*
 * Raises a warning when a peripheral service is unreachable or its process is stopped. getData
 * returns the no-warning result for externally installed services, for services whose
 * start.server.check.<name> setting is 0, while no install task has succeeded, and for e10-front
 * under Docker or on Windows. Otherwise it refreshes the status through ServerAction. The static
 * isInstalling flag links separate calls: a call that finds no successful install sets it, and the
 * next elasticsearch check clears it and refreshes the Elasticsearch caches. returnRs turns the
 * final status into the warning payload.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.warn.common.CommonUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 外围服务未启动
 */
public class AroundServerStatusWarning implements WarnData {

    private static Logger logger = Logger.getLogger(AroundServerStatusWarning.class);
    /**
     * 是否处于安装过程中
     */
    private static boolean isInstalling = false;

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).
                getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (CommonUtil.isOutInstall(serverInfo.getServerName())) {
            logger.info("外部安装{}跳过", serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }
        // With the default of 1 the check stays on unless the setting is exactly 0.
        if (SystemSetting.getRealProperty("start.server.check." + serverInfo.getServerName(), "1").equals("0")) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        //安装过程中不进行监控
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(ServiceUtil.INSTALL_SUCCESS);
        if(serverInstallTasks.size()==0){
            // Being static, the flag is shared by every instance, and it lets the first
            // elasticsearch check after installing perform the delayed cache refresh below.
            isInstalling = true;
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if(isInstalling && serverInfo.getServerName().equals("elasticsearch")){
            // Only the elasticsearch check clears the flag, and it does so before the 60-second
            // sleep, so a later call does not repeat the wait.
            isInstalling = false;
            //刚安装，等一会后再采集服务数据
            ThreadUtil.sleep(60*1000);
            // Each cache update failure is printed and ignored, so the other update and the status
            // check still run.
            try {
                AroundServerAction.updateE10EsCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AroundServerAction.updateELKEsCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ThreadUtil.sleep(1000);
        }

        if (serverInfo.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if (serverInfo.getServerName().equals("e10-front") && SystemUtils.IS_OS_WINDOWS) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        // getStatus returns the ServerInfo whose monitorstatus and serverstatus drive the rest of
        // the method; a monitorstatus of 0 turns the warning off for that server.
        serverInfo = ServerAction.getInstance().getStatus(serverInfo);
        if (serverInfo.getMonitorstatus() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }
        if (serverInfo.getServerstatus() == ServerAction.NOT_REACHABLE || serverInfo.getServerstatus() == ServerAction.STOPPED) {
            logger.error("周边服务{}状态{}异常", serverInfo.getIpPortServerName(), serverInfo.getServerstatus());
            //Windows 或 ELK 服务等待后重新获取状态
            if(!SystemUtils.IS_OS_WINDOWS && !StringUtils.equalsIgnoreCase(serverInfo.getServertype(),"E10_ELK")){
                // Here the first bad reading is reported at once; returnRs never returns null for
                // these two statuses, so this branch always returns a warning.
                WarnRawDataList newWarnRawDataList = returnRs(serverInfo);
                if (newWarnRawDataList != null) return newWarnRawDataList;
            }else {
                ThreadUtil.sleep(3000);
                // If the status has recovered after the 3-second wait, returnRs returns null and
                // the method ends with the no-warning result.
                serverInfo = ServerAction.getInstance().getStatus(serverInfo);
                WarnRawDataList newWarnRawDataList = returnRs(serverInfo);
                if (newWarnRawDataList != null) return newWarnRawDataList;
            }
        }
        return WarnRawDataList.newWarnRawDataList(false);
    }

    private WarnRawDataList returnRs(ServerInfo serverInfo) {
        // An unreachable service carries the health-check message as detail, prefixed with a
        // comma, or an empty detail when that message is blank; a stopped one reports that the
        // process has not started.
        if (serverInfo.getServerstatus() == ServerAction.NOT_REACHABLE) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(true)
                    .detail(StringUtils.isNotBlank(serverInfo.getAccessStatus().getMsg()) ?
                            ",健康检查结果：" + serverInfo.getAccessStatus().getMsg() : "").build());
        } else if (serverInfo.getServerstatus() == ServerAction.STOPPED) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(true)
                    .detail("进程未启动!").build());
        }
        return null;
    }
}
