/*
 * Runs the file-backup step of an upgrade task as a singleton state object. Every other upgrade
 * operation is refused with a state-mismatch failure, and continueExecute reruns the backup.
 * bakFiles groups the task's selected servers by machine IP, runs one BakFileTask per group on its
 * own thread, and polls the futures until all are done or one fails, then cancels the rest. Each
 * BakFileTask walks its servers in order, skips those already marked done or excluded by settings,
 * and backs up the others itself through bakupFiles or, when getInMonitorMaster is 0, through an
 * HTTP request to that server's agent. Progress lives on the shared UpTask, whose index the
 * workers raise under a lock on that task, and failures return continue and retry options to the
 * page.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.filter.UpBakFileFilterRuleManager;
import weaver.monitor.upgrade.microup.filter.UpBakFileRules;
import weaver.monitor.util.Util;

public class BakFileState extends State{
	/**
	 * Per-instance logger used for stack traces from backups; progress messages go through
	 * uplogger instead.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	private BakFileState() {
	}

	/**
	 * Eagerly created single instance. bakFiles is synchronized on it, so backups for different
	 * tasks run one at a time.
	 */
	private static BakFileState instance = new BakFileState();

	public static BakFileState getInstance() {
		return BakFileState.instance;
	}


	@Override
	 public JSONObject createTask(HttpServletRequest request) {
		// Index 1 of the current thread's stack trace is normally this method itself, since index
		// 0 is getStackTrace, so the failure text names the refused operation along with this
		// class.
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject startUpgrade(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}


	@Override
	 public JSONObject stopUpgrade(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject uploadPackage(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}
	
	@Override
	 public JSONObject weaverPackageUpNext(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject verifyCheckCode(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject getAllServers(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	public JSONObject selectServers(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject transferPackage(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject stopServer(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject checkDB(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject customerVerifyDbBak(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject unzipPackage(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * 多线程执行备份文件（按IP分组，每组一个线程）
	 */
	@Override
	 public synchronized  JSONObject bakFiles(HttpServletRequest request){
		// The task id arrives as a request attribute. The UpTask looked up from it holds the web
		// socket, the progress counters and the per-server processes that are shared with the
		// worker threads.
		String taskId= (String)request.getAttribute("taskId");
		UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
		upTask.setCurrentOperation("多线程备份服务文件");
		WebSocketUtil webSocket = upTask.webSocket;
		// Only the count of running selected servers is used here; it becomes the progress total,
		// and workers stop raising the index once it reaches that total.
		List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
		JSONObject obj = new JSONObject();
		int total = selectedServerIds.size();
		upTask.setTotal(total);
		String operationType = Util.null2String(request.getAttribute("operationType"));
		// A first call has no operationType and restarts progress at 0. Continue or retry calls
		// keep the index reached so far, and workers skip finished servers without counting them
		// again.
		upTask.setCurrentIndex(Util.isBlank(operationType)? 0 : upTask.getCurrentIndex());
		Map<String, List<String>> serverIdsMap = upTask.getSelectServerIdsGroupByIp();
		// One thread per IP group, so servers on the same machine are backed up one after another
		// while different machines run in parallel. newFixedThreadPool throws
		// IllegalArgumentException for a size of 0, and this line is outside the try.
		ExecutorService executorService = Executors.newFixedThreadPool(serverIdsMap.size());
		CompletionService<JSONObject> completionService = new ExecutorCompletionService<>(executorService);
		List<Future<JSONObject>> bakFileTasks = new ArrayList<>();
		try {
			// The rule manager is initialised before any worker is submitted, because the workers
			// call its bakDirectory and getConfigFileContent.
			UpBakFileFilterRuleManager.initialize();
			for (String ip : serverIdsMap.keySet()) {
				List<String> serverIds = serverIdsMap.get(ip);
				BakFileTask task = new BakFileTask(request, serverIds);
				bakFileTasks.add(completionService.submit(task));
			}
			// Both flags are used only by this polling thread. doneTask records the futures
			// already examined, keyed by their toString text.
			AtomicBoolean allTasksCompleted = new AtomicBoolean(false);
			AtomicBoolean stopAllTasks = new AtomicBoolean(false);
			List<String> doneTask = new ArrayList<>();
			// Starts as a failure. After the loop it holds the last result read, or the failure
			// built from a worker's exception.
			JSONObject resultJson = UpHelper.failed("执行备份文件任务失败");
			// Polls every 100 ms. Each pass first checks whether the UpTask was removed from the
			// manager; if so, the method ends with a no-retry failure.
			while (!allTasksCompleted.get()) {
				if (taskManager.getUpTaskByTaskId(taskId) == null) {
					obj = failed("当前任务:" + taskId + "已经被取消！");
					obj.put("dontNeedRetryBtn", 1);
					return obj;
				}
				// A successful result moves on to the next future. A failed status or an exception
				// sets stopAllTasks and breaks, and once stopped, the first unfinished future is
				// logged and also ends the pass. Example: with groups A, B and C where B returns
				// status 0, A is recorded, B sets the stop flag and breaks, and C is cancelled
				// below.
				for (Future<JSONObject> future : bakFileTasks) {
					if (doneTask.contains(future.toString())) {
						continue;
					}
					if (future.isDone()) {
						doneTask.add(future.toString());
						try {
							resultJson = future.get();
							// Each finished group's final message is pushed to the page, whether
							// it succeeded or failed.
							webSocket.send(new WSMsgBody(taskId, resultJson.getString("message")), UpTask.targetPage, 20L);
							if (resultJson.getIntValue("status") != 1) {
								stopAllTasks.set(true);
							} else {
								continue;
							}
						} catch (InterruptedException | ExecutionException e) {//当前任务报错，终止所有任务
							resultJson = failed("多线程备份文件任务报错：" + e);
							e.printStackTrace();
							stopAllTasks.set(true);
						}
					} else {//已标记终止时，未完成的任务不再等待
						if (stopAllTasks.get()) {
							uplogger.info("备份任务被终止" + future.toString());
						} else {
							continue;
						}
					}
					break;
				}

				// cancel(true) interrupts workers that are still running; futures that have
				// already finished are left alone.
				if (stopAllTasks.get()) {
					for (Future<JSONObject> future : bakFileTasks) {
						if (!future.isDone()) {
							uplogger.info("备份任务被终止" + future.toString(), true);
							future.cancel(true);
						}
					}
				}

				// Cancelled futures count as done, so after a stop this ends the loop on the same
				// pass.
				if (bakFileTasks.stream().allMatch(Future::isDone)) {
					allTasksCompleted.set(true);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Only a result with status 0 is handed back here; any other last status falls through
			// to the success reply.
			if (resultJson.getIntValue("status") == 0) {
				return resultJson;
			}
		}catch (Exception e) {
			e.printStackTrace();
			String errorMsg = "备份服务文件出现异常：" + e.getMessage();
			uplogger.info(errorMsg);
			JSONObject resobj = failed(errorMsg);
			resobj.put("continue", "选择继续,系统将不对文件进行备份" );
			resobj.put("retry","选择重试,系统将尝试再次备份文件");
			return resobj;
		} finally {
			// shutdown stops new submissions but neither waits for nor interrupts running workers,
			// so after an early return on cancellation they end through their own cancellation
			// checks.
			executorService.shutdown();
		}
		return successed("多线程备份文件成功！");
	}

	/**
	 * 备份服务文件
	 * @param upProcess
	 * @return
	 */
	public JSONObject bakupFiles(UpProcess upProcess){
		// Copies one server's files into bakRecordPath/<projectName>/<bakupDirName> and picks the
		// layout by project and server type. Errors are caught and returned as a failure message
		// instead of being thrown.
		UpServerInfo usi = upProcess.getUpServerInfo();
		String bakupRoot = GCONSTUClient.bakRecordPath + usi.getProjectName()+File.separator;
		UpFileUtil.createDirs(bakupRoot);
		String serverName = usi.getServerName();
		try {
			// The build project backs up only the web project directories that are in the unzipped
			// package. Example: if the package unzips to <unzipTemp>/ecology/build/foo/ and
			// <install>/foo exists, <install>/foo is copied to <bakupRoot>/<bakupDirName>/foo
			// under BUILD rules, and package directories with no installed counterpart are
			// skipped.
			if(usi.getProjectName().equalsIgnoreCase("build")){//web
				String unzipTempPath = GCONSTUClient.getUnzipTempPath(usi.getServerId()) + "ecology" + File.separator + usi.getProjectName() + File.separator;
				// listFiles below returns null for a missing path, so a missing directory is
				// turned into an exception that the catch reports as a failure.
				if (!new File(unzipTempPath).exists()) {
					throw new Exception("未找到解压目录" + unzipTempPath + "！");
				}
				File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
				for (int i = 0; i < unzipWebProjectDirs.length; i++) {
					File unzipWebProjectDir = unzipWebProjectDirs[i];
					if (unzipWebProjectDir.isDirectory()) {
						String webProjectName = unzipWebProjectDir.getName();
						File sourceServerDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + webProjectName));
						if (sourceServerDir.exists()) {
							UpBakFileFilterRuleManager.bakDirectory(sourceServerDir, new File(bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName), UpBakFileRules.ServerType.BUILD);
						}
					}
				}
			}else{
				// These three servers are backed up as a whole install directory, each with a rule
				// set looked up by its server name.
				if("weaver-im".equalsIgnoreCase(serverName)||
						"weaver-serverless".equalsIgnoreCase(serverName)||
						"ecode-ide".equalsIgnoreCase(serverName)){
					UpBakFileFilterRuleManager.bakDirectory(new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())), new File(bakupRoot + upProcess.getBakupDirName()), UpBakFileRules.ServerType.codeOf(serverName));
				}else{
					// E10_MICRO servers get separate handling for change-info, version, lib jars
					// and webapps/ROOT. Any other server type that reaches this point copies
					// nothing and still returns success.
					if(usi.getServerType().equalsIgnoreCase("E10_MICRO")){
						// Jars go to a common directory shared by all servers, so a jar file name
						// is stored only once while each server keeps its own lib.txt listing.
						String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" +File.separator;
						File upgradeBaseFile = new File(upgradeBase);
						if (!upgradeBaseFile.exists()) {
							upgradeBaseFile.mkdirs();
						}
						File changeInfoFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "change-info"));
						if(changeInfoFile.exists()){//备份特殊文件
							File changeInfoTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "change-info" + File.separator + "change-info.txt");
							List<String> changeFilesNameList = UpFileUtil.getAllFilePath(changeInfoFile.getAbsolutePath(), null, false, false);
							for(String changeFilesName : changeFilesNameList) {
								File f = new File(changeFilesName);
								// The copy mirrors the file's path relative to the install path
								// under this server's backup dir. For example,
								// <install>/change-info/a.txt goes to
								// <bakupRoot>/<bakupDirName>/change-info/a.txt, beside the manifest
								// line path==length==lastModified appended for it.
								File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot + upProcess.getBakupDirName())));
								// An existing copy is kept, but the manifest line is appended on
								// every run, so a repeated backup into the same directory lists
								// the file again.
								if(!f_target.exists()) {
									fileUtils.copyFile(f, f_target);
								}
								fileUtils.writeStringToFile(changeInfoTxt, f.getAbsolutePath()+"=="+f.length()+"=="+f.lastModified() + "\n", "utf-8", true);
							}
						}
						File versionFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
						if(versionFile.exists()){//备份特殊文件
							File versionFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "version" + File.separator + "version.txt");
							List<String> versionFileNameList = UpFileUtil.getAllFilePath(versionFile.getAbsolutePath(), null, false, false);
							for(String versionFileName : versionFileNameList) {
								File f = new File(versionFileName);
								File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot + upProcess.getBakupDirName())));
								if(!f_target.exists()) {
									fileUtils.copyFile(f, f_target);
								}
								fileUtils.writeStringToFile(versionFileTxt, f.getAbsolutePath()+"=="+f.length()+"=="+f.lastModified() + "\n", "utf-8", true);
							}
						}
						File libFiles = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
						if(libFiles.exists()){//备份特殊lib文件
							File libFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
							// Comma-separated keywords; jars that match are neither copied nor
							// listed in lib.txt.
							String bakJarsExclude = UpSettingEnum.BAK_JARS_EXCLUDE.getPropVal("");
							List<String> libs = UpFileUtil.getAllFilePath(libFiles.getAbsolutePath(), null, false, false);
							for (String lib : libs) {
								File f = new File(lib);
								if(shouldSkipBakJar(f, bakJarsExclude)){
									uplogger.info("根据配置跳过备份lib文件："+f.getName());
									continue;
								}
								File f_target = new File(upgradeBase + "lib" + File.separator + f.getName());
								if(!f_target.exists()) {
									fileUtils.copyFile(f, f_target);
								}
								// Unlike the change-info and version manifests, this one records
								// only the file name, because the copy lives in the shared lib
								// directory.
								fileUtils.writeStringToFile(libFileTxt, f.getName()+"=="+f.length()+"=="+f.lastModified() + "\n", "utf-8", true);
							}
						}
						File bakMainDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT"));
						File bakMainDir_target = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT");
						if(bakMainDir.exists()){
							// Free space at the backup root is compared with the size reported for
							// ROOT. If ROOT is larger, the server fails before ROOT is copied, but
							// the change-info, version and lib copies made above remain.
							Double bakupRootSpaceFree = DiskUtil.getFreeDiskSpace(bakupRoot);
							Double bakMainDirSpace = DiskUtil.getDiskCapacity(bakMainDir.getAbsolutePath());
							if(bakMainDirSpace>bakupRootSpaceFree){
								return failed("备份服务"+usi.getServerName()+"失败！当前服务器剩余磁盘空间："+bakupRootSpaceFree+"G，小于待备份文件:"+bakMainDir+"所需要的磁盘空间！");
							}
							UpBakFileFilterRuleManager.bakDirectory(bakMainDir, bakMainDir_target, UpBakFileRules.ServerType.codeOf("E10_MICRO"));
						}
					}
				}
			}
			return successed("备份成功!");
		}catch (Exception e) {
			logger.error("", e);
			return failed("备份文件出现异常:"+e.getMessage());
		}
	}

	//按配置的关键字跳过备份的jar
	private boolean shouldSkipBakJar(File file, String bakJarsExclude) {
		//默认都备份
		if(file==null || Util.isBlank(bakJarsExclude)) {
			return false;
		}
		String fileName = file.getName().toLowerCase();
		//只对jar包进行排除过滤
		if(!fileName.endsWith(".jar")){
			return false;
		}
		// Keywords are trimmed, lower-cased and matched as substrings. Example: the setting 'Foo,
		// ,bar' and the file my-foo-1.0.JAR give the name my-foo-1.0.jar and the items 'foo', ''
		// and 'bar'; the blank item is skipped and 'foo' matches, so the jar is skipped.
		String[] excludeItems = bakJarsExclude.split(",");
		for(String excludeItem : excludeItems) {
			String keyword = Util.null2String(excludeItem).trim().toLowerCase();
			if(Util.isBlank(keyword)) {
				continue;
			}
			if(fileName.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Backs up one IP group's servers in list order on a pool thread. It returns at cancellation
	 * or at the first failure that isn't excused by continue, and returns success otherwise.
	 */
	class BakFileTask implements Callable<JSONObject>{
		/**
		 * The same request object is shared by all group tasks; each task reads taskId and
		 * operationType from it and writes serverId to it.
		 */
		private HttpServletRequest request;
		private List<String> serverIds;
		public BakFileTask(HttpServletRequest request, List<String> serverIds){
			this.request = request;
			this.serverIds = serverIds;
		}
		@Override
		public JSONObject call() throws Exception {
			JSONObject resJson = null;
			String taskId= (String)request.getAttribute("taskId");
			String operationType = Util.null2String(request.getAttribute("operationType"));
			UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
			// The operation label is read once and forwarded to agents, while local messages read
			// it again from upTask.
			String currentOperation = upTask.getCurrentOperation();
			WebSocketUtil webSocket = upTask.webSocket;
			//不备份的服务列表
			String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("").toLowerCase();
			// Progress is initialised in bakFiles before the workers start.
			int index = upTask.getCurrentIndex();
			for(String serverId : serverIds){
				UpProcess upProcess = upTask.getUpProcessById(serverId);
				UpServerInfo upServerInfo = upProcess.getUpServerInfo();
				WSMsgBody wsMsgBody = new WSMsgBody(taskId,"").addServerInfo(upServerInfo);
				// A server whose BAK_FILES step is already 1 is skipped without raising progress,
				// which lets retry and continue resume after the last successful server.
				if(upProcess.getCurrentStep(Status.BAK_FILES)==1){
					uplogger.info("已备份过，跳过备份"+upServerInfo.getMainInfoMsg(), true);
					continue;
				}
				String ip = upServerInfo.getMachineInfo().getIp();
				String serverName = upServerInfo.getServerName();
				try {
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "开始备份文件(" + serverName + ")"), UpTask.targetPage, 2L);
					//0、判断当前设置是否不备份
					if(UpSettingEnum.DONT_BAK_FILES.encryptEquals("1")||
							UpSettingEnum.DONT_BAK_FILES_ONCE.encryptEquals("1")){
						webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已设置为不备份..."), UpTask.targetPage, 2L);
						resJson= successed(serverName+"已设置为不备份，自动跳过...");
					} else if(Arrays.stream(bakFilesExclude.split(",")).anyMatch(s -> s.trim().equals(serverName.toLowerCase()))){//过滤不相关的ServerName
						resJson= successed("已根据配置，自动跳过当前服务备份"+serverName);
					} else if(upServerInfo.isSpecial()){//专项服务也不备份
						webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "专项服务跳过当前服务备份"), UpTask.targetPage, 2L);
						resJson= successed(serverName+"专项服务跳过当前服务备份");
					} else if(1 == upProcess.getInMonitorMaster()){//备份文件
						try {
							request.setAttribute("serverId", serverId);
							resJson = bakupFiles(upProcess);
							UpFileUtil.addRChmod(GCONSTUClient.bakRecordPath + upServerInfo.getProjectName() + File.separator + upProcess.getBakupDirName(),"775");
						}catch (Exception e) {
							logger.error("", e);
							resJson = failed(upServerInfo.getMainInfoMsg()+"备份文件出现异常"+e.getMessage());
						}
						resJson.put("restoreBakFileRulesFromJson","1");
					} else if(upProcess.getInMonitorMaster()==0){
						Map<String, Object> params = new HashMap<>();
						params.put("taskId",taskId);
						params.put("serverId",serverId);
						params.put("targetPage", UpTask.targetPage);
						params.put("total",upTask.getTotal());
						// This is the value read when this group started, not the live index that
						// other groups keep raising.
						params.put("index",index);
						params.put("currentBatch",upTask.getCurrentBatch());
						params.put("totalBatch",upTask.getSelectedServerIdsList().size());
						params.put("percent",percent);
						params.put("bakupDirName",upProcess.getBakupDirName());
						params.put("upServerInfo",upServerInfo.toJSONObject());
						params.put("currentOperation",currentOperation);
						params.put("useThreadTypeUpgrade","1");
						String bakfileRules = UpBakFileFilterRuleManager.getConfigFileContent(); // 生成带类型信息的数据
						params.put("bakfileRules", bakfileRules);
						logger.info("传递备份过滤规则到代理节点（带类型信息）: {}",
								bakfileRules.length() > 100 ? bakfileRules.substring(0, 100) + "..." : bakfileRules);
						params.put("bakJarsExclude", UpSettingEnum.BAK_JARS_EXCLUDE.getPropVal(""));
						String resp = HttpClient.doPostSecurity(Status.BAK_FILES.getKey(),"e-monitor-robot-upgrade",ip,params,889032704,86400000);
						if(Util.isBlank(resp)){
							resJson = failed("未获取到代理备份文件结果，备份文件失败,请检查代理" + ip + "是否正常！");
						}else{
							resJson = JSON.parseObject(resp);
						}
					}else{
						resJson = failed("无法判断该服务为主程序或代理程序!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
					resJson = failed(upServerInfo.getMainInfoMsg()+"备份文件出现异常"+e.getMessage());
					resJson.put("continue", "选择继续,系统将不对文件进行备份!");
					resJson.put("retry","选择重试,系统将尝试再次备份文件");
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份补丁包对应文件发生异常(BakFile...):" + e.getMessage()), UpTask.targetPage, 2L);
				}
				// Checked after each server, so a cancelled task stops this group before its next
				// server. The flag removes the retry button on the page.
				if(taskManager.getUpTaskByTaskId(taskId) ==null){
					resJson = failed("当前任务:"+taskId+"已经被取消！");
					resJson.put("dontNeedRetryBtn", 1); // 删除重试按钮
					return resJson;
				}
				// Only the local branch sets restoreBakFileRulesFromJson here. For agents it comes
				// from their reply, and skipped servers or servers that hit an exception log the
				// failure line.
				if(resJson!=null && resJson.getIntValue("restoreBakFileRulesFromJson")==1){
					uplogger.info(upServerInfo.getMainInfoMsg()+"备份文件规则恢复成功");
				}else{
					uplogger.info(upServerInfo.getMainInfoMsg()+"备份文件规则恢复失败");
				}
				if(resJson!=null && resJson.getIntValue("status")==1){
					// Several group threads update the same UpTask, so the increment is locked on
					// it and stops at total.
					synchronized (upTask) {
						if(upTask.getCurrentIndex() != upTask.getTotal()) {//判断当前进度是否是最后一个
							upTask.setCurrentIndex(upTask.getCurrentIndex()+1);
						}
					}
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份文件成功（" + serverName + "）"), UpTask.targetPage, 2L);
					// Marking the step lets a later retry skip this server.
					upProcess.putCurrentStep(Status.BAK_FILES,1);
					continue;
				}else{
					webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份补丁包对应文件处理失败(bakFile) ..."), UpTask.targetPage, 2L);
					// A continue request excuses one failed server per group, because
					// operationType is cleared after use and the next failure returns for another
					// decision. The step stays unmarked, so a later retry tries this server again.
					if("continue".equals(operationType)){//继续后不再询问
						webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已点击继续按钮，此次升级对服务[" + upServerInfo.getServerName() + "]不做备份..."), UpTask.targetPage, 2L);
						operationType = "";
						continue;
					}
					//返回失败，由用户选择继续（不备份）或重试
					resJson.put("continue", "选择继续,系统将不对文件进行备份!");
					resJson.put("retry","选择重试,系统将尝试再次备份文件");
					// The server's main info is put in front of the message so the page shows
					// which server failed.
					resJson.put("message",upServerInfo.getMainInfoMsg() + Util.null2String(resJson.getString("message")));
					return resJson;
				}
			}
			// Reached when each server in the group succeeded, was skipped or was excused by
			// continue.
			return successed("备份文件成功！");
		}

	}

	/**
	 * Database backup is refused in this state with the same state-mismatch failure.
	 */
	@Override
	 public JSONObject bakDB(HttpServletRequest request){
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject overwriteFile(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject executeSql(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * Both continue and retry enter bakFiles again. Servers already marked done are skipped, and a
	 * non-blank operationType keeps the current progress index.
	 */
	@Override
	 public JSONObject continueExecute(HttpServletRequest request) {
		return bakFiles(request);
	}

	@Override
	 public JSONObject restartServer(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	/**
	 * Final upgrade work is refused while the task is in the file-backup state.
	 */
	@Override
	 public JSONObject lastWork(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

	@Override
	 public JSONObject upgradeSuccess(HttpServletRequest request) {
		return failed(this.getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
	}

}
