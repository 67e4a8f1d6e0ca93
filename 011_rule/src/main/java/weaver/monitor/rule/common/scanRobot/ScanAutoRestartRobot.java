/*
 * Scheduled robot that restarts monitoring agents that have lost contact or fail their health
 * check. process reads up to 100 agents and splits them by Netty status. Lost agents are killed
 * remotely and then restarted. Connected agents are probed over HTTP and restarted only if the
 * probe fails and the websocket check reports state 0 or 2. Both paths first consult ipList, a
 * per-IP cooldown that lasts across runs of this instance, and call createCatalinash before the
 * restart so a missing catalina.sh is put back. The second path also mutes the agent-lost warning
 * around the restart and waits in waitAgentOnline.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.MonitorStatusEnum;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorCheck;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.imservice.service.MonitorRuleService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.warn.WarnDisableCache;
import weaver.monitor.util.SpringContextUtil;

public class ScanAutoRestartRobot extends CronScheduleRuleTemplate {

    /**
     * Static and shared by all instances; only createCatalinash uses it, to find the latest
     * MASTER_ROBOT version record.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    /**
     * Maps each agent IP to the time before which it must not be restarted again; entries are
     * written just before a restart attempt and never removed, so the cooldown lasts only as long
     * as this object.
     */
    HashMap<String,LocalDateTime> ipList = new HashMap<String,LocalDateTime>();
    /**
     * Used for the agent page lookup and for batch restarts; monitorAgentService below serves the
     * websocket checks.
     */
    private MonitorAgentService server = new MonitorAgentService();
    private MonitorAgentService monitorAgentService = new MonitorAgentService();
    private static MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);


    /**
     * Logger
     */
    protected final Logger logger = Logger.getLogger(ScanAutoRestartRobot.class);


    @Override
	public void process() {
        LogUtil.writeLog("robot", "", "代理巡检自启动");
        // Setting closeRestartRobot to "1" turns the whole robot off before any database or remote
        // work.
        if("1".equals(SystemSetting.getProperty("closeRestartRobot"))){
            LogUtil.writeLog("robot", "", "关闭重启标识开启");
            return;
        }
        // Any row in the monitor check table stops the whole run, so no agent is restarted while
        // such a check is recorded.
        List<MonitorCheck> monitorChecks = monitorCheckMapper.selectList(null);
        if(!CollectionUtils.isEmpty(monitorChecks)) {
            LogUtil.writeLog("robot", "", " 互斥过滤");
            return;
        }
        // Only the first page of 100 agents is examined, so agents past the hundredth are not
        // checked in a run.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        for (MonitorInfo monitorInfo : pageMS.getContent()) {
            if(!NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())) {
                LogUtil.writeLog("robot", "", monitorInfo.getIp() + " 节点状态：失联");
                // The agent's install directory is mapped to its domains path so the remote
                // command reads that agent's netty.properties.
                String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(monitorInfo.getIp()));
                String unzipCommond = " cat  " + monitorDir + "/app/WEB-INF/classes/netty.properties | grep server.tpc.address= ";
                LogUtil.writeLog("robot", "", monitorInfo.getIp() + unzipCommond);
                String data = "";
                // On a remote failure data stays empty, so the comparison below does not match;
                // the restart still goes ahead.
                try {
                    data = XcShellUtils.doLinuxShellRemote(monitorInfo.getIp(), unzipCommond);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    data = data.trim();
                    LogUtil.writeLog("robot", "", "命令返回结果"+ monitorInfo.getIp() + "   " + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
                if (("server.tpc.address=" + localMachine.getIp()).equals(data)) {
                   LogUtil.writeLog("robot", "", monitorInfo.getIp() + "检测正常");
                }
                CreateServerService service = new CreateServerService();
                String ip = monitorInfo.getIp();
                // Cooldown check: if the stored deadline is now or later, the agent is skipped.
                // Example: a restart at 10:00 stores 10:15, so a run at 10:10 skips the agent and
                // one at 10:16 restarts it.
                if(ipList.containsKey(ip)) {
                   LocalDateTime date = ipList.get(ip);
                   if(   LocalDateTime.now().compareTo(date) <= 0){
                       LogUtil.writeLog("robot", "", ip + " 节点未到重启时间-到期时间："+ date.toString());
                       continue;
                   }
                }
                // stops the robot running from its folder (started with -Dmonitor.home=<folder>)
                CreateServerService.remoteExeShell(monitorInfo.getIp() + "", "pkill -f 'monitor.home=" + monitorInfo.getMonitorDir() + "'", "stopAgent");
                // The next deadline is stored before the restart is attempted, so a failed restart
                // still starts the 15-minute cooldown.
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime future = now.plusMinutes(15);
                ipList.put(ip,future);
                LogUtil.writeLog("robot", "", ip + " 节点下次重启时间-到期时间："+ future.toString());
                // Each step has its own catch, so a failure while restoring catalina.sh does not
                // stop the batch restart.
                try {
                    createCatalinash(monitorInfo, ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BatchAgentReq batchStartReq = new BatchAgentReq();
                    batchStartReq.setServer(Collections.singletonList(BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()));
                    batchStartReq.setTargetPage("xxx");
                    LogUtil.writeLog("robot","",monitorInfo.getIp() + "netty失联");
                    server.batchReStartAgent(batchStartReq);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MonitorAgentService service = new MonitorAgentService();
                // The agent's HTTP port comes from its stored agent data, and the health request
                // times out after 3000 ms.
                Map<String, Object> monitoragent = service.getAgentDataByIp(monitorInfo.getIp());
                Map<String, Object> map = HttpClient.doGetAndTimeOut("http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robotHttpHealth.json", "utf-8", "9999", 3000);
                //没问题，跳过
                if (((int)map.get("code")) == 200 ) {
                    continue;
                }
                // Per the log text below, state 0 means lost contact and 2 means not started; any
                // other state leaves the agent alone.
                Integer integer = monitorAgentService.checkWebsocket(monitorInfo);
                if(integer == 2 || integer ==0){
                    LogUtil.writeLog("robot", "", monitorInfo.getIp() + " 节点状态："+ integer);
                    String ip = monitorInfo.getIp();
                    if(ipList.containsKey(ip)) {
                        LocalDateTime date = ipList.get(ip);
                        if(   LocalDateTime.now().compareTo(date) <= 0){
                            LogUtil.writeLog("robot", "", ip + " 节点未到重启时间-到期时间："+ date.toString());
                            continue;
                        }
                    }
                    LocalDateTime now = LocalDateTime.now();
                    LocalDateTime future = now.plusMinutes(15);
                    ipList.put(ip,future);
                    LogUtil.writeLog("robot", "", ip + " 节点下次重启时间-到期时间："+ future.toString());
                    BatchAgentReq batchStartReq = new BatchAgentReq();
                    batchStartReq.setServer(Collections.singletonList(BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()));
                    batchStartReq.setTargetPage("xxx");
                    LogUtil.writeLog("robot","",ip + " 节点0失联或2未启动已重启"+integer);
                    try {
                        createCatalinash(monitorInfo, ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The agent-lost warning for this IP is disabled before the restart so the
                        // planned outage does not raise it; the finally block enables it again
                        // whether the restart succeeds, times out or throws.
                        WarnDisableCache.Config.config("MonitorAgentLoseWarning",ip).disable();
                        LogUtil.writeLog("robot", "", ip + " 节点重启，屏蔽告警");
                        server.batchReStartAgent(batchStartReq);
                        // Blocks this run for up to 60 seconds for each restarted agent, which
                        // delays the rest of the loop.
                        waitAgentOnline(monitorInfo, ip);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        WarnDisableCache.Config.config("MonitorAgentLoseWarning", ip).enable();
                    }
                }
            }
        }
    }

    /**
     * 轮询检测代理是否恢复正常，最多等待 60 秒。检测到恢复后由 finally 统一启用告警。
     */
    private void waitAgentOnline(MonitorInfo monitorInfo, String ip) {
        // About 20 polls fit in the window, one every 3 seconds; the method only logs the outcome
        // and returns nothing.
        long deadline = System.currentTimeMillis() + 60 * 1000L;
        while (System.currentTimeMillis() < deadline) {
            Integer status = monitorAgentService.checkWebsocket(monitorInfo);
            if (MonitorStatusEnum.NORML.getType().equals(status)) {
                LogUtil.writeLog("robot", "", ip + " 节点重启后已恢复正常，启用告警");
                return;
            }
            try {
                Thread.sleep(3 * 1000L);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting, so the caller's finally block
                // still runs and the interruption stays visible to the caller.
                Thread.currentThread().interrupt();
                return;
            }
        }
        LogUtil.writeLog("robot", "", ip + " 节点重启后等待60秒仍未恢复，超时启用告警");
    }


    // 处理tomcatsh
    private void createCatalinash(MonitorInfo monitorInfo, String ip) throws Exception {
        // Finds the newest MASTER_ROBOT version record by update_time; an empty result makes
        // get(0) throw, and both callers catch and print that.
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);
        String version = monitorVersionLog.getVersion();
        // Only these two exact version strings trigger the catalina.sh repair; any other version
        // skips it.
        if("V5.0.9.320240814-RC".equals(version)||"V5.0.9.320240813-RC".equals(version)){
            if (PlatformConfigHelper.isTomcat() && !SystemUtils.IS_OS_WINDOWS) {
                // Runs find on the agent's bin/catalina.sh, so the success flag tells whether the
                // script exists; a false flag triggers the copy below.
                String chmodCommond = " find  " + monitorInfo.getMonitorDir() + "/bin/catalina.sh";
                CreateServerService service = new CreateServerService();
                Map<String, Object> resultChmodMap = CreateServerService.remoteExeShell(ip, chmodCommond, "catalinaLog");
                Boolean success = (Boolean) resultChmodMap.get("success");
                if (!success) {
                    MonitorRuleService monitorRuleService = new MonitorRuleService();
                    String builderSH = monitorRuleService.builderSH(monitorInfo);
                    String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "catalina.sh");
                    // The copy parameters place the local cmd/catalina.sh into the agent's bin
                    // directory, owned by root with mode 0755.
                    String param = String.format("src=%s dest=%s owner=root group=root mode=0755", filePath, monitorInfo.getMonitorDir() + "/bin/catalina.sh");
                    CreateServerService createServerService = new CreateServerService();
                    createServerService.remoteTransFile(ip, "root", RuntimeUtil.getWebAppRootPath() + File.separator + "cmd", param, monitorInfo.getMonitorDir() + "/bin/");
                    service = new CreateServerService();
                    // chmod 755 is run again after the transfer so the copied script is
                    // executable.
                    Map<String, Object> execute = CreateServerService.remoteExeShell(ip, "chmod 755 " + monitorInfo.getMonitorDir() + "/bin/catalina.sh", "catalinaLog");
                }
            }
        }
    }

}
