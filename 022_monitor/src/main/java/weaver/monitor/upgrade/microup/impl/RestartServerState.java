/*
 * Runs the restart phase of an upgrade task as a singleton State, and rejects every other state
 * operation with a failure JSON. restartServer, which continueExecute also reaches, walks the
 * task's selected servers in order. For each one it writes a finish flag and applies JVM settings,
 * then restarts the server on a background thread and cleans its temp files. On the first server
 * of the first batch it also processes config files, tries the JDK package step, updates IM
 * properties and runs upgrade hooks. restart4Thread records each restart outcome in
 * TaskManager.restartServerReturnMap, and waitRestartServerFinish reads that map to decide whether
 * to restart a failed server again. The task's currentIndex holds progress, so a resumed call
 * starts again at the server that failed.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import hotswap.HookExecutionException;
import hotswap.HookUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.JdkVersionQueryService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundService.impl.JdkUpgrader;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.PackageCategoryEnum;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.HookExecuteSupport;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.tools.JvmConfigUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * One shared instance serves every task. All per-run data lives in the UpTask that the request
 * names, apart from inherited fields such as percent, taskManager and the loggers.
 */
public class RestartServerState extends State {
	/**
	 * The private constructor and the eager static instance make getInstance the only way to reach
	 * this state.
	 */
	private RestartServerState() {
	}

	private static RestartServerState instance=new RestartServerState();

	public static RestartServerState getInstance() {
		return instance;
	}

	private static Logger logger=LogManager.getLogger(RestartServerState.class);

