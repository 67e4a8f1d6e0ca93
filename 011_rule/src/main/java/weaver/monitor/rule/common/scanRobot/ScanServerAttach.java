/*
 * Runs a scheduled check that restarts monitored services on machines found to have just rebooted.
 * It marks the master node when a restart.log marker exists, and marks other nodes that report
 * true from RESTART_STATUS. Services on the marked IPs are then handled in a fixed order:
 * peripheral (around_server) services, ELK, and finally E10_MICRO business services. Each group is
 * stopped together, waits once, and is started together. The long fixed sleeps mean one run can
 * take many minutes, so the running flag keeps runs from overlapping.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ASMService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

public class ScanServerAttach extends CronScheduleRuleTemplate {

	private ServerInfoMapper serverInfoMapper;
	private ASMService asmService = new ASMService();
	
	//记录当前附件个数
	private HashMap<String, Integer> attachCount = new HashMap<String, Integer>();
	private MonitorAgentService server   = new MonitorAgentService();
	public static HashMap<String,String> pidMap=new HashMap();

	public ScanServerAttach() {
		// The mapper is looked up in the Spring context when the object is constructed, so this
		// class must be created after that context is available.
		serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
	}

    /**
     * Shared by every call to process on this instance; it is true while a run is in progress.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // 核心业务服务（微服务模式），与其余业务分两轮重启
    private static final Set<String> CORE_E10_SERVICES = new HashSet<>(Arrays.asList(
            "e10-common", "e10-base", "e10-core-business", "e10-other-business", "e10"));

    /**
     * Runs at most one doProcess at a time; a call that arrives during a run logs and returns at
     * once instead of queuing.
     */
    public void process() {
        // 防重入：上一轮未结束则本轮跳过
        if (!running.compareAndSet(false, true)) {
            logger.info("断电自启：上一轮未结束，跳过本轮");
            return;
        }
        // Resetting the flag in finally means an exception in doProcess cannot leave every later
        // run skipped.
        try {
            doProcess();
        } finally {
            running.set(false);
        }
    }

	/**
	 * Builds scan, a map from IP to true, as the set of nodes that rebooted. Every later step only
	 * acts on services whose machine IP is a key in scan, apart from the E10 case described at
	 * serverStartflage.
	 */
	private void doProcess() {
		String respon_status = null;
		Map<String,Object> req = new HashMap<>();

		HashMap<String, Boolean> scan = new HashMap<>();
		// The marker file is deleted once consumed, so the master is flagged only on the first run
		// after it appears.
		String restartLogPath = RuntimeUtil.getWebAppRootPath() + "/restart.log";
		File file = new File(restartLogPath);
		//判断文件是否存在
		if (file.exists()) {
			MonitorInfo masterInfo = server.getMasterInfo();
			//删除失败不下发 true，下轮重试
			file.delete();
			// The delete result is checked by testing exists again. If the file survived, the
			// master is left out of scan so the marker can trigger it on a later run.
			if (file.exists()) {
				logger.warn("断电自启 " + restartLogPath + " 删除失败，本轮跳过主节点自启处理，待下一轮重试 ip=" + masterInfo.getIp());
			} else {
				logger.info("断电自启" + masterInfo.getIp()  +" 服务器自启");
				scan.put(masterInfo.getIp(), true); // 主服务自启ip
			}
		}
		// Only the first page of up to 100 nodes is polled.
		PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
		List<MonitorInfo> content = pageMS.getContent();
		for (MonitorInfo monitorInfo : content) {
            try{
                // Each node is handled in its own try, so an unreachable node or bad reply only
                // skips that node.
                respon_status = HttpClient.doPostSecurityByIp("RESTART_STATUS", monitorInfo.getIp(), req, 6000000,
                        60000);
                logger.info("断电自启" + monitorInfo.getIp() + " restartStatus响应" + respon_status);

                Map<String, Object> resmap = null;
                try {
                    resmap = JsonUtil.toObjectMap(respon_status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A response that JsonUtil cannot parse leaves resmap null, and the node is not
                // flagged.
                if (resmap == null) {
                    continue;
                }

                Boolean data = (Boolean) resmap.get("data");
                if (data) {
                    logger.info("断电自启" + monitorInfo.getIp() + " 服务器自启");
                    scan.put(monitorInfo.getIp(), true); // 主服务自启ip
                }
            }catch (Exception e){
                e.printStackTrace();
            }


		}
		// With no rebooted node found, the run ends here without any sleep.
		if(scan.isEmpty()) {
		    return;
        }
		// Set to true once any peripheral service sits on a flagged IP. restartE10Batch then takes
		// every E10_MICRO server, whatever its IP.
		Boolean serverStartflage =false;
		//服务状态判断后，周边先集中停止，再统一等待，再集中启动。

        // 1.1 周边服务先判断是否需要重启，并收集待启动列表；
		logger.info("断电自启等待数据库启动2分钟");
		try {
			// A fixed two-minute pause before any service status is read.
			Thread.sleep(1000*60*2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		List<ServerInfo> aroundServers = new ArrayList<>();
		List<ServerInfo> aroundTypeServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
		if (!CollectionUtils.isEmpty(aroundTypeServers)) {
			aroundServers.addAll(aroundTypeServers);
		}
		List<ServerInfo> elkServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK");
		if (CollectionUtils.isEmpty(elkServers)) {
			elkServers = new ArrayList<>();
		}
		List<ServerInfo> allAroundServers = new ArrayList<>(aroundServers);
		allAroundServers.addAll(elkServers);
		// Any monitorstatus other than 1 on a flagged around or ELK server counts as an offline
		// agent, which adds one shared two-minute wait.
		boolean aroundAgentOffline = false;
		for (ServerInfo serverInfo : allAroundServers) {
			if(scan.containsKey(serverInfo.getMachineInfo().getIp())){
                try {
                    if (ServerAction.getInstance().getStatus(serverInfo.getId()).getMonitorstatus().intValue() == 1) {
                        continue;
                    }
                    aroundAgentOffline = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
		if (aroundAgentOffline) {
			logger.info("断电自启 代理失联，统一等待2分钟");
			try {
				Thread.sleep(1000*60*2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}

		List<ServerInfo> aroundWaitStart = new ArrayList<>();
		List<ServerInfo> elkWaitStart = new ArrayList<>();
		// Only peripheral servers affect serverStartflage; the ELK loop below does not set it.
		for (ServerInfo serverInfo : aroundServers) {

			if(scan.containsKey(serverInfo.getMachineInfo().getIp())){
				serverStartflage =true;
				if (stopIfNeedRestart(serverInfo, "周边")) {
					aroundWaitStart.add(serverInfo);
				}
			}
		}
		// ELK servers are stopped now, but their start is deferred to after the peripheral start
		// wait.
		for (ServerInfo elkServer : elkServers) {
			if (scan.containsKey(elkServer.getMachineInfo().getIp()) && stopIfNeedRestart(elkServer, "周边")) {
				elkWaitStart.add(elkServer);
			}
		}

		// 1.2 统一等待，集中启动周边服务
		if (!aroundWaitStart.isEmpty() || !elkWaitStart.isEmpty()) {
			logger.info("断电自启 本轮停止 " + aroundWaitStart.size() + " 个周边服务、" + elkWaitStart.size() + " 个 ELK 组件，统一等待90秒后启动");
			try {
				Thread.sleep(1000 * 90);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			logger.info("断电自启 统一启动 " + aroundWaitStart.size() + " 个周边服务");
			// Only peripheral services start after the 90-second wait; ELK waits in elkWaitStart.
			for (ServerInfo waitStartServer : aroundWaitStart) {
				HashMap<String, Object> serverInfoMap = new HashMap<>();
				serverInfoMap.put("id", waitStartServer.getId());
				logger.info("断电自启启动  server" + JSONObject.toJSONString(waitStartServer));
				ServerAction.getInstance().startServer(serverInfoMap);
			}
		}

        // 1.3 周边启动后统一等待2分钟，再处理 ELK 及微服务/单体
        logger.info("断电自启等待周边启动2分钟");
        // This two-minute wait always happens once scan is non-empty, even if nothing was stopped.
        try {
            Thread.sleep(1000 * 60 * 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

		// 2.1 再单独处理 ELK，失败不阻塞其他组件
		for (ServerInfo elkServer : elkWaitStart) {
			// A failed ELK start is logged and the loop moves on to the next ELK server.
			try {
				HashMap<String, Object> elkServerMap = new HashMap<>();
				elkServerMap.put("id", elkServer.getId());
				logger.info("断电自启启动 elk  server" + JSONObject.toJSONString(elkServer));
				ServerAction.getInstance().startServer(elkServerMap);
			} catch (Exception e) {
				logger.error("断电自启启动 elk 异常，跳过该组件：" + elkServer.getServerName(), e);
			}
		}

		// 2.2 单体场景先处理 E10 再处理其余服务，微服务场景按核心/其余业务分两轮
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
        boolean standAlone = NacosService.isStandAlone();
        // Standalone makes two passes over the same list. The first takes only the server named
        // exactly E10 and waits 30 minutes after starting it; the second takes all servers.
        if (standAlone) {
            List<ServerInfo> E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByType("E10_MICRO");
            // E10 is also in the second pass, but stopIfNeedRestart leaves it alone there if its
            // status by then is 6 or 3.
            checkE10Server(scan, serverStartflage, E10_MICRO, true);
            checkE10Server(scan, serverStartflage, E10_MICRO, false);
        } else {
            // 微服务：核心业务服务与其余业务服务各成一轮
            List<ServerInfo> E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByType("E10_MICRO");
            List<ServerInfo> coreServers = new ArrayList<>();
            List<ServerInfo> otherServers = new ArrayList<>();
            // Servers are split by name against CORE_E10_SERVICES, so core services are stopped
            // and started before the rest. Neither batch waits after starting.
            for (ServerInfo serverInfo : E10_MICRO) {
                if (isCoreE10Service(serverInfo.getServerName())) {
                    coreServers.add(serverInfo);
                } else {
                    otherServers.add(serverInfo);
                }
            }
            restartE10Batch(scan, serverStartflage, coreServers, "核心业务服务", 0);
            restartE10Batch(scan, serverStartflage, otherServers, "其余业务服务", 0);
        }
	}

    /*
     * 判断服务是否需要重启并停止；需要时返回true（等待本轮统一启动），否则返回false
     */
    private boolean stopIfNeedRestart(ServerInfo serverInfo, String label) {
        // Defaults to 1 so that a failed status lookup treats the service as needing a restart.
        // For example, if getStatus throws, 1 is neither 6 nor 3, so the service is stopped.
        Integer serverstatus = 1;
        try {
            serverstatus = ServerAction.getInstance().getStatus(serverInfo.getId()).getServerstatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The value is compared as a string, so a null status becomes "null" and falls through to
        // the stop path.
        if ("6".equals(serverstatus + "") || "3".equals(serverstatus + "")) {
            logger.info("断电自启  " + label + "server" + serverInfo.getServerName() + serverInfo.getServerUrl()
                    + "服务正常，服务状态" + serverstatus);
            return false;
        }
        logger.info("断电自启 " + JSONObject.toJSONString(serverInfo));
        HashMap<String, Object> serverInfoMap = new HashMap<>();
        serverInfoMap.put("id", serverInfo.getId());
        // Only stops the service; the caller starts it after a shared wait. A true return means
        // the caller now owns starting it.
        ServerAction.getInstance().stopServer(serverInfoMap);
        logger.info("断电自启停止  server" + JSONObject.toJSONString(serverInfo));
        return true;
    }

    private boolean isCoreE10Service(String serverName) {
        // Trims and lowercases the name, so " E10 " matches "e10". A null name is never core.
        return serverName != null && CORE_E10_SERVICES.contains(serverName.trim().toLowerCase());
    }

    /*
     * 对一批业务服务执行"停止 -> 等待 -> 启动"：集中停止后统一等待60秒再集中启动；
     * afterStartSleepMillis>0时启动完成后再等待。
     */
    private void restartE10Batch(HashMap<String, Boolean> scan, Boolean serverStartflage,
            List<ServerInfo> servers, String batchName, long afterStartSleepMillis) {
        // An empty or null list returns before any wait.
        if (CollectionUtils.isEmpty(servers)) {
            return;
        }
        List<ServerInfo> targets = new ArrayList<>();
        boolean agentOffline = false;
        for (ServerInfo serverInfo : servers) {
            // When serverStartflage is false, a server is considered only if its machine IP is in
            // scan.
            if (!serverStartflage && !scan.containsKey(serverInfo.getMachineInfo().getIp())) {
                continue;
            }
            targets.add(serverInfo);
            try {
                // Any target whose monitorstatus is not 1, or whose status lookup throws, does not
                // stop the batch. An offline agent adds one two-minute wait for the whole batch.
                if (ServerAction.getInstance().getStatus(serverInfo.getId()).getMonitorstatus().intValue() != 1) {
                    agentOffline = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        if (agentOffline) {
            logger.info("断电自启 " + batchName + "：存在失联代理，统一等待2分钟");
            sleepQuietly(1000 * 60 * 2);
        }
        List<ServerInfo> waitStart = new ArrayList<>();
        for (ServerInfo serverInfo : targets) {
            if (stopIfNeedRestart(serverInfo, "业务")) {
                waitStart.add(serverInfo);
            }
        }
        // If every target is already in status 6 or 3, the batch ends without the 60-second wait.
        if (waitStart.isEmpty()) {
            return;
        }
        logger.info("断电自启 " + batchName + "：本轮停止 " + waitStart.size() + " 个，统一等待60秒后启动");
        sleepQuietly(1000 * 60);
        for (ServerInfo serverInfo : waitStart) {
            HashMap<String, Object> serverInfoMap = new HashMap<>();
            serverInfoMap.put("id", serverInfo.getId());
            logger.info("断电自启启动  server" + JSONObject.toJSONString(serverInfo));
            ServerAction.getInstance().startServer(serverInfoMap);
        }
        // Only the standalone E10 pass passes a non-zero value, 1000*60*30, which gives a
        // 30-minute wait.
        if (afterStartSleepMillis > 0) {
            logger.info("断电自启 " + batchName + "：启动完成，等待 " + afterStartSleepMillis / 60000 + " 分钟");
            sleepQuietly(afterStartSleepMillis);
        }
    }

    /**
     * An interrupt ends the wait early and restores the thread's interrupt flag. Later
     * sleepQuietly calls then return at once.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void checkE10Server(HashMap<String, Boolean> scan, Boolean serverStartflage,
			List<ServerInfo> e10_MICRO, Boolean E10server) {
        List<ServerInfo> batch = new ArrayList<>();
        for (ServerInfo serverInfo : e10_MICRO) {
            // The match is case-sensitive and exact, unlike isCoreE10Service, so a server named
            // "e10" is skipped in the E10-only pass.
            if (E10server && !"E10".equals(serverInfo.getServerName())) {
                continue;
            }
            batch.add(serverInfo);
        }
        // E10单体启动完成后额外等待30分钟再进下一轮
        restartE10Batch(scan, serverStartflage, batch, E10server ? "E10单体" : "其余业务服务",
                E10server ? 1000 * 60 * 30 : 0);
	}
}