	/**
	 * Task creation is not allowed in this phase. Element 1 of the stack trace is normally this
	 * method's own frame, so the failure message names the rejected operation.
	 */
	@Override
	public JSONObject createTask(HttpServletRequest request) {
		//RestartServerState 无法执行创建任务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * Rejected like the other non-restart operations; only restartServer and continueExecute do
	 * work in this state.
	 */
	@Override
	public JSONObject startUpgrade(HttpServletRequest request) {
		//RestartServerState 无法执行启动升级
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject stopUpgrade(HttpServletRequest request) {
		//RestartServerState 无法执行关闭任务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject uploadPackage(HttpServletRequest request) {
		//RestartServerState 无法上传升级包
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject weaverPackageUpNext(HttpServletRequest request) {
		//RestartServerState 无法weaver升级包升级
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject verifyCheckCode(HttpServletRequest request) {
		//RestartServerState 无法验证校验码
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject getAllServers(HttpServletRequest request) {
		//RestartServerState 无法获取所有服务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject selectServers(HttpServletRequest request) {
		//RestartServerState 无法选择服务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject transferPackage(HttpServletRequest request) {
		//RestartServerState 无法转移升级包
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}
	/**
	 * Marked synchronized on the singleton, so two requests never run the restart loop at the same
	 * time. A non-null result returned from inside the loop stops processing, and
	 * upTask.currentIndex stays on the server that failed. A later call with a non-blank
	 * operationType then resumes from that server and repeats its steps from the top.
	 */
	@Override
	public synchronized JSONObject restartServer(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // The task id comes from a request attribute, not a parameter. If it is missing, the call
        // ends before any state changes.
        if(Util.isBlank(taskId)){
			return failed("未找到要升级的任务!");
		}

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		if(upTask==null){
			return failed("后台未找到本次升级的进程,请重新升级!");
		}
		// The shared result map is cleared first. waitRestartServerFinish treats a missing entry
		// as "restart thread still running", so entries left from an earlier run would be misread
		// as finished restarts.
		TaskManager.restartServerReturnMap.clear();
        // 从请求中获取操作类型
        String operationType = Util.null2String((request.getAttribute("operationType")));

        WebSocketUtil webSocket = upTask.webSocket;
        // The list is a copy of the running selection, which keeps the index-based loop stable
        // even if the task's own list changes.
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
		JSONObject resObj = null;
        int total = selectedServerIds.size();
		// A blank operationType means a fresh run from the first server. Any other value resumes
		// at the stored 1-based currentIndex. Example: if cleanup failed on server 3 of 5,
		// currentIndex is 3 and the loop restarts at list position 2.
		int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
		upTask.setCurrentIndex(index);
		Set<String> delayRestartServerIds = new HashSet<>();//存放需要标记delayRestart的服务
		// Holds only when the setting is "1", the selected-server list has more than one entry,
		// and at least two processes carry the front service name. limit(2) stops the count once
		// two are found. When it is false, the front service is skipped later rather than
		// deferred.
		boolean needRestartFrontServer = "1".equals(UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0")) && !Util.isEmpty(upTask.getSelectedServerIdsList()) && upTask.getSelectedServerIdsList().size()>1 && upTask.getUpProcessMap().values().
				stream().map(UpProcess::getUpServerInfo).filter(Objects::nonNull).map(UpServerInfo::getServerName).filter(Objects::nonNull).filter(n->n.equalsIgnoreCase("e10-front")).limit(2).count()>1;//前端没在升级列表或者只有一个服务，不走延迟重启这个逻辑
		try {
			// The loop starts at index-1 because index is 1-based. The loop counter i and index
			// advance separately: index only moves after a successful cleanup.
			for (int i = index-1; i < total; i++) {
                String serverId = selectedServerIds.get(i);
				UpProcess upProcess = upTask.getUpProcessById(serverId);
				UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                String ip = upServerInfo.getMachineInfo().getIp();
				// Progress share per server, times the task's base, plus the offset already
				// reached. Example: total 4, percentBase 40, percent 50, index 2 gives
				// 0.25*40*2+50 = 70.
				percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
				WSMsgBody wsMsgBody;
				//如果是oauth类型的,就不立即重启了,需要等其他服务启动完成再启动
				if(upServerInfo.getServerName().equalsIgnoreCase("weaver-intunifyauth-backserver")&&NacosService.isStandAlone()){
					delayRestartServerIds.add(serverId);
					wsMsgBody = buildWsMsg(upServerInfo).change("重启服务",
							"存在依赖启动服务，延迟重启已升级服务:"+upServerInfo.getServerName(), percent, index, total);
				}else if(needRestartFrontServer&&upServerInfo.getServerName().equalsIgnoreCase("e10-front")){
                    delayRestartServerIds.add(serverId);
					wsMsgBody = buildWsMsg(upServerInfo).change("重启服务",
							"存在依赖启动服务，延迟重启已升级服务:"+upServerInfo.getServerName(), percent, index, total);
                }else{
					wsMsgBody = buildWsMsg(upServerInfo).change("重启服务",
							"开始重启已升级服务:" + upServerInfo.getServerName(), percent, index, total);
				}
				webSocket.send(wsMsgBody, UpTask.targetPage, 20);
				//启动服务之前，创建文件 UpgradeFinishFlag.txt ，添加当前时间
				String webInfDir = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/");
				// Servers on the monitor master host get the flag file through the local file
				// system. Other servers get it through RemoteFileUtil, keyed by machine id. In
				// both cases it is written only if the WEB-INF directory exists.
				if(1 == upProcess.getInMonitorMaster()){
					if(new File(webInfDir).exists()){
						FileUtil.writeToFile(webInfDir + File.separator + "UpgradeFinishFlag.txt", Arrays.asList(TimeUtil.getCurrentTimeString()));
					}
				}else if(RemoteFileUtil.exists(webInfDir,ip)){
					RemoteFileUtil.writeToFile(webInfDir + File.separator + "UpgradeFinishFlag.txt", TimeUtil.getCurrentTimeString(),upServerInfo.getMachineInfo().getId());
				}

				// True when this call is retrying a hook run that failed before. The one-time
				// steps below are then not repeated; only the hooks run again.
				boolean resumeHookPhase = HookExecuteSupport.isResumingFailedHook(upTask, operationType);
				// 只在第一次升级时执行配置文件处理
				if(upTask.getCurrentBatch() == 1 && index == 1 && !resumeHookPhase) {
					try {
						JSONObject configRes;
						webSocket.send(wsMsgBody.change("配置文件处理",
                                "重启前检查配置文件...", percent, index, total), UpTask.targetPage, 20);
						// A failed config result is returned as it is. This ends the request with
						// currentIndex still at 1, so a retry runs this block again.
						configRes = checkConfigFile(request);
						if (configRes.getIntValue("status") != 1) {
                            return configRes;
                        } else {
							webSocket.send(wsMsgBody.change("配置文件处理成功",
                                    "配置文件处理成功", percent, index, total), UpTask.targetPage, 20);
							// Errors from the JDK step are caught, reported and ignored. The
							// step's own result is not checked, and every path in it returns
							// success, so it never stops the restart.
							try {
								upgradeJdkWithUpgradePackageIfNeeded(upTask, webSocket, wsMsgBody, index, total);
							} catch (Exception e) {
								logger.error("weaver-bisheng-sdk升级异常：", e);
								webSocket.send(wsMsgBody.change("weaver-bisheng-sdk升级",
										"weaver-bisheng-sdk升级异常已跳过：" + e.getMessage(), percent, index, total), UpTask.targetPage, 20);
							}
						}
					} catch (Exception e) {
						// Config exceptions are wrapped and rethrown, so the outer catch turns
						// them into a generic post-upgrade failure.
						throw new Exception("配置文件处理异常:" + e);
					}

					try {
						// The IM property update is skipped only when this setting matches "1"
						// through encryptEquals.
						if (!UpSettingEnum.DONT_UPDATE_IMPROP_AFTER_UPGRADE.encryptEquals("1")) {
							ImServerAction imServerAction = ImServerAction.getInstance();
							UpPackageFile upg = upTask.getUpgradePackages().get(0);
							String sysVersion = upg.getSysVersion();
							// The version from the environment is used only for non-baseline
							// packages without a version. A baseline package with a blank version
							// passes its blank value through.
							if (Util.isBlank(sysVersion) && !PackageTypeEnum.BASE_LINE.equals(upg.getPgType())) {
								taskManager.reloadEnvInfo();
								sysVersion = taskManager.envInfo.getSysVersion();
								uplogger.info("未获取到升级包："+upg.getPgFileName()+"中的系统版本号，该升级包为非基线升级，使用当前环境中的系统版本号："+sysVersion);
							} else {
								uplogger.info("获取到升级包："+upg.getPgFileName()+"中的系统版本号："+sysVersion);
							}
							ImServerAction.UpdateImPropResult result = imServerAction.updateImPropAfterUpgrade(sysVersion);
							if(result.isSuccess()){
								uplogger.info("重启前更新IM配置成功：" + result.getMsg());
							}else{
								// A failed IM update ends the request. Because hooks have not run
								// yet, a retry repeats the IM update as well.
								return failed("重启前更新IM配置失败："+result.getMsg());
							}
						}
					}catch(Exception ex) {
						ex.printStackTrace();
						return failed("重启前更新IM配置出现异常："+ex.getMessage());
					}
				}

				// Unlike the one-time steps, hooks also run when resuming a failed hook phase. A
				// non-null result means failure or a missing context, and the request stops.
				if (upTask.getCurrentBatch() == 1 && index == 1) {
					JSONObject hookRes = executeUpgradeHooks(upTask, webSocket, wsMsgBody, index, total, operationType);
					if (hookRes != null) {
						return hookRes;
					}
				}
				// This map carries the id and name to restart4Thread and on to action.stopServer
				// and action.startServer, which may add keys to it.
				Map<String, Object> requestMap = new HashMap<>();
				requestMap.put("id", upServerInfo.getServerId());
				requestMap.put("serverName", upServerInfo.getServerName());

				// JVM handling is attempted only when JvmConfigUtil reports no reason to disable
				// it.
				if (JvmConfigUtil.getDisabledReason(false) == null) {
					// Detection runs only while the process is not yet flagged. Once set, the flag
					// stays on the UpProcess, so a resumed run reapplies the config without
					// comparing again. A detection exception counts as "no change".
					if (!upProcess.isJvmConfigChanged()) {
						try {
							List<JvmConfigUtil.JvmConfigItem> items = loadJvmConfigItems(upTask);
							if (!items.isEmpty()) {
								JvmConfigUtil.MergedConfig merged = JvmConfigUtil.mergeForServer(items, upServerInfo);
								if (merged != null) {
									boolean isMasterCheck = 1 == upProcess.getInMonitorMaster();
									List<String> curJvms = JvmConfigUtil.getCurrentJvms(upServerInfo, isMasterCheck);
									if (JvmConfigUtil.hasDiff(merged, curJvms)) {
										upProcess.setJvmConfigChanged(true);
										uplogger.info("服务[" + upServerInfo.getServerName() + "]检测到JVM参数需修改，标记为需改JVM并强制重启", true);
									}
								}
							}
						} catch (Exception e) {
							logger.warn("服务[" + upServerInfo.getServerName() + "]判断是否需改JVM异常，按不修改处理", e);
						}
					}
					//如果当前服务修改过JVM参数,则修改JVM参数
					if (upProcess.isJvmConfigChanged()) {
						try {
							uplogger.info("\n\n");
							webSocket.send(wsMsgBody.change("配置JVM参数",
									"开始为服务[" + upServerInfo.getServerName() + "]配置JVM参数", percent, index, total),
									UpTask.targetPage, 20);
							JvmConfigUtil.MergedConfig merged = JvmConfigUtil.mergeForServer(
									loadJvmConfigItems(upTask), upServerInfo);
							if (merged != null) {
								boolean isMasterConfig = 1 == upProcess.getInMonitorMaster();
								JSONObject jvmRes = JvmConfigUtil.configJvm(upServerInfo, merged, taskId, isMasterConfig);
								if (jvmRes.getIntValue("status") != 1) {
									if (UpSettingEnum.SKIP_JVM_CONFIG_BLOCK.encryptEquals("1")) {
										uplogger.info("已使用快速秘钥跳过JVM配置阻塞，记录报错服务：" + upServerInfo.getServerName(), true);
										upTask.addJvmConfigFailedServer(upServerInfo.getServerName());
									} else {
										JSONObject fail = failed(jvmRes.getString("message")
												+ "。可申请快速秘钥跳过（跳过后该服务JVM参数不修改，升级继续）");
										return fail;
									}
								}
							}
						} catch (Exception e) {
							logger.error("服务[" + upServerInfo.getServerName() + "]配置JVM参数异常", e);
							if (UpSettingEnum.SKIP_JVM_CONFIG_BLOCK.encryptEquals("1")) {
								uplogger.info("已使用快速秘钥跳过JVM配置阻塞，记录报错服务：" + upServerInfo.getServerName()
										+ "，异常：" + e.getMessage(), true);
								upTask.addJvmConfigFailedServer(upServerInfo.getServerName());
							} else {
								return failed("服务[" + upServerInfo.getServerName() + "]配置JVM参数异常："
										+ e.getMessage() + "。可申请快速秘钥跳过");
							}
						}
					}
				}

				// The branch order matters. The front service, when not deferred, is skipped even
				// if its JVM flag is set. A changed JVM config forces a restart even when
				// getNeedRestartServer is false.
				if ("e10-front".equalsIgnoreCase(upServerInfo.getServerName()) && !needRestartFrontServer) {
					webSocket.send(wsMsgBody.change("重启服务",
                            "前端服务无需重启，已跳过", percent, index, total), UpTask.targetPage, 10);
                } else if (upServerInfo.isSpecial()) {
					webSocket.send(wsMsgBody.change("升级后重启服务", "专项服务无需重启，已跳过", percent, index, total), UpTask.targetPage, 10);
				} else if (upProcess.isJvmConfigChanged()) {
					webSocket.send(wsMsgBody.change("重启服务",
                            "该服务已修改JVM参数，必须重启生效", percent, index, total), UpTask.targetPage, 10);
					
					//如果当前服务不需要立即重启,则跳过
					if(!delayRestartServerIds.contains(serverId)){
						restart4Thread(requestMap);
					}
				} else if(!upProcess.getNeedRestartServer()){
					webSocket.send(wsMsgBody.change("升级后重启服务",
							"该服务升级过程无需启停，已跳过", percent, index, total), UpTask.targetPage, 10);
                }else {
					//如果当前服务不需要立即重启,则跳过
					if(!delayRestartServerIds.contains(serverId)){
						restart4Thread(requestMap);
					}
                }

				//如果当前升级服务重启之后就调用 清理升级临时文件接口
				int isMonitorMaster = upProcess.getInMonitorMaster();
				webSocket.send(wsMsgBody.change("清理升级临时文件",
                        "开始清理升级临时文件...", percent, index, total), UpTask.targetPage, 20);
				// Master-host servers clean up in-process. Others get a secured POST to the remote
				// upgrade robot with the upload and unzip paths, and the parsed response replaces
				// resObj.
				if(1 == isMonitorMaster){
					resObj = cleanUpgradeTempFiles(upProcess);
				}else{
					Map<String, Object> requestParam = new HashMap<>();
					requestParam.put("uploadDirPath", upProcess.getUploadDirPath());
					requestParam.put("unzipTempPath", GCONSTUClient.getUnzipTempPath(serverId));
					requestParam.put("upServerInfo", upServerInfo.toJSONObject());
					String resp = HttpClient.doPostSecurity("cleanUpgradeTempFiles", "e-monitor-robot-upgrade", ip, requestParam,889032704,24*3600*1000);
					resObj = JSON.parseObject(resp);
				}

				// If the task was removed during this server's work, the result carries
				// dontNeedRetryBtn so the page offers no retry.
				if(taskManager.getUpTaskByTaskId(taskId) == null){
					resObj = failed("当前任务:" + taskId + "已经被取消！");
					resObj.put("dontNeedRetryBtn", 1);
					return resObj;
				}
				// A failed cleanup returns before index advances. continueExecute therefore
				// re-runs this server, including its restart.
				if (resObj.getIntValue("status") != 1) {
					resObj.put("continue", "选择继续,系统将尝试再次清理临时文件");
					resObj.put("retry", "选择重试,系统将尝试再次重新清理临时文件");
					return resObj;
				} else {//如果当前启动的是任务的最后一个服务,则清理versionTemp目录
					// index stops at total, so currentIndex never passes the server count.
					// Example: with 3 servers, index stays 3 after the third one.
					if(index!=total){
						index++;
						upTask.setCurrentIndex(index);
					}
					// Only servers that reach this point are marked FINISH in the repository.
					// Timed-out servers are handled elsewhere.
					upProcessRepository.updateProcessStatus(serverId,taskId, UpProcess.ProcessStatusEnum.FINISH);
					// The shared version temp directory is removed after the last server of the
					// last batch. After that, loadJvmConfigItems and the hook path can no longer
					// read from it, which is why JVM items are cached on the task.
					if(isTaskLastServer(upTask, index, total)) {
						//移除versionTemp文件
						File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
						if (unzipVersionTemp.exists()) {
							UpFileUtil.deleteFileWithForce(unzipVersionTemp.getAbsolutePath(), true);
						}
					}
				}
				webSocket.send(wsMsgBody.change("清理升级临时文件",
                        "清理升级临时文件结束...", percent, index, total), UpTask.targetPage, 20);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("",e);
			return failed("升级完成后处理异常" + e);
		}
		// Set only on the first pass. waitRestartServerFinish measures elapsed minutes from this
		// value, so a resumed run keeps the original start time.
		if (upTask.getRestartTime() == 0) {
			upTask.setRestartTime(System.currentTimeMillis());
		}
		//刷新国际化缓存
		UpHelper.refreshI18nCache();

		// 根据批次策略进行区分处理
		if (upTask.getUpPolicy() != UpPolicyEnum.DEFAULT && upTask.getCurrentBatch() < upTask.getSelectedServerIdsList().size()) {
			//如果都是分批升级，且当前还没走完所有批次，那么此处就需要检测服务状态了（如果是批次升级且当前批次走完了，那么直接就执行后续步骤就行了）
			List<String> needRestartServerIds = new ArrayList<>(selectedServerIds);
			// Deferred servers are not restarted yet, so they are left out of the first wait.
			if (delayRestartServerIds.size() > 0) {
				needRestartServerIds.removeAll(delayRestartServerIds);
			}
			//等待服务为isRunning状态
			JSONObject waitResJson = waitRestartServerFinish(needRestartServerIds, taskId);
			if (waitResJson.getIntValue("status") != 1) {
				return waitResJson;
			}
			//判断服务是否被终止
			if (!taskManager.isTaskExists(taskId)) {
				return failed("当前任务:" + taskId + "已经被取消！");
			}
			//延迟启动的服务分两批顺序启动，e10-front在最后一批
			List<Set<String>> restartBatch4All = new ArrayList<>();
			Set<String> restartBatch4Front = new HashSet<>();
			if (delayRestartServerIds.size() > 0) {
				for (String serverId : delayRestartServerIds) {
					if (upTask.getUpProcessById(serverId).getUpServerInfo().getServerName().equalsIgnoreCase("e10-front")) {
						restartBatch4Front.add(serverId);
					}
				}
			}
			// Removing the front ids changes delayRestartServerIds itself, so that set becomes the
			// first group.
			delayRestartServerIds.removeAll(restartBatch4Front);
			restartBatch4All.add(delayRestartServerIds);
			restartBatch4All.add(restartBatch4Front);
			for (Set<String> restartBatch : restartBatch4All) {
				if (Util.isEmpty(restartBatch)) {
					continue;
				}
				//进行延时启动的逻辑
				webSocket.send(new WSMsgBody().change("重启服务",
                        "本次升级检测到存在服务需要延迟启动,预计1分钟后开始启动需要延迟启动的服务...", (float) 100, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);

				try {
					// A fixed one-minute pause comes before each non-empty group. An interrupt
					// only cuts the pause short.
					Thread.sleep(1000*60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				for(String serverId:restartBatch){
					Map<String, Object> requestMap = new HashMap<>();
					requestMap.put("id", serverId);
					requestMap.put("serverName", upTask.getUpProcessById(serverId).getUpServerInfo().getServerName());
					restart4Thread(requestMap);
				}
				// The restart time is reset so the next wait counts timeouts for this group only,
				// not from the first restart.
				upTask.setRestartTime(System.currentTimeMillis());
				//等待服务为isRunning状态
				JSONObject waitDelayResJson = waitRestartServerFinish(new ArrayList<>(restartBatch), taskId);
				if (waitDelayResJson.getIntValue("status") != 1) {
					return waitDelayResJson;
				}
			}
		} else if (delayRestartServerIds.size() > 0) {
			// 创建异步任务处理所有需要延时启动的服务
			new Thread(() -> {
				try {
					// The thread works on its own copies of the id sets. Once the request returns,
					// results appear only in the log.
					List<String> localDelayRestartServerIds = new ArrayList<>(delayRestartServerIds);
					// 等待主线程已启动的服务启动完成
					List<String> needRestartServerIds = new ArrayList<>(selectedServerIds);
					if (localDelayRestartServerIds.size() > 0) {
						needRestartServerIds.removeAll(localDelayRestartServerIds);
					}

					// 在异步线程中等待服务启动完成
					JSONObject waitResJson = waitRestartServerFinishForThread(needRestartServerIds, taskId);
					if (waitResJson.getIntValue("status") != 1) {
						uplogger.info("异步等待服务重启完成失败！返回结果：" + waitResJson.toJSONString());
					}

					if (localDelayRestartServerIds.size() > 0) {
						uplogger.info("任务" + taskId + "本次升级检测到存在服务需要延迟启动,预计1分钟后开始启动需要延迟启动的服务...");

						try {
							Thread.sleep(1000 * 60);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						for (String serverId : localDelayRestartServerIds) {
							Map<String, Object> requestMap = new HashMap<>();
							requestMap.put("id", serverId);
							// The server name comes from the server info manager, not upTask,
							// because the task may be gone by the time this runs.
							requestMap.put("serverName", upServerInfoManager.getServerInfosByID(serverId).get(0).getServerName());
							restart4Thread(requestMap);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			try {
				uplogger.info("检测到存在需要延时启动的服务，即将异步处理处理，服务实际启动情况请在“服务启停”菜单中查看 ...");
				// The main thread waits one minute, then reports a cancellation if the task was
				// removed while it slept.
				Thread.sleep(1000*60);
				//判断服务是否被终止
				if (!taskManager.isTaskExists(taskId)) {
					return failed("当前任务:" + taskId + "已经被取消！");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The JVM failure summary is logged once: for the default policy, or when the current
		// batch is the last one.
		if(!upTask.getJvmConfigFailedServers().isEmpty()
				&& (upTask.getUpPolicy() == UpPolicyEnum.DEFAULT || upTask.getCurrentBatch() >= upTask.getSelectedServerIdsList().size())){
			uplogger.info("【JVM参数配置汇总】本次升级有"+upTask.getJvmConfigFailedServers().size()
					+"个服务的JVM参数配置失败（已通过快速秘钥跳过，这些服务的JVM参数未修改）："
					+String.join("、", upTask.getJvmConfigFailedServers())
					+"。请排查失败原因，升级完成后手动配置JVM参数或重新执行JVM升级包。", true);
		}
		
		// This progress message is sent even when the final batch is done. The result is always
		// success at this point.
		webSocket.send(new WSMsgBody().change("重启服务",
                "当前批次升级完成，即将进入下一批次升级", (float) 100, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
		return successed("启动服务成功!");
	}

	/**
	 * 判断是否需要手动跳过启动流程
	 *
	 * @param upServerInfo
	 * @return
	 */
	private boolean isManualSkip(UpServerInfo upServerInfo) {
		try {
			String manualSkipRestartServer = UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getPropVal("");
			if(manualSkipRestartServer.contains("_")){
				manualSkipRestartServer = manualSkipRestartServer.split("_")[0];
			}
			if (Util.isNotBlank(manualSkipRestartServer) && manualSkipRestartServer.trim().equals(upServerInfo.getServerName())) {
				//移除配置
				PropUtil.remove(GCONSTUClient.upgradeSettingPath,UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getKey());
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	/**
	 * Polls every pending server about once a minute until each one is running, skipped by hand,
	 * or timed out. It also keeps restarting servers whose restart thread recorded an error, and
	 * stops as soon as the task disappears.
	 */
	public JSONObject waitRestartServerFinish(List<String> needRestartServers, String taskId) {
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
		List<String> waitSuccessServers = new ArrayList<>(needRestartServers);
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;

        // Minutes after which a slow start adds a contact hint to the message. Unlike the
        // configured timeout, this never removes a server.
        long restartErrorMaxTime = 40;
		try {
			while (waitSuccessServers.size() > 0) {
				// 已经等待服务启动时间
				long restartSpendTime = (System.currentTimeMillis() - upTask.getRestartTime()) / 1000 / 60;
				for (Iterator<String> iterator = waitSuccessServers.iterator(); iterator.hasNext(); ) {
					String serverId = iterator.next();
					UpProcess upProcess = upTask.getUpProcessById(serverId);
					UpServerInfo upServerInfo = upProcess.getUpServerInfo();
					JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);

					WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change("重启服务", "等待服务重启完成");
					// The auto-skip timeout is reread for every server on every pass, so a change
					// takes effect without a restart. A blank or unparsable value leaves it at 0,
					// which disables auto-skip.
					String autoSkipRestartErrorServerMinuteTime = UpSettingEnum.AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME.getPropVal("");
					long maxTimeOut = 0;
					if (!Util.isEmpty(autoSkipRestartErrorServerMinuteTime)) {
						try {
							maxTimeOut = Long.parseLong(autoSkipRestartErrorServerMinuteTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (statusJson.getIntValue("status") == 1) {
						String msg = "启动成功！服务[" + upServerInfo.getServerName() + "]状态：" + statusJson.getString("message");
						webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
						iterator.remove();
					} else if (isManualSkip(upServerInfo)) {
						//人工干预强制跳过
						String msg = "人工干预强制跳过等待服务重启：" + upServerInfo.getMachineInfo() + "，不再等待服务重启完成";
						webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
						iterator.remove();
					} else {
						// No map entry means the restart thread has not reported yet. Forcing
						// serverStatus 4 keeps the re-restart branch from firing on a status the
						// thread may still change.
						if (!TaskManager.restartServerReturnMap.containsKey(serverId)) {
							statusJson.put("serverStatus", 4);
							statusJson.put("message", "服务启动中（wait result）");
						}
						int serverStatus = statusJson.getIntValue("serverStatus");
						String startFailedReason = Util.null2String(statusJson.getString("startFailedReason"));
						//如果启动超过x分钟，跳过当前等待环节
						if (maxTimeOut > 0 && restartSpendTime >= maxTimeOut) {
							iterator.remove();
							String msg = "当前服务[" + upServerInfo.getServerName() + "]重启时间（" + restartSpendTime
									+ "分钟）已超过设定的等待时间（" + maxTimeOut + "分钟）,将自动跳过当前服务升级";
							webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
							//通过任务管理，将当前服务标记为报错
							upTask.removeUpgradeServer(upServerInfo.getServerName());
							upTask.getAutoSkipErrorRestartServerIds().add(serverId);
							upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
							upProcessRepository.updateProcessStatus(serverId,taskId, UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
						} else {
							String msg = "等待服务启动，[" + upServerInfo.getServerName() + "]当前状态："
									+ statusJson.getString("message") + "已等" + restartSpendTime + "分钟" +
									(maxTimeOut > 0 ? "。暂未超过设定的等待时间（" + maxTimeOut + "分钟）" : "");
							// 服务状态为1或7时，若有启动异常信息则再次重启，否则提示人工处理
							if (1 == serverStatus || 7 == serverStatus) {
								if (TaskManager.restartServerReturnMap.containsKey(serverId)
										&& !Util.isBlank(TaskManager.restartServerReturnMap.get(serverId))) {
									String findPersionMsg = "。当前启动失败，异常信息[" + TaskManager.restartServerReturnMap.get(serverId) + "]。请根据异常信息做对应修复，升级程序会自动尝试再次启动该服务";
									msg += findPersionMsg;
									uplogger.info(upServerInfo.getMainInfoMsg() + "启动异常，尝试再次重启一下");
									TaskManager.restartServerReturnMap.remove(serverId);
									Map<String, Object> requestMap = new HashMap<>();
									requestMap.put("id", serverId);
									requestMap.put("serverName", upServerInfo.getServerName());
									restart4Thread(requestMap);
								} else {
									try {
										String findPersionMsg = "。"+(Util.isBlank(startFailedReason)?"":"捕获到启动失败原因【" + startFailedReason+"】。")+
												"当前启动失败，请联系【" + findPersionMsg(upServerInfo) + "】处理，处理完成后需要去“服务启停”菜单中重启该服务。升级程序仍将持续监测该服务状态变化";
										msg += findPersionMsg;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else if (restartSpendTime > restartErrorMaxTime) {
								try {
									String findPersionMsg = "。当前启动时间过长，请联系【" + findPersionMsg(upServerInfo) + "】处理";
									msg += findPersionMsg;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							msg += " ######";
							webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
						}
					}
					//判断服务是否被终止
					if (taskManager.getUpTaskByTaskId(taskId) == null) {
						return failed("任务" + taskId + "已被关闭,不再等待启动结果");
					}
				}
				// The one-minute sleep happens between passes, not per server. The "remaining"
				// count is sent after the sleep.
				if (waitSuccessServers.size() > 0) {
					try {
						Thread.sleep(1000 * 60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					webSocket.send(new WSMsgBody().change("重启服务",
                            "持续检测当前服务启动情况：剩余" + waitSuccessServers.size() + "(共" + needRestartServers.size() + ")个服务启动中......",
                            percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
				} else {
					String msgTemp = "";
					if (upTask.getAutoSkipErrorRestartServerIds().size() > 0) {
						for (String sn : upTask.getAutoSkipErrorRestartServerIds()) {
							msgTemp += "[" + sn + "]";
						}
						msgTemp = "其中" + upTask.getAutoSkipErrorRestartServerIds().size() + "个服务" + msgTemp + "因重启时间超过设定时间后，已自动忽略，不再等待启动完成。";
					}
					webSocket.send(new WSMsgBody().change("重启服务", "当前批次所有服务重启完成" + msgTemp, (float) 100, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("",e);
			return failed("等待服务启动过程出现异常" + e);
		}
		return successed("当前批次启动服务成功!");
	}

	/**
	 * Used by the detached deferred-restart thread. It only logs and times itself from its own
	 * start. It keeps polling after the task ends, unless more than 40 minutes have passed or the
	 * first of the current tasks has reached server selection or a later status.
	 */
	public JSONObject waitRestartServerFinishForThread(List<String> needRestartServers, String taskId) {
		long startTime = System.currentTimeMillis(); // 记录开始时间
		List<String> waitSuccessServers = new ArrayList<>(needRestartServers);
		try {
			while (waitSuccessServers.size() > 0) {
				long restartSpendTime = (System.currentTimeMillis() - startTime) / 1000 / 60;
				if (!taskManager.isTaskExists(taskId)) {
					if(restartSpendTime>40){
						return failed("任务" + taskId + "已结束,并且重启时间超过40分钟,不再等待启动结果");
					}
					Set<UpTask> allTask = TaskManager.getAllTask();
					if(allTask.size()>0){
						UpTask newUpTask = allTask.iterator().next();
						if(newUpTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()){
							return failed("任务" + taskId + "已结束,并且已经发现有新的升级任务,不再等待启动结果");
						}
					}
				}

				for (Iterator<String> iterator = waitSuccessServers.iterator(); iterator.hasNext(); ) {
					String serverId = iterator.next();
					// Server data comes from the server info manager, because the UpTask may
					// already be gone.
					UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
					JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);

					if (statusJson.getIntValue("status") == 1) {
						String msg = "启动成功！服务[" + upServerInfo.getServerName() + "]状态：" + statusJson.getString("message");
						uplogger.info(msg);
						iterator.remove();
					} else if (isManualSkip(upServerInfo)) {
						String msg = "人工干预强制跳过等待服务重启：" + upServerInfo.getMachineInfo() + "，不再等待服务重启完成";
						uplogger.info(msg);
						iterator.remove();
					} else {
						String msg = "等待服务启动，[" + upServerInfo.getServerName() + "]当前状态："
								+ statusJson.getString("message") + "已等" + restartSpendTime + "分钟";
						msg += " ######";
						uplogger.info(msg);
					}
				}

				if (waitSuccessServers.size() > 0) {
					try {
						Thread.sleep(1000 * 60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					uplogger.info("等待服务启动，剩余" + waitSuccessServers.size() + "(共" + needRestartServers.size() + ")个服务启动中......");
				} else {
					uplogger.info("所有服务启动成功！");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("",e);
			return failed("等待服务启动过程出现异常" + e);
		}
		return successed("当前批次启动服务成功!");
	}

	/**
	 * 读取升级包中的JVM配置项，优先使用任务中已缓存的配置
	 *
	 * @param upTask 升级任务
	 * @return JVM配置项列表，无法获取时返回空列表
	 */
	private List<JvmConfigUtil.JvmConfigItem> loadJvmConfigItems(UpTask upTask) {
		if (upTask == null || CollectionUtils.isEmpty(upTask.getUpgradePackages())) {
			return new ArrayList<>();
		}
		if (upTask.getJvmConfigItems() != null) {
			return upTask.getJvmConfigItems();
		}
		for (UpPackageFile upg : upTask.getUpgradePackages()) {
			String jvmConfigDir = GCONSTUClient.unzipVersionTempPath + "ecology_"
					+ upg.getPgCode() + File.separator + "public"
					+ File.separator + "jvm_config" + File.separator;
			File dir = new File(jvmConfigDir);
			if (!dir.exists()) {
				continue;
			}
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (!f.getName().startsWith("jvm_config") || !f.getName().endsWith(".json")) {
					continue;
				}
				try {
					String content = new String(Files.readAllBytes(f.toPath()), "utf-8");
					List<JvmConfigUtil.JvmConfigItem> items = JvmConfigUtil.parse(content);
					upTask.setJvmConfigItems(items);
					return items;
				} catch (Exception e) {
					logger.error("读取JVM配置文件失败：" + f.getAbsolutePath(), e);
					uplogger.info("读取JVM配置文件失败：" + f.getAbsolutePath()
							+ "，" + e.getMessage(), true);
					return new ArrayList<>();
				}
			}
		}
		// The warning is logged only when the first package is a JVM upgrade package. For other
		// packages, having no config is treated as normal.
		if (PackageTypeEnum.JVM_UP == upTask.getUpgradePackages().get(0).getPgType()) {
			uplogger.info("JVM升级包未读取到JVM配置（UpTask无缓存且升级临时目录已不存在），"
					+ "本次升级将不自动配置JVM参数，升级完成后请手动配置", true);
		}
		return new ArrayList<>();
	}

	/**
	 * Stops a running server in the calling thread and pauses 15 seconds. Then, on a new thread,
	 * it stops again and starts. Both stopServer outcomes and a thrown error write a map entry for
	 * waitRestartServerFinish to read: an empty string, or the error text.
	 */
	public void restart4Thread(Map<String, Object> requestMap){
		try {
			String serverId=(String)requestMap.get("id");
			JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);
			if (statusJson.getIntValue("status") == 1) {
				action.stopServer(requestMap);
				Thread.sleep(1000 * 15);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("",e);
		}

		Thread thread = new Thread(() -> {
			String serverName = (String) requestMap.get("serverName");
			String serverId = (String) requestMap.get("id");
			String mainInfoMsg = "";
			try {
				// If the server info lookup fails, the thread ends with a RuntimeException and
				// writes no map entry, so the waiter keeps treating the server as still starting.
				UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
				mainInfoMsg = usi.getMainInfoMsg();
			}catch (Exception ex){
				throw new RuntimeException(ex);
			}
			mainInfoMsg = Util.isBlank(mainInfoMsg)?serverName:mainInfoMsg;
			try{
				// These two server names get the runContainer flag in the request map before the
				// stop and start calls.
				if("ecode-ide".equalsIgnoreCase(serverName) || "weaver-serverless".equalsIgnoreCase(serverName)){
					requestMap.put("runContainer", "1");
				}
				boolean restartRes = action.stopServer(requestMap);
				if(restartRes){
					uplogger.info("执行启动服务" + mainInfoMsg + "动作", true);
					action.startServer(requestMap);
				}else{
					uplogger.info("启动服务" + mainInfoMsg + "失败", true);
				}

				// An empty string marks a finished attempt with no error. An empty value does not
				// trigger a re-restart in the waiter.
				TaskManager.restartServerReturnMap.put(serverId, "");
			}catch (Exception e1){
				e1.printStackTrace();
				TaskManager.restartServerReturnMap.put(serverId, "启动服务出现异常：" + e1);
				uplogger.info("启动服务" + mainInfoMsg + "出现异常" + e1, true);
				logger.error("",e1);
			}
		});
		thread.start();
	}
	/**
	 * 处理配置文件
	 * @param request
	 * @return
	 */
	public JSONObject checkConfigFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		String targetPage = (String) request.getAttribute("targetPage");
		WebSocketUtil webSocket = upTask.webSocket;
		boolean allsuccess = true ;
		String errorMsg ="";
		String waitConfigFilePath = new StringBuilder().append(GCONSTUClient.sqlExecuteRootPath).append("public").append(File.separator).
				append("config").append(File.separator).toString();
		String configedFilePath =  new StringBuilder().append(GCONSTUClient.sqlExecuteRootPath).append("public").append(File.separator).
		  		append("configed").append(File.separator).toString();
		// 1、获取 config 文件夹下所有的配置文件
		File configF = new File(waitConfigFilePath);
		if(!configF.exists()){
			return  successed("未发现新增的配置文件，检查配置文件结束");
		}else{
			File[] files = configF.listFiles();
			WSMsgBody wsMsgBody = new WSMsgBody();
			for(int i=0;i<files.length;i++){
				File f =files[i];
				String configPath = f.getAbsolutePath();
				try {
					if (!f.isDirectory()) {
						webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "不是配置文件目录，不做处理", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
						UpFileUtil.moveFileToDirectory(f,new File(configedFilePath),true);
					} else {
						webSocket.send(wsMsgBody.change("自动配置", "开始处理配置文件" + f.getAbsolutePath(),percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
						ConfigProcess configProcess = ConfigProcess.getInstance();
						//调用配置文件
						JSONObject configRes = configProcess.upgrade(configPath);
						// errorMsg keeps only the most recent failure message, so with several
						// failures the returned message names the last one.
						if (configRes.getIntValue("status") != 1) {
							String msg = StrUtil.emptyToDefault((String) configRes.get("message"),"配置文件" + f.getAbsolutePath() + "配置失败");
                            errorMsg =msg;
							allsuccess = false;
							webSocket.send(wsMsgBody.change("自动配置", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
						}else{
							UpFileUtil.moveDirectoryToDirectory(f,new File(configedFilePath),true);
							webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "处理完成", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);

							//补充安装特殊处理
							if(upTask.getAddInstallStatu() == 2){
								UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
								String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + upPackageFile.getRootDir() + "_" + upPackageFile.getPgCode());
								boolean result = ServiceUtil.updateAddConfig(upPackageFilePath,upPackageFile.getPgCode());
								if (result) {
									webSocket.send(wsMsgBody.change("自动配置", "补充安装特殊处理配置成功", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
								}else{
									return failed("补充安装处理配置中心失败");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("升级时配置处理失败：",e);
					allsuccess = false;
					webSocket.send(wsMsgBody.change("清理升级临时文件", "处理配置文件" + f.getAbsolutePath() + "出现异常" + e,percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
				}
			}
			// Exceptions and failed directories both clear allsuccess, but processing carries on
			// through every entry before the overall result is built.
			if(allsuccess){
				return successed("配置文件处理成功");
			}else{
				return failed(errorMsg);
			}
		}

	}

	/**
	 * Every path returns success; skip and failure reasons are only reported. It skips when the
	 * platform runs with jars, when not using local config, when there are no packages or
	 * machines, when the precheck fails, or when no archive exists for the architecture. Otherwise
	 * it upgrades each machine with one shared backup tag.
	 */
	private JSONObject upgradeJdkWithUpgradePackageIfNeeded(UpTask upTask, WebSocketUtil webSocket, WSMsgBody wsMsgBody,
			int index, int total) {
		if (PlatformConfigHelper.withJar) {
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, "信创环境跳过weaver-bisheng-sdk升级");
			return successed("信创环境跳过weaver-bisheng-sdk升级");
		}
		if (!NacosService.useLocalConfig()) {
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, "非单体环境跳过weaver-bisheng-sdk升级");
			return successed("非单体环境跳过weaver-bisheng-sdk升级");
		}
		CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
		if (CollectionUtils.isEmpty(upgradePackages)) {
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未发现升级包，跳过weaver-bisheng-sdk升级");
			return successed("未发现升级包，跳过weaver-bisheng-sdk升级");
		}
		List<MachineCheckInfo> machineInfos = buildMachineCheckInfos();
		if (machineInfos.isEmpty()) {
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未发现需要升级的机器，跳过weaver-bisheng-sdk升级");
			return successed("未发现需要升级的机器，跳过weaver-bisheng-sdk升级");
		}
		logJdkDetail("weaver-bisheng-sdk升级候选机器数: " + machineInfos.size()
				+ "，IP列表: " + machineInfos.stream().map(info -> info.ip + "(" + info.machineId + ")")
						.collect(Collectors.joining(", ")));

		JSONObject precheckRes = precheckJdkUpgrade(machineInfos, upTask, webSocket, wsMsgBody, index, total);
		if (precheckRes.getIntValue("status") != 1) {
			String message = StrUtil.emptyToDefault(precheckRes.getString("message"), "weaver-bisheng-sdk升级前置检查未通过");
			logJdkDetail(message + "，已跳过weaver-bisheng-sdk升级");
			return successed(message + "，已跳过weaver-bisheng-sdk升级");
		}

		UpPackageFile upPackageFile = resolveJdkPackage(upgradePackages);
		if (upPackageFile == null) {
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未找到可用的升级包，跳过weaver-bisheng-sdk升级");
			return successed("未找到可用的升级包，跳过weaver-bisheng-sdk升级");
		}
		logJdkDetail("weaver-bisheng-sdk升级包选择: pgCode=" + upPackageFile.getPgCode()
				+ ", pgFile=" + upPackageFile.getPgFileName()
				+ ", rootDir=" + upPackageFile.getRootDir()
				+ ", category=" + (upPackageFile.getPgCategory() == null ? "" : upPackageFile.getPgCategory().getInfo()));
		String rootDir = StrUtil.emptyToDefault(upPackageFile.getRootDir(), "ecology");
		String jdkBaseDir = GCONSTUClient.unzipVersionTempPath + rootDir + "_" + upPackageFile.getPgCode()
				+ File.separator + "public" + File.separator + "tools" + File.separator + "jdk";
		logJdkDetail("weaver-bisheng-sdk升级包目录: " + jdkBaseDir);
		// The architecture folder comes from the first machine's OS type. The precheck has already
		// made sure that all machines share one type.
		String osType = machineInfos.get(0).osType;
		String archDir = resolveArchDir(osType);
		logJdkDetail("weaver-bisheng-sdk升级架构目录: " + archDir + "，osType=" + osType);
		String jdkPackageFile = resolveJdkPackageFile(jdkBaseDir, archDir);
		if (StrUtil.isBlank(jdkPackageFile)) {
			String message = "升级包未携带架构[" + archDir + "]的weaver-bisheng-sdk压缩包，已跳过weaver-bisheng-sdk升级";
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
			return successed(message);
		}
		logJdkDetail("weaver-bisheng-sdk升级包路径: " + jdkPackageFile + "，大小: " + new File(jdkPackageFile).length());

		logJdkStep(upTask, webSocket, wsMsgBody, index, total, "开始静默升级weaver-bisheng-sdk");
		// One timestamp tag is shared by every machine in this run, so their backups can be
		// matched to each other.
		String backupTag = DateUtil.format(new Date(), "yyyyMMddHHmmss");
		JdkUpgrader jdkUpgrader = new JdkUpgrader();
		List<String> failedMachines = new ArrayList<>();
		for (MachineCheckInfo machineInfo : machineInfos) {
			String ip = machineInfo.ip;
			String machineId = machineInfo.machineId;
			// The OS type is read again here. A machine whose type changed since the precheck is
			// listed as failed instead of being upgraded.
			String currentOsType = SystemUtil.getOs(machineId);
			if (!StrUtil.equals(currentOsType, osType)) {
				failedMachines.add(ip + "(架构不一致:" + currentOsType + ")");
				continue;
			}
			List<ServerInfo> serverInfos = machineInfo.serverInfos;
			if (CollectionUtils.isEmpty(serverInfos)) {
				failedMachines.add(ip + "(未找到服务信息)");
				continue;
			}
			// Only the first server on each machine is passed to the upgrader, so each machine is
			// upgraded once.
			ServerInfo serverInfo = serverInfos.get(0);
			String logPrefix = "服务器[" + ip + "]: ";
			logJdkDetail(logPrefix + "准备升级weaver-bisheng-sdk，machineId=" + machineId + "，osType=" + currentOsType);
			boolean ok = jdkUpgrader.upgradeJdkForLinuxServer(serverInfo, jdkPackageFile, new File(jdkPackageFile).getName(),
					"", logPrefix, backupTag);
			if (!ok) {
				failedMachines.add(ip);
			}
		}
		if (!failedMachines.isEmpty()) {
			String message = "weaver-bisheng-sdk升级失败，已跳过失败机器：" + String.join(", ", failedMachines);
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
			return successed(message);
		}
		logJdkStep(upTask, webSocket, wsMsgBody, index, total, "weaver-bisheng-sdk升级完成");
		return successed("weaver-bisheng-sdk升级完成");
	}

	/**
	 * Groups all E10 Java servers by machine id, in first-seen order. Entries with no machine info
	 * or a blank id are dropped, and each machine's OS type is looked up once.
	 */
	private List<MachineCheckInfo> buildMachineCheckInfos() {
		ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
		List<ServerInfo> allE10Servers = serverInfoManager.getAllE10JavaServerInfos();
		if (CollectionUtils.isEmpty(allE10Servers)) {
			return Collections.emptyList();
		}
		Map<String, MachineCheckInfo> machineInfoMap = new LinkedHashMap<>();
		for (ServerInfo serverInfo : allE10Servers) {
			if (serverInfo == null || serverInfo.getMachineInfo() == null) {
				continue;
			}
			String machineId = serverInfo.getMachineInfo().getId();
			if (StrUtil.isBlank(machineId)) {
				continue;
			}
			MachineCheckInfo info = machineInfoMap.get(machineId);
			if (info == null) {
				info = new MachineCheckInfo();
				info.machineId = machineId;
				info.ip = serverInfo.getMachineInfo().getIp();
				info.osType = SystemUtil.getOs(machineId);
				info.serverInfos = new ArrayList<>();
				machineInfoMap.put(machineId, info);
			}
			info.serverInfos.add(serverInfo);
		}
		return new ArrayList<>(machineInfoMap.values());
	}

	/**
	 * Fails when any machine's OS type is blank or starts with "win", when more than one OS type
	 * appears, or when any machine has no server info, no readable Java version, or a version
	 * other than 8. Every offending machine is listed, not just the first.
	 */
	private JSONObject precheckJdkUpgrade(List<MachineCheckInfo> machineInfos, UpTask upTask, WebSocketUtil webSocket,
			WSMsgBody wsMsgBody, int index, int total) {
		logJdkStep(upTask, webSocket, wsMsgBody, index, total, "开始weaver-bisheng-sdk升级前置检查");

		List<String> invalidOsMachines = new ArrayList<>();
		Map<String, List<String>> osTypeMap = new LinkedHashMap<>();
		for (MachineCheckInfo info : machineInfos) {
			String osType = StrUtil.emptyToDefault(info.osType, "");
			logJdkDetail("JDK预检: machineId=" + info.machineId + ", ip=" + info.ip + ", osType=" + osType);
			if (StrUtil.isBlank(osType) || osType.startsWith("win")) {
				invalidOsMachines.add(info.ip + "(" + osType + ")");
				continue;
			}
			osTypeMap.computeIfAbsent(osType, key -> new ArrayList<>()).add(info.ip);
		}
		if (!invalidOsMachines.isEmpty()) {
			String message = "存在非Linux机器，已跳过weaver-bisheng-sdk升级：" + String.join(", ", invalidOsMachines);
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
			return failed(message);
		}
		if (osTypeMap.size() > 1) {
			StringBuilder sb = new StringBuilder("机器架构不一致，已跳过weaver-bisheng-sdk升级：");
			for (Map.Entry<String, List<String>> entry : osTypeMap.entrySet()) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("; ");
			}
			String message = sb.toString().trim();
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
			return failed(message);
		}

		List<String> notJdk8Machines = new ArrayList<>();
		for (MachineCheckInfo info : machineInfos) {
			if (CollectionUtils.isEmpty(info.serverInfos)) {
				notJdk8Machines.add(info.ip + "(无法获取服务信息)");
				continue;
			}
			Optional<String> versionOpt = JdkVersionQueryService.getInstance().resolveJavaVersion(info.serverInfos);
			if (!versionOpt.isPresent()) {
				notJdk8Machines.add(info.ip + "(无法获取JDK版本)");
				continue;
			}
			String version = versionOpt.get();
			logJdkDetail("JDK预检: machineId=" + info.machineId + ", ip=" + info.ip + ", jdkVersion=" + version);
			if (!isJdk8Version(version)) {
				notJdk8Machines.add(info.ip + "(当前JDK版本:" + version + ")");
			}
		}
		if (!notJdk8Machines.isEmpty()) {
			String message = "存在非JDK8机器，已跳过weaver-bisheng-sdk升级：" + String.join(", ", notJdk8Machines);
			logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
			return failed(message);
		}

		logJdkStep(upTask, webSocket, wsMsgBody, index, total, "weaver-bisheng-sdk升级前置检查通过");
		return successed("weaver-bisheng-sdk升级前置检查通过");
	}

	/**
	 * Accepts only Java 8 version strings. Examples: "1.8.0_292" is true. "1.7.0" gives the digits
	 * "7" after "1." and is false. "8u292" parses the leading "8" and is true. "11.0.2" is false.
	 * A digit run too long for an int is false.
	 */
	private boolean isJdk8Version(String version) {
		if (StrUtil.isBlank(version)) {
			return false;
		}
		String value = version.trim();
		if (value.startsWith("1.8")) {
			return true;
		}
		if (value.startsWith("1.")) {
			String rest = value.substring(2);
			int i = 0;
			while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
				i++;
			}
			if (i == 0) {
				return false;
			}
			return "8".equals(rest.substring(0, i));
		}
		int i = 0;
		while (i < value.length() && Character.isDigit(value.charAt(i))) {
			i++;
		}
		if (i == 0) {
			return false;
		}
		try {
			return Integer.parseInt(value.substring(0, i)) == 8;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Sorts the regular files by name, then picks the first .zip, otherwise the first .tar.gz or
	 * .tgz, otherwise the first .tar. Example: with "b.zip" and "a.tar.gz", it returns b.zip.
	 */
	private String resolveJdkPackageFile(String jdkBaseDir, String archDir) {
		String jdkArchDir = jdkBaseDir + File.separator + archDir;
		File dir = new File(jdkArchDir);
		if (!dir.exists() || !dir.isDirectory()) {
			logJdkDetail("weaver-bisheng-sdk升级包目录不存在: " + jdkArchDir);
			return null;
		}
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			logJdkDetail("weaver-bisheng-sdk升级包目录未发现压缩包: " + jdkArchDir);
			return null;
		}
		List<File> fileList = new ArrayList<>(Arrays.asList(files));
		fileList.sort(Comparator.comparing(File::getName));
		for (File file : fileList) {
			String name = file.getName().toLowerCase();
			if (name.endsWith(".zip")) {
				return file.getAbsolutePath();
			}
		}
		for (File file : fileList) {
			String name = file.getName().toLowerCase();
			if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
				return file.getAbsolutePath();
			}
		}
		for (File file : fileList) {
			String name = file.getName().toLowerCase();
			if (name.endsWith(".tar")) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Only an exact "arm" selects the ARM folder. Every other value, including blank, falls back
	 * to x86.
	 */
	private String resolveArchDir(String osType) {
		if ("arm".equals(osType)) {
			return "linux-arm";
		}
		return "linux-x86";
	}

	/**
	 * Prefers a package whose rootDir is "ecology" in any case, then one in the ECOLOGY category,
	 * then the first package in the list.
	 */
	private UpPackageFile resolveJdkPackage(List<UpPackageFile> upgradePackages) {
		if (CollectionUtils.isEmpty(upgradePackages)) {
			return null;
		}
		for (UpPackageFile upg : upgradePackages) {
			String rootDir = StrUtil.emptyToDefault(upg.getRootDir(), "");
			if ("ecology".equalsIgnoreCase(rootDir)) {
				return upg;
			}
		}
		for (UpPackageFile upg : upgradePackages) {
			if (upg.getPgCategory() == PackageCategoryEnum.ECOLOGY) {
				return upg;
			}
		}
		return upgradePackages.get(0);
	}

	private void logJdkDetail(String message) {
		uplogger.info(message);
	}

	/**
	 * Progress uses the inherited percent field, so JDK messages show the same value as the server
	 * step that called them.
	 */
	private void logJdkStep(UpTask upTask, WebSocketUtil webSocket, WSMsgBody wsMsgBody, int index, int total, String message) {
		webSocket.send(wsMsgBody.change("weaver-bisheng-sdk升级", message, percent, index, total),
				UpTask.targetPage, 20);
	}

	/**
	 * Returns null to let the restart continue. An empty package list clears any stored hook
	 * failure. A null skip set means the resume context is missing. A HookExecutionException
	 * stores a failure context that a later resume uses to pick the hooks to skip. Any other
	 * exception clears that context and allows only a plain retry.
	 */
	private JSONObject executeUpgradeHooks(UpTask upTask, WebSocketUtil webSocket, WSMsgBody wsMsgBody,
			int index, int total, String operationType) {
		CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
		if (CollectionUtils.isEmpty(upgradePackages)) {
			upTask.clearHookFailureContext();
			return null;
		}
		Set<String> runtimeSkipHookClasses = HookExecuteSupport.resolveRuntimeSkipHookClasses(upTask, operationType);
		if (runtimeSkipHookClasses == null) {
			return HookExecuteSupport.buildHookContextMissingResult();
		}
		if (!runtimeSkipHookClasses.isEmpty()) {
			String skipLogMessage = HookExecuteSupport.buildManualSkipLogMessage(upTask);
			uplogger.info(skipLogMessage, true);
			webSocket.send(wsMsgBody.change("升级钩子处理", skipLogMessage,
					percent, index, total), UpTask.targetPage, 20);
		}
		UpPackageFile upPackageFile = upgradePackages.get(0);
		// Hooks are read from the first package's unzip directory. Once the shared version temp
		// directory has been deleted, this path no longer exists.
		String hookPath = GCONSTUClient.unzipVersionTempPath + "ecology_"
				+ upPackageFile.getPgCode() + File.separator + "public"
				+ File.separator + "other" + File.separator + "upgradeHook";
		try {
			HookUtil.execute(operationType, hookPath, runtimeSkipHookClasses);
			upTask.clearHookFailureContext();
			return null;
		} catch (HookExecutionException e) {
			upTask.setHookFailureContext(HookExecuteSupport.buildHookFailureContext(e));
			return HookExecuteSupport.buildHookFailureResult(e);
		} catch (Exception e) {
			upTask.clearHookFailureContext();
			return HookExecuteSupport.buildRetryOnlyResult("执行升级钩子时发生异常，请联系总部技术处理"
					+ HookExecuteSupport.formatHookErrorMessage(e.getMessage()));
		}
	}

	/**
	 * Per-machine data built once by buildMachineCheckInfos and reused by the precheck and the
	 * upgrade loop.
	 */
	private static class MachineCheckInfo {
		private String machineId;
		private String ip;
		private String osType;
		private List<ServerInfo> serverInfos;
	}

	/**
	 * Returns a fixed support-contact label. It is chosen first by the server name, then by the
	 * PlatformConfigHelper.isXC() result, and used in wait messages for failed or slow starts.
	 */
	public static String findPersionMsg(UpServerInfo upServerInfo){
		if(upServerInfo.getServerName().equalsIgnoreCase("weaver-im")){
			return "技术支持-王一";
		}else if(upServerInfo.getServerName().equalsIgnoreCase("backserver")){
			return "技术支持-李二";
		}else if(PlatformConfigHelper.isXC()){
			return "技术支持-赵三";
		}else{
			return "技术支持-钱四";
		}
	}

	/**
	 * An empty selection list counts as last. Otherwise the server is last only in the final batch
	 * and at the final index.
	 */
	private boolean isTaskLastServer(UpTask upTask, int index, int total) {
		if (Util.isEmpty(upTask.getSelectedServerIdsList())){
			return true;
		}
		return upTask.getCurrentBatch() >= upTask.getSelectedServerIdsList().size()
				&& index >= total;
	}

	/**
	 * Deletes this server's unzip temp directory. It reports success even when deletion throws;
	 * the error is only logged.
	 */
	public JSONObject cleanUpgradeTempFiles(UpProcess upProcess) {
		try {
			//删除UnzipTemp
			String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId()));
			File unzipTemp = new File(unzipTempPath);
			if (unzipTemp.exists()) {
				UpFileUtil.deleteFileWithForce(unzipTemp.getAbsolutePath(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			uplogger.info("清理升级临时文件失败：" + e);
		}
		return successed("删除升级临时文件成功！");
	}
	/**
	 * Rejected in this phase, with the same stack-trace-based message as the other rejected
	 * operations.
	 */
	@Override
	public JSONObject checkDB(HttpServletRequest request) {
		//RestartServerState 无法执行升级数据库
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		//RestartServerState 无法执行客户自验收数据库备份
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject unzipPackage(HttpServletRequest request) {
		//RestartServerState 无法执行解压升级包
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakFiles(HttpServletRequest request) {
		//RestartServerState 无法执行备份文件
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject bakDB(HttpServletRequest request) {
		//RestartServerState 无法执行备份数据库
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject overwriteFile(HttpServletRequest request) {
		//RestartServerState 无法执行覆盖文件
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject executeSql(HttpServletRequest request) {
		//RestartServerState 无法执行升级数据库
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * Delegates to restartServer. Callers are expected to pass a non-blank operationType, so the
	 * loop resumes at the stored currentIndex.
	 */
	@Override
	public JSONObject continueExecute(HttpServletRequest request) {
		//RestartServerState 继续执行全部升级流程 重启关闭服务
		return restartServer(request);
	}

	/**
	 * Stopping servers is not offered here; restarts stop servers internally through
	 * restart4Thread.
	 */
	@Override
	public JSONObject stopServer(HttpServletRequest request) {
		//RestartServerState 不提供stopServer 接口服务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}


	@Override
	public JSONObject lastWork(HttpServletRequest request) {
		//RestartServerState 不提供lastWork 接口服务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * Rejected here; finishing the upgrade is handled by a different state.
	 */
	@Override
	public JSONObject upgradeSuccess(HttpServletRequest request) {
		//RestartServerState 不提供upgradeSuccess 接口服务
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}
}
