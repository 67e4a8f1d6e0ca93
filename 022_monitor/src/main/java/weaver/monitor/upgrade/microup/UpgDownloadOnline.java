/*
 * Fetches an upgrade package from a remote service using a download code and stores it locally. A
 * caller first asks the remote endpoint for package metadata, then starts a background download
 * that streams the file over HTTPS into the online package directory. The downloaded file is then
 * checked against the expected size and MD5, and a package record is written. One static
 * UpgDownTask holds the current job. Request handlers, the download thread and the cancel handler
 * all read or swap it, and DOWNLOAD_LOCK orders the swap, cancel and liveness checks. Progress is
 * pushed to the page over WebSocket and can also be polled.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.upgrade.util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Lazy singleton with no instance state; all job data lives in the static fields below, so every
 * caller shares one job whichever instance it holds.
 */
public class UpgDownloadOnline {
	private static final UpgradeLogger uplogger = new UpgradeLogger();
    private static WebSocketSender webSocket = new WebSocketSender();
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built object.
	 */
	private static volatile UpgDownloadOnline onlineUpgDownload = null;
	/**
	 * The one current job, read by request threads and the download thread. Volatile so that swaps
	 * made by start or cancel are seen by a running download, which compares this reference with
	 * its own task to detect a reset.
	 */
	private static volatile UpgDownTask upgDownTask = new UpgDownTask();
	/**
	 * Guards replacing or resetting upgDownTask and the download loop's check of whether its task
	 * is still the current one.
	 */
	private static final Object DOWNLOAD_LOCK = new Object();
	/**
	 * Two worker threads; the status-1 guard in startDownloadOnlineUpg stops a second start from
	 * replacing a task that is still marked as downloading.
	 */
	private static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Maps each download code to the WebSocket page id first chosen for it, so repeated lookups
	 * for one code push progress to the same page.
	 */
	private static final Map<String, String> targetPageMap = new ConcurrentHashMap<>();
	/**
	 * Highest redirect depth downloadFile accepts; the depth starts at 0, so at most five 301/302
	 * hops are followed.
	 */
	private static final int MAX_REDIRECT = 5;

	private UpgDownloadOnline(){}
    public static UpgDownloadOnline getInstance() {
    	if (onlineUpgDownload == null) {
    		synchronized (UpgDownloadOnline.class) {
				if (onlineUpgDownload == null) {
					onlineUpgDownload = new UpgDownloadOnline();
				}
			}
        }
        return onlineUpgDownload;
    }

	public JSONObject getOnlineUpgDownloadStatus(HttpServletRequest request) {

		// 返回页面显示
		JSONObject result;
		// Reads the volatile field once so every status branch below inspects the same task, even
		// if a start or cancel swaps it meanwhile.
		UpgDownTask currentTask = upgDownTask;
		String upgDownloadCode = currentTask.getUpgDownloadCode();
		if (Util.isBlank(upgDownloadCode)) {
			//1、无记录，闲置状态
			result = UpHelper.successed("暂无下载任务，允许新建下载任务！");
		}else if (currentTask.getDownloadStatus()==1) {
			//2、下载中
			result = UpHelper.successed("升级包正在下载中");
		}else if (currentTask.getDownloadStatus()==2) {
			//3、下载完成 判断是否存在
			boolean onlinePgExist = new File(GCONSTUClient.onlinePackage + currentTask.getEntryptFileName()).exists();
			// Status 2 is re-checked against disk: if the package is in neither the online
			// directory nor the history directory, the task is moved to status 3 so the page
			// reports a failure instead of a missing package.
			boolean hisPgExist = new File(GCONSTUClient.historyPackage_master + currentTask.getEntryptFileName()).exists();
			if (!hisPgExist && !onlinePgExist) {
				currentTask.changeDownloadStatus(3,"升级包已被手动删除或其他原因丢失，请重新获取升级包！");
				result = UpHelper.successed("升级包下载失败");
			}else {
				result = UpHelper.successed("升级包下载完成");
			}
		}else if (currentTask.getDownloadStatus()==3) {
			//4、失败
			result = UpHelper.successed("升级包下载失败");
		}else {
			//其他情况，置为闲置
			result = UpHelper.successed("暂无下载任务，允许新建下载任务！");
		}

		//将oa联网升级tab开关状态传至页面
		String onlineUpgTabOpenFlag = UpSettingEnum.OPEN_ONLINE_UPG_TAB.getPropVal("0");
		// Any stored value other than "1", including the default "0", sends the tab flag as "0".
		if ("1".equals(onlineUpgTabOpenFlag)) {
			result.put("onlineUpgTab", "1");
		}else {
			result.put("onlineUpgTab", "0");
		}
		//填充结果信息到页面
		fillResultInfo4web(upgDownTask,result);
		//增加顶层提示信息
		result.put("topbarTips", "联网获取升级包。请在E10升级包申请流程中获取“升级包下载码”，在当前页面填入，并尝试连接下载。");
		return result;
	}

	/**
	 * Copies the task's display fields into the given result and returns it; a null result is
	 * returned unchanged.
	 */
	private JSONObject fillResultInfo4web(UpgDownTask upgDownTask,JSONObject result) {
		if (result == null) {
			return null;
		}
		UpgDownTask currentTask = upgDownTask;
		//填充结果信息到页面
		result.put("targetPage", currentTask.getTargetPage());
		result.put("entryptFileName", currentTask.getEntryptFileName());
		result.put("encryptFileSize", currentTask.getEncryptFileSize());
		try{
			// A size that does not parse as a long, such as null or non-numeric text, falls back
			// to the raw string for the display field.
			Long encryptFileSize = Long.parseLong(currentTask.getEncryptFileSize());
			result.put("encryptFileSizeStr",Util.formatFileSize(encryptFileSize));
		}catch (Exception e){
			result.put("encryptFileSizeStr",currentTask.getEncryptFileSize());
		}

		// The key is spelled "persent"; the page reads it under this exact name.
		result.put("persent", currentTask.getPercent());
		result.put("downloadStatus", currentTask.getDownloadStatus()+"");
		result.put("downloadMsg", currentTask.getDownloadMsg());
		result.put("pgCode", currentTask.getPgCode());
		result.put("customerId", currentTask.getCustomerId());
		result.put("upgDownloadCode", currentTask.getUpgDownloadCode());
		return result;
	}

	/**
	 * Builds a candidate task from the remote service without touching the shared job. A blank
	 * customer id is filled from the local environment. A socket probe checks the host, then the
	 * code is POSTed and the reply parsed. The check code's customer id must match the local one
	 * unless the package type is SDK_UP.
	 */
	private UpgDownTask fetchRemotePackageInfo(String upgDownloadCode,
											   String customerId) throws Exception {
		if (Util.isBlank(upgDownloadCode)){
			throw new Exception("升级包下载码不能为空！");
		}

		if (Util.isBlank(customerId)){
			customerId = TaskManager.getInstance().envInfo.getCustomerId();
		}

		String fileUrl = UpSettingEnum.ONLINE_UPG_URL.getPropVal("https://packages.example:8880/apply/cs/E10/EMonitorOperation.jsp");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("customerId",customerId);
		jsonObject.put("upgDownloadCode",upgDownloadCode);
		jsonObject.put("operation","getPackageByCode");
		log(">>>根据升级包下载码"+upgDownloadCode+"（客户ID："+customerId+"）连外网检查是否可以下载升级包，开始请求外网接口<<<");

		// A 3-second socket probe fails fast when the host is unreachable, instead of waiting on
		// the 300000 ms (five minute) timeout of the POST below.
		if (!checkNetworkConnectivity(fileUrl)) {
			throw new Exception("当前环境无法访问外网，请通过上传升级包的方式进行升级！");
		}

		HttpResponse httpResponse = HttpUtil.createPost(fileUrl).timeout(300000)
				.body(jsonObject.toJSONString(), "application/json")
				.execute();
		String responseBody = httpResponse.body();
		log("联网检查是否有升级包结果："+ responseBody);
		// Only a 2xx status with a non-blank body is parsed; anything else falls through to the
		// exception that reports the status code.
		if (httpResponse.isOk() && !Util.isBlank(responseBody)) {
			JSONObject parseResult = JSON.parseObject(responseBody);
			if(parseResult == null){
				String message = "可以访问外网，但解析web端返回的结果数据失败!";
				log(message + "，responseBody="+responseBody);
				throw new Exception(message);
			}

			UpgDownTask tempTask = parseToNewTask(parseResult,upgDownloadCode);

			String checkcode = tempTask.getUpgradeCheckCode();
			JSONObject checkCodeJson = UpPackageFileUtil.parseCheckCodeToJson(checkcode);

			String customerId_inCode = checkCodeJson.getString("customerId");
			int pgType_inCode = checkCodeJson.getIntValue("pgType");

			// Checked here because the local lookup above may also return blank.
			if (Util.isBlank(customerId)){
				throw new Exception("当前环境客户信息为空，无法获取客户id，请检查license中客户信息是否正常！");
			}
			//sdk升级包，取当前环境的客户id
			if (PackageTypeEnum.SDK_UP.getCode() == pgType_inCode){
				// SDK packages carry no binding to a customer, so the local id is used as is.
				tempTask.setCustomerId(customerId);
			}else {
				if (Util.isBlank(customerId_inCode)){
					throw new Exception("校验码中缺少客户ID信息");
				}
				// Example: local id "A" with id "B" in the check code throws here, so a package
				// issued for another customer is refused.
				if (!customerId.equals(customerId_inCode)){
					throw new Exception("当前环境客户id（"+customerId+"）与校验码适配的客户id（"+customerId_inCode+"）不匹配！");
				}

				tempTask.setCustomerId(customerId_inCode);
			}

			return tempTask;
		}
		throw new Exception("请求外网失败，响应码："+ httpResponse.getStatus());
	}

	/**
	 * Only looks up package details for confirmation on the page; it never changes upgDownTask, so
	 * it can run while another task is idle or finished.
	 */
	public JSONObject pullOnlineUpgInfo(HttpServletRequest request) {
		String upgDownloadCode = Util.null2String(request.getAttribute("upgDownloadCode")).trim();
		String customerId = Util.null2String(request.getAttribute("customerId")).trim();
		if(Util.isBlank(upgDownloadCode)){
			return UpHelper.failed("升级包下载码不能为空！");
		}

		// Refuses while a download is running, using the same message as the start handler.
		if (upgDownTask.getDownloadStatus() == 1) {
			String message = "有其他任务正在运行，正在下载升级包"+ upgDownTask.getEntryptFileName() +"，等待下载完成后重试！";
			return UpHelper.failed(message);
		}

		try {
			UpgDownTask tempTask = fetchRemotePackageInfo(upgDownloadCode,customerId);
			log("解析请求返回的结果数据成功！"+ JSONObject.toJSONString(tempTask, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue));
			try{
				String entryptFileName = tempTask.getEntryptFileName();
				String encryptFileSize = tempTask.getEncryptFileSize();

				JSONObject resJson = new JSONObject();
				// Fills the display fields first so the confirmation message can include the
				// formatted size held under encryptFileSizeStr.
				resJson = fillResultInfo4web(tempTask,resJson);

				String verifyMsg = "获取在线升级包信息成功！升级包名："+entryptFileName+"，大小："+resJson.getString("encryptFileSizeStr")+"。是否立即下载？";
				// putAll adds the success entries from UpHelper, then the task fields are written
				// again on top so they take precedence over any same-named keys.
				resJson.putAll(UpHelper.successed(verifyMsg));
				return fillResultInfo4web(tempTask,resJson);

			}catch (Exception e){
				String message = "该环境可以连接外网，解析出错：" + e.getMessage();
				log(message);
				return UpHelper.failed(message);
			}
		} catch (Exception e) {
			String message = "连网获取下载升级包信息异常！"+ e.getMessage();
			log(message);
			return UpHelper.failed(message);
		}
	}

	/**
	 * The remote lookup runs outside the lock because it may take minutes. Only the status recheck
	 * and swap are locked, then the download runs on downloadExecutor. The method returns before
	 * the download finishes; the page follows it via WebSocket or the status endpoint.
	 */
	public JSONObject startDownloadOnlineUpg(HttpServletRequest request){
		String upgDownloadCode = Util.null2String(request.getAttribute("upgDownloadCode")).trim();
		String customerId = Util.null2String(request.getAttribute("customerId")).trim();
		if(Util.isBlank(upgDownloadCode)){
			return UpHelper.failed("升级包下载码不能为空");
		}

		if (upgDownTask.getDownloadStatus() == 1) {
			String message = "有其他任务正在运行，正在下载升级包"+ upgDownTask.getEntryptFileName() +"，等待下载完成后重试！";
			return UpHelper.failed(message);
		}

		// The status test above lets a busy job be refused without a network call. The same test
		// repeats under DOWNLOAD_LOCK because another start may have swapped in its own task
		// during the lookup.
		UpgDownTask tempTask;
		try{
			tempTask = fetchRemotePackageInfo(upgDownloadCode,customerId);
		}catch (Exception e){
			return UpHelper.failed("启动下载失败："+e.getMessage());
		}

		//开始下载
		synchronized (DOWNLOAD_LOCK){
			//二次锁定的意义在于，开始下载前二次校验是否已经有正在运行的下载任务，防止tempTask的生成过程中，已经有其他任务被启动，导致多线程交叉执行的问题。
			if (upgDownTask.getDownloadStatus() == 1) {
				String message = "有其他任务正在运行，正在下载升级包"+ upgDownTask.getEntryptFileName() +"，等待下载完成后重试！";
				return UpHelper.failed(message);
			}

			// Becomes the shared job and is marked status 1 inside the lock, so a concurrent start
			// that takes the lock next sees status 1 and backs off.
			upgDownTask = tempTask;
			upgDownTask.changeDownloadStatus(1,"开始下载升级包:"+upgDownTask.getEntryptFileName());
		}

		// The worker captures this reference. If cancel later replaces upgDownTask, this task
		// still collects the worker's status changes while the shared field holds the new idle
		// task.
		UpgDownTask currentTask = upgDownTask;
		CompletableFuture.runAsync(() -> {

			try {
				WSMsgBody wsMsgBody = new WSMsgBody("开始下载升级包："+currentTask.getEntryptFileName(),0,currentTask.getTargetPage());
				currentTask.changeDownloadStatus(1,"开始下载升级包："+currentTask.getEntryptFileName());

				String entryptFileTmpUrl = currentTask.getEntryptFileTmpUrl();
				String entryptFileName = currentTask.getEntryptFileName();
				String encryptFileSize = currentTask.getEncryptFileSize();
				String codeFileTmpUrl = currentTask.getCodeFileTmpUrl();
				String docFileTmpUrl = currentTask.getDocFileTmpUrl();
				String docFileName = currentTask.getDocFileName();
				String checkCodeFileName = currentTask.getCheckCodeFileName();
				String md5Code = currentTask.getMd5Code();
				String checkCode = currentTask.getUpgradeCheckCode();

				// basePercent 98 lets the byte transfer fill 0 to 98 percent; 99 and 100 are
				// reached later in archiving.
				Long startTime = System.currentTimeMillis();
				// 下载升级包
				downloadFile(currentTask,entryptFileTmpUrl, entryptFileName, GCONSTUClient.onlinePackage,wsMsgBody,98,0);

				// The file must exist and its length must equal encryptFileSize exactly. A size
				// text that does not parse throws NumberFormatException, which the outer catch
				// turns into status 3.
				File file = new File(GCONSTUClient.onlinePackage + entryptFileName);
				if(!file.exists()){
					currentTask.changeDownloadStatus(3,"在线下载失败，下载进程结束后，未发现升级包："+file.getAbsolutePath());
					return;
				}

				//校验文件大小
				if(file.length() != Long.parseLong(encryptFileSize)){
					currentTask.changeDownloadStatus(3,"升级包已损坏，升级包大小（"+ file.length() +"）与下载信息中大小（"+ encryptFileSize +"）不一致！");
					return;
				}
				log("升级包"+entryptFileName+"下载完成！用时："+ (System.currentTimeMillis() - startTime)/1000+"秒");

				float showPercent = MathUtil.floatFormat(98,2);
				// Set to 98 once the transfer and size check pass; a blank check code then ends
				// the task as failed.
				currentTask.setPercent(showPercent);

				//完成下载，进入校验流程
				sendWsMsg(wsMsgBody.change("下载完成，开始校验："+entryptFileName,showPercent),currentTask.getTargetPage());
				//如果校验码为空，下载失败！
				if(Util.isBlank(checkCode)){
					currentTask.changeDownloadStatus(3,"在线下载失败，下载进程结束后，未获取到升级包校验码！");
					return;
				}

				//唯一性校验：解析升级包，入库，比对md5,不一致不进行归档
				UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();
				MD5Coder md5coder = new MD5Coder();
				// pgCode is built by passing the file's MD5 result through getMD5ofStr. The
				// directory scan that follows must store the package so the lookup by this pgCode
				// can find it.
				String pgCode = md5coder.getMD5ofStr(MD5Coder.fileMD5(new File(GCONSTUClient.onlinePackage + entryptFileName)));
				//获取现文件夹中所有的升级包
				new UpPackageFileUtil().getPackagesWithDir(GCONSTUClient.onlinePackage);
				//存在则查询入库后的数据，不存在则提示“无法获取升级包代码”
				UpPackageFile upg = upPackageFileMapper.getByPgCodeInEm(pgCode);
				// No record means the scan did not store the package, so the task fails without
				// archiving.
				if(upg == null){
					String msg = "解析在线下载升级包失败，包数据未能正常入库，根据pgCode="+ pgCode +"未能找到升级包信息。";
					log(msg);
					currentTask.changeDownloadStatus(3,"在线下载失败，下载进程结束后，未获取到升级包校验码！");
					return;
				}

				// The MD5 held by the stored record must equal the md5Code the remote service
				// returned. On a mismatch the task fails with both values in the message.
				if(upg.getMd5Code().equals(currentTask.getMd5Code())){
					//开始归档
					showPercent = MathUtil.floatFormat(99,2);
					currentTask.setPercent(showPercent);
					sendWsMsg(wsMsgBody.change("校验完成，开始归档："+entryptFileName,showPercent),currentTask.getTargetPage());
					//补齐归档所需的变量
					try{
						// A check code that cannot be parsed only leaves pgType as the scan set
						// it. The exception is printed and archiving continues.
						JSONObject parseCheckCodeToJson = UpPackageFileUtil.parseCheckCodeToJson(currentTask.getUpgradeCheckCode());
						if (parseCheckCodeToJson.containsKey("pgType")) {
							upg.setPgType(PackageTypeEnum.parse(parseCheckCodeToJson.getIntValue("pgType")));
						}
					}catch (Exception e){
						e.printStackTrace();
					}

					// The record is updated with the check code and the install flag, then written
					// back before status 2 is set. A failure in the write is caught below and
					// gives status 3.
					upg.setUpgradeAfterInstall(2);
					upg.setCheckCode(currentTask.getUpgradeCheckCode());
					upPackageFileMapper.insertOrUpdateInEm(upg);

					showPercent = MathUtil.floatFormat(100,2);
					sendWsMsg(wsMsgBody.change("在线下载升级包完成："+entryptFileName,showPercent),currentTask.getTargetPage());

					currentTask.setPercent(showPercent);
					currentTask.setPgCode(upg.getPgCode());

					//下载校验完成，本地归档也完成
					currentTask.changeDownloadStatus(2,"下载完成，校验通过！");
				}else{
					currentTask.changeDownloadStatus(3,"升级包已损坏，升级包预期md5:"+md5Code+"，实际md5:"+upg.getMd5Code());
				}

			} catch (Exception e) {
				// Any exception from the download or archive path, including the cancel and reset
				// aborts thrown in downloadFile, ends here and marks this captured task as failed.
				e.printStackTrace();
				currentTask.changeDownloadStatus(3,"下载文件失败！"+e.getMessage());
				log("下载文件出现异常！"+e.getMessage()+"，异常时任务信息："+currentTask.toString());
			}
		}, downloadExecutor);

		// Reports that the download was started; completion or failure is only visible later
		// through status or WebSocket.
		return UpHelper.successed("获取在线升级包信息成功！升级包名："+currentTask.getEntryptFileName()+"，大小："+currentTask.getEncryptFileSize()+"，下载中...");
	}

	/**
	 * Tests reachability by opening a TCP socket to the URL's host within 3000 ms. A URL without a
	 * port uses the scheme default, 443 for https. Any failure, including a malformed URL, is
	 * logged and gives false.
	 */
	private boolean checkNetworkConnectivity(String targetUrl) {
		try {
            // 解析目标URL的主机名
            URL url = new URL(targetUrl);
            String host = url.getHost();

            // 检查主机是否可达（超时时间：3秒）
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 3000);
                return true;
            }
        } catch (Exception e) {
            log("网络连通性检查失败：" + e.getMessage());
            return false;
        }
	}

	/**
	 * Runs under DOWNLOAD_LOCK so a reset cannot interleave with a start's swap or a running
	 * download's liveness check. A task is cancelled only when its status is 1 and its code
	 * matches the request.
	 */
	public JSONObject cancelDownloadOnlineUpg(HttpServletRequest request){
		synchronized (DOWNLOAD_LOCK){
			String upgDownloadCode = Util.null2String(request.getAttribute("upgDownloadCode")).trim();
			if(Util.isBlank(upgDownloadCode)){
				return UpHelper.failed("取消的升级包下载码不能为空！");
			}
			if(upgDownTask.getDownloadStatus() != 1){
				log("触发取消下载任务，但当前没有下载任务正在运行！upgDownloadCode："+upgDownloadCode);
				return UpHelper.successed("当前没有运行的任务，无需取消！");
			}
			if(!upgDownTask.getUpgDownloadCode().equals(upgDownloadCode)){
				log("触发取消下载任务，当前不存在对应升级包下载码的下载任务，upgDownloadCode："+upgDownloadCode);
				return UpHelper.failed("升级包下载码："+upgDownloadCode+"下载任务不存在，无需取消！");
			}

			log("触发取消下载任务，重置下载任务，upgDownloadCode："+upgDownloadCode);
			// Replacing the task, rather than changing its status, is what a running download
			// detects. On its next check it sees upgDownTask != currentTask and aborts.
			upgDownTask = new UpgDownTask();
			return UpHelper.successed("已取消下载任务！");
		}
	}

	/**
     * 通过WebSocket发送消息到前端
     */
    public static ResponseEntity<String> sendWsMsg(WSMsgBody wsMsgBody,String targetPage) {
        // Send errors are printed and swallowed, so a broken socket does not interrupt the
        // download that is pushing progress. The OK response is returned in either case.
        try {
			log(wsMsgBody.getCurrentContent()+" 进度："+wsMsgBody.getPercent()+"%");
            webSocket.send(wsMsgBody,targetPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }


	/**
	 * 下载地址校验
	 * @param fileUrl
	 * @param fileName
	 * @param saveDir
	 * @throws Exception
	 */
	private void securityCheck(String fileUrl, String fileName, String saveDir) throws Exception {
		if (Util.isBlank(fileUrl)) {
			throw new IllegalArgumentException("下载链接不能为空");
		}

		// 2. 协议校验（只允许 HTTPS）
		if (!fileUrl.startsWith("https://")) {
			throw new SecurityException("只允许使用 HTTPS 协议下载，当前 URL: " + fileUrl);
		}

		//文件名安全性判断 1、不存在非法字符 2、后缀名是zip或wes
		if(Util.isBlank(fileName)){
			throw new IllegalArgumentException("文件名不能为空");
		}
		if(fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")){
			throw new SecurityException("非法的文件名："+fileName);
		}

		if(!fileName.endsWith(".zip") && !fileName.endsWith(".wes")){
			throw new SecurityException("不允许的文件类型："+fileName);
		}

		// 4. 目录校验
		File saveDirectory = new File(saveDir);
		// The directory is created when missing because getCanonicalFile below needs a real path
		// to resolve links.
		if (!saveDirectory.exists()) {
			boolean created = saveDirectory.mkdirs();
			if (!created) {
				throw new SecurityException("无法创建下载目录：" + saveDir);
			}
		}
		saveDirectory = saveDirectory.getCanonicalFile(); // 获取标准化绝对路径，防止 ../ 绕过
		File destFile = new File(saveDirectory, fileName);
		String destPath = destFile.getCanonicalPath();
		String savePath = saveDirectory.getCanonicalPath();
		// The separator is appended so a sibling such as "/data/pkg2" does not pass as inside
		// "/data/pkg"; for "a.zip" in "/data/pkg" the destination "/data/pkg/a.zip" passes.
		if (!destPath.startsWith(savePath + File.separator)) {
			throw new SecurityException("文件路径超出允许范围！ 目标路径：" + destPath + ", 允许路径：" + savePath);
		}

		// 4. 文件名校验：不允许 ".." 目录穿越字符
		if (fileName.contains("..")) {
			throw new SecurityException("非法的文件名，包含目录穿越字符：" + fileName);
		}
	}

	/**
	 * 从远程 URL 下载文件并实时更新下载进度
	 * - 使用 HTTPS 协议确保安全传输
	 * - 校验证书与域名一致性
	 * - 校验目标文件名与路径，防止目录穿越
	 * - 支持自动重命名
	 *
	 * @param fileUrl       文件下载地址，必须使用 HTTPS 协议
	 * @param fileName      文件名，不允许包含 .. / \ 等特殊字符
	 * @param saveDir       本地保存目录（如 /home/data/）
	 * @param wsMsgBody     WebSocket 消息体，用于推送进度信息
	 * @param basePercent   当前阶段进度基数，用于多文件进度合并计算
	 * @return              实际下载完成后的文件名
	 * @throws Exception    网络错误、安全校验失败或 IO 异常时抛出
	 */
	private String downloadFile(UpgDownTask currentTask,
			String fileUrl, String fileName, String saveDir,
			WSMsgBody wsMsgBody,float basePercent,int redirectCount) throws Exception {
		// Recursive download with progress. Each call validates the URL and probes the network,
		// then refuses a depth above MAX_REDIRECT. A 301/302 recurses with depth + 1, carrying the
		// same task, file name and progress base. The body streams to name.tmp with size and
		// liveness checks, then the temp file is moved into place. Errors are logged by type and
		// rethrown, and the connection is closed in finally.
		securityCheck(fileUrl, fileName, saveDir);
		if (!checkNetworkConnectivity(fileUrl)) {
			throw new Exception("当前环境无法访问外网获取升级包文件，请通过上传升级包的方式进行升级！");
		}
		//重定向6次以上终止下载
		if (redirectCount > MAX_REDIRECT) {
			throw new Exception("重定向次数超过限制，当前重定向次数："+ redirectCount);
		}

		HttpsURLConnection httpsConn = null;
		try {
			URL url = new URL(fileUrl);
			// The cast assumes an https URL, which securityCheck has already required. When
			// SKIP_ONLINE_UPG_CERT_VERIFY is "1" by encryptEquals, the connection gets a trust
			// manager that accepts any certificate and a verifier that accepts any host name.
			// Otherwise the JDK default hostname verifier is set.
			httpsConn = (HttpsURLConnection) url.openConnection();

			// 3. TLS 证书验证
			if (UpSettingEnum.SKIP_ONLINE_UPG_CERT_VERIFY.encryptEquals("1")) {
				//配置开启时跳过证书校验
				TrustManager[] trustAllCerts = new TrustManager[]{
						new X509TrustManager() {
							@Override
							public X509Certificate[] getAcceptedIssuers() {
								return null;
							}

							@Override
							public void checkClientTrusted(
									X509Certificate[] certs, String authType) {
							}

							@Override
							public void checkServerTrusted(
									X509Certificate[] certs, String authType) {
							}
						}
				};
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				httpsConn.setSSLSocketFactory(sc.getSocketFactory());

				// 跳过域名校验（仅限内网自签名环境）
				httpsConn.setHostnameVerifier((hostname, session) -> true);
			} else {
				// 生产环境：启用默认校验
				HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				httpsConn.setHostnameVerifier(defaultVerifier);
			}

			// 4. 超时控制（防止恶意服务器长时间占用连接）
			httpsConn.setConnectTimeout(30000); // 连接超时 30 秒
			// The connect timeout is 30 seconds. The read timeout of 10 minutes applies to each
			// blocking read, not to the whole transfer.
			httpsConn.setReadTimeout(600000);   // 读取超时 10 分钟

			// 5. 校验重定向次数（防止重定向攻击链）
			httpsConn.setRequestMethod("GET");
			httpsConn.connect();
			int responseCode = httpsConn.getResponseCode();
			if (responseCode == 301 || responseCode == 302) {
				String redirectUrl = httpsConn.getHeaderField("Location");
				if (redirectUrl == null) {
					throw new Exception("重定向URL为空");
				}
				// The Location target is validated before the recursive call, which validates it
				// again along with the network probe and depth limit. Other 3xx codes fall through
				// and fail the 2xx check below.
				securityCheck(redirectUrl, fileName, saveDir);
				// 递归调用以重新进行全套安全校验（链接、协议、证书等）
				return downloadFile(currentTask,redirectUrl, fileName, saveDir, wsMsgBody,basePercent,redirectCount + 1);
			}

			// 6. 响应状态与类型校验
			if (responseCode < 200 || responseCode >= 300) {
				throw new Exception("下载文件失败，响应码：" + responseCode);
			}
			String contentType = httpsConn.getContentType();
			// The type must contain "application" or "octet-stream"; for example text/html from an
			// error page is rejected.
			if (contentType == null || (!contentType.contains("application") && !contentType.contains("octet-stream"))) {
				throw new SecurityException("非法的Content-Type：" + contentType);
			}

			long contentLength = httpsConn.getContentLengthLong();
            boolean unknownSize = false;
            // A missing or zero Content-Length turns off the running size check and the
            // proportional progress. The final check then only requires a non-empty file.
            if(contentLength <= 0){ //当文件大小返回-1说明大小未知，返回-1的原因没有填写请求头中的 Content-Length 字段
                contentLength = 0;
                unknownSize = true;
            }else{
				//长度校验
				//contentLength大于最大文件大小时，中断下载
				long MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024; // 限制最大10GB
				// 10L * 1024 * 1024 * 1024 = 10,737,418,240 bytes; the long suffix keeps the
				// product from overflowing int.
				if (contentLength > MAX_FILE_SIZE) {
					throw new SecurityException("文件过大：" + contentLength + " bytes ("
							+ contentLength / 1024.0 / 1024.0 / 1024.0 + " GB)，无法使用在线下载的方式获取，通过上传升级包的方式进行升级！");
				}
			}
			
			//下载开始前删除下载目录所有下载文件释放空间，来应对首次下载和重复下载并存的场景：开始时清除下载路径上的所有文件
			UpFileUtil.deleteFileWithForce(saveDir, false);

			// The save directory was cleared just above, only after the response passed its
			// status, type and size checks, so a rejected response leaves the earlier files in
			// place.
			File destDir = new File(saveDir);
			if (!destDir.exists() && !destDir.mkdirs()) {
				throw new IOException("无法创建下载目录：" + saveDir);
			}

			File destFile = new File(destDir, fileName);
			if (destFile.exists() && !destFile.delete()) {
				throw new IOException("无法删除旧文件：" + destFile.getAbsolutePath());
			}

			// 临时文件路径（后缀.tmp，下载完成后再重命名）
			File tempFile = new File(destDir, fileName + ".tmp");

			// 开始下载
			try (InputStream inputStream = httpsConn.getInputStream();
			FileOutputStream outputStream = new FileOutputStream(tempFile)) {
				// Reads into a 32 KB buffer; one read may return fewer bytes than that.
				byte[] buffer = new byte[32768]; // 分块读取提升效率
				long bytesCopied = 0;
				int bytesRead;
				
				int loopCount =0;
				// 基础进度
				float currentPercent = wsMsgBody.getPercent();
				
				// 用于控制进度更新的时间
				long startTime = System.currentTimeMillis();
				// Starting at 0 means the first check after the 10-second window sends at once.
				long lastSendTime = 0;
				
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
					// With a known length the transfer stops once it passes 5 percent over it; for
					// 100,000 bytes the limit is 105,000.
					bytesCopied += bytesRead;

					//7. 文件大小一致性校验（实时校验，防止服务器恶意填塞）
					// 允许5%的误差
					if (!unknownSize && bytesCopied > contentLength * 1.05) {
						throw new SecurityException("下载的文件大小超出预期，可能已被篡改！预期：" + contentLength
								+ ", 实际：" + bytesCopied);
					}
					
					// 每积累50次循环，检查一次任务是否存活并推送进度
                    loopCount++;
                    // Every 50 reads, up to about 1.6 MB with this buffer, the loop checks under
                    // the lock that its task is still at status 1 and is still the shared task.
                    // Otherwise it throws, so a cancel or a new start stops this thread.
                    if (loopCount >= 50) { 
                        loopCount = 0;
                        synchronized (DOWNLOAD_LOCK){
                        	// 如果任务状态不是下载中，立即终止
                            if (currentTask.getDownloadStatus() != 1) {
                                throw new Exception("检测到任务状态已停止");
                            }
                            // static变量被替换了（说明发生了重置），立即终止
                            if (upgDownTask != currentTask) {
                                throw new Exception("任务已被重置，停止当前下载线程");
                            }
                        }

						// For the first 10 seconds every 50-read check pushes progress; after that
						// a push needs at least 3000 ms since the last one.
						long now = System.currentTimeMillis();
						long elapsed = now - startTime;
						boolean shouldSend = false;

						if (elapsed <= 10000) {
							//前10秒每50次循环都推送进度
							shouldSend = true;
						} else {
							//十秒之后，间隔3秒推送
							if (now - lastSendTime >= 3000) {
								shouldSend = true;
							}
						}
						if (shouldSend) {
							float showPercent;
							
							if (!unknownSize && contentLength > 0) {
								//最终进度 = 当前起始进度 + (已下载的比例 * 本文件占总任务的比例)
								double progress = (double) bytesCopied / contentLength;
								// Progress is the start percent plus the fraction done times
								// basePercent. With start 0 and basePercent 98, 50 MB of 100 MB
								// shows 0 + 0.5 × 98 = 49.0.
								showPercent = MathUtil.floatFormat((float) (currentPercent + (progress * basePercent)), 2);
							} else {
								//未知大小，在起始进度上加1
	                            showPercent = MathUtil.floatFormat(currentPercent + 1.0f, 2);
							}

							// With unknown size the value stays at the start percent plus 1, so
							// the page sees activity rather than real progress.
							currentTask.setPercent(showPercent);
							sendWsMsg(wsMsgBody.change("正在下载：" + fileName, showPercent), currentTask.getTargetPage());
							
							lastSendTime = now;
						}
                    }
				}

				// Flushed and closed here so tempFile.length() below counts every written byte;
				// try-with-resources closes both again on exit.
				outputStream.flush();
				inputStream.close();
				outputStream.close();

				long actualSize = tempFile.length();

				if (contentLength > 0) {
					//动态计算阈值，取一定的容错范围
					long allowedDiff = Math.max(contentLength / 20, 1024);
					if (Math.abs(actualSize - contentLength) > allowedDiff) {
						throw new SecurityException("下载的文件大小与预期不符！预期：" + contentLength + ", 实际：" + actualSize);
					}
				} else {
					if (actualSize == 0) {
						throw new SecurityException("下载的文件大小为 0，文件可能已损坏！");
					}
					//contentLength已兼容unknownSize，这里不再重复赋值
				}

				// 等待1秒后重命名，重命名失败时改用复制
				try{
					// After the one-second pause, a failed rename falls back to copying over the
					// destination and deleting the temp file. An interrupt restores the thread's
					// interrupt flag and becomes an IOException.
					Thread.sleep(1000);
					if (!tempFile.renameTo(destFile)) {
						// 若 move 失败，尝试 copy 将临时文件命名为目标文件名
						Files.copy(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						// 删除临时文件
						Files.delete(tempFile.toPath());
					}
				} catch (IOException e) {
					throw new IOException("无法将临时文件重命名为正式文件：" + tempFile.getAbsolutePath(), e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("文件操作被中断：" + tempFile.getAbsolutePath(), e);
				}
				log("文件已下载到 " + destFile.getAbsolutePath());
				// Returns the given name; the caller uses the fixed name, not this value.
				return fileName;
			}

		} catch (SecurityException e) {
			// Each branch logs by exception type and rethrows the same exception, so the async
			// caller records the failure.
			log("下载出现安全问题：" + e.getMessage());
			throw e;
		} catch (IOException e) {
			log("下载出现 IO 异常：" + e.getMessage());
			throw e;
		} catch (Exception e) {
			log("下载异常：" + e.getClass().getSimpleName() + " - " + e.getMessage());
			throw e;
		} finally {
			// Runs on success, error and after a redirect's recursive call returns, so every
			// connection in the chain is closed.
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}
	}

	/**
	 * Holds one download job, both the metadata from the remote reply and its changing progress.
	 * The status is an AtomicInteger so the download thread's updates are visible to polling
	 * threads. The other fields are plain and are mostly set before the task is shared.
	 */
	static class UpgDownTask {
        private String upgDownloadCode;         // 升级包下载码
        /**
         * Code 2 is re-checked against disk by the status handler, and 1 is what start and cancel
         * test.
         */
        private final AtomicInteger downloadStatus = new AtomicInteger(0); // 0-闲置，1-下载中，2-下载完成，3-下载失败
        private String downloadMsg;              // 校验信息
        private String targetPage;              // ws目前接收消息用的页面
        private String pgCode;                  // 升级码

        private String entryptFileTmpUrl;       // 升级包下载地址
        private String entryptFileName;         // 升级包名
        private String upgradeCheckCode;        // 升级校验码
        private String md5Code;                  // md5校验码
        private String encryptFileSize;         // 文件大小
        private float percent;                // 下载进度

        private String codeFileTmpUrl;          // 补丁包下载地址
        private String checkCodeFileName;       // 补丁包名，

        private String docFileTmpUrl;           // 补丁包文件下载地址
        private String docFileName;             // 补丁包文件名
        private String nosuffixName;            // 补丁包无后缀名
        private String hotfixPatchId;           // 热补丁id
        private String customerId;              // 客户id

		public float getPercent() {
			return percent;
		}

		public void setPercent(float percent) {
			this.percent = percent;
		}

		public String getPgCode() {
			return pgCode;
		}

		public void setPgCode(String pgCode) {
			this.pgCode = pgCode;
		}

		public String getTargetPage() {
			return targetPage;
		}

		public void setTargetPage(String targetPage) {
			this.targetPage = targetPage;
		}

		public int getDownloadStatus() {
			return downloadStatus.get();
		}

		public String getDownloadMsg() {
			return downloadMsg;
		}

		/**
		 * Sets the status and message in two steps; the status update is atomic, the message is a
		 * separate plain write.
		 */
		public void changeDownloadStatus(int downloadStatus,String downloadMsg) {
			this.downloadStatus.set(downloadStatus);
			this.downloadMsg = downloadMsg;
		}

		public String getUpgDownloadCode() {
			return upgDownloadCode;
		}

		public void setUpgDownloadCode(String upgDownloadCode) {
			this.upgDownloadCode = upgDownloadCode;
		}

		public String getCheckCodeFileName() {
			return checkCodeFileName;
		}

		public void setCheckCodeFileName(String checkCodeFileName) {
			this.checkCodeFileName = checkCodeFileName;
		}

		public String getEntryptFileTmpUrl() {
			return entryptFileTmpUrl;
		}

		public void setEntryptFileTmpUrl(String entryptFileTmpUrl) {
			this.entryptFileTmpUrl = entryptFileTmpUrl;
		}

		public String getCodeFileTmpUrl() {
			return codeFileTmpUrl;
		}

		public void setCodeFileTmpUrl(String codeFileTmpUrl) {
			this.codeFileTmpUrl = codeFileTmpUrl;
		}

		public String getDocFileTmpUrl() {
			return docFileTmpUrl;
		}

		public void setDocFileTmpUrl(String docFileTmpUrl) {
			this.docFileTmpUrl = docFileTmpUrl;
		}

		public String getEntryptFileName() {
			return entryptFileName;
		}

		public void setEntryptFileName(String entryptFileName) {
			this.entryptFileName = entryptFileName;
		}

		public String getDocFileName() {
			return docFileName;
		}

		public void setDocFileName(String docFileName) {
			this.docFileName = docFileName;
		}

		public String getNosuffixName() {
			return nosuffixName;
		}

		public void setNosuffixName(String nosuffixName) {
			this.nosuffixName = nosuffixName;
		}

		public String getUpgradeCheckCode() {
			return upgradeCheckCode;
		}

		public void setUpgradeCheckCode(String upgradeCheckCode) {
			this.upgradeCheckCode = upgradeCheckCode;
		}

		public String getHotfixPatchId() {
			return hotfixPatchId;
		}

		public void setHotfixPatchId(String hotfixPatchId) {
			this.hotfixPatchId = hotfixPatchId;
		}

		public String getMd5Code() {
			return md5Code;
		}

		public void setMd5Code(String md5Code) {
			this.md5Code = md5Code;
		}

		public String getEncryptFileSize() {
			return encryptFileSize;
		}

		public void setEncryptFileSize(String encryptFileSize) {
			this.encryptFileSize = encryptFileSize;
		}

		public String getCustomerId() {
			return customerId;
		}

		public void setCustomerId(String customerId) {
			this.customerId = customerId;
		}

        @Override
        public String toString() {
        	// Logged with the failure message when the download thread catches an exception.
        	int downloadStatus = getDownloadStatus();
            return "UpgDownloadOnline.UpgDownTask(upgDownloadCode=" + this.getUpgDownloadCode() + ", downloadStatus=" + downloadStatus + ", downloadMsg=" + this.getDownloadMsg() + ", targetPage=" + this.getTargetPage() + ", pgCode=" + this.getPgCode() + ", entryptFileTmpUrl=" + this.getEntryptFileTmpUrl() + ", entryptFileName=" + this.getEntryptFileName() + ", upgradeCheckCode=" + this.getUpgradeCheckCode() + ", md5Code=" + this.getMd5Code() + ", encryptFileSize=" + this.getEncryptFileSize() + ", percent=" + this.getPercent() + ", codeFileTmpUrl=" + this.getCodeFileTmpUrl() + ", checkCodeFileName=" + this.getCheckCodeFileName() + ", docFileTmpUrl=" + this.getDocFileTmpUrl() + ", docFileName=" + this.getDocFileName() + ", nosuffixName=" + this.getNosuffixName() + ", hotfixPatchId=" + this.getHotfixPatchId() + ", customerId=" + this.getCustomerId() + ")";
        }
    }

	/**
	 * Turns the remote reply into an unshared task. Its upAttachment object must exist and carry
	 * the URL, file name, size, check code and MD5, or it throws. The first missing field among
	 * the four checked in order is named in the message. md5Code is checked only in the later
	 * block.
	 */
	private static UpgDownTask parseToNewTask(JSONObject responseBodyJson,String upgDownloadCode) throws Exception {

		JSONObject json = responseBodyJson.getJSONObject("upAttachment");
		// Without upAttachment, the server's msg is shown when present, else a generic message.
		if(json == null){
			String errMsg = responseBodyJson.containsKey("msg")?"联网返回结果："+responseBodyJson.getString("msg"):"返回结果无upAttachment数据！";
			throw new Exception(errMsg);
		}

		String errorMsg = "";
		if(Util.isBlank(json.getString("entryptFileTmpUrl"))){
			errorMsg = "未获取到参数entryptFileTmpUrl";
		}else if(Util.isBlank(json.getString("entryptFileName"))){
			errorMsg = "未获取到参数entryptFileName";
		}else if(Util.isBlank(json.getString("encryptFileSize"))){
			errorMsg = "未获取到参数encryptFileSize";
		}else if(Util.isBlank(json.getString("upgradeCheckCode"))){
			errorMsg = "未获取到参数upgradeCheckCode";
		}

		if(!Util.isBlank(errorMsg)){
			log(errorMsg);
			throw new Exception("根据升级包下载码"+upgDownloadCode+"，"+errorMsg+"，请联系张三排查。");
		}

		UpgDownTask tempTask = new UpgDownTask();
		tempTask.setUpgDownloadCode(upgDownloadCode);

		String targetPage = responseBodyJson.getString("targetPage");
		String generatedTargetPage = Util.isBlank(targetPage) ? Util.getUUID() : targetPage;
		// putIfAbsent returns null on first use of a code, so the freshly generated id is used.
		// Later calls for that code get the stored id and ignore any new page id from the server.
		String finalTargetPage = targetPageMap.putIfAbsent(upgDownloadCode, generatedTargetPage);

		if (Util.isBlank(finalTargetPage)) {
			finalTargetPage = generatedTargetPage;
		}
		tempTask.setTargetPage(finalTargetPage);

		tempTask.setEntryptFileTmpUrl(json.getString("entryptFileTmpUrl"));
		tempTask.setEntryptFileName(json.getString("entryptFileName"));
		tempTask.setUpgradeCheckCode(json.getString("upgradeCheckCode"));
		tempTask.setMd5Code(json.getString("md5Code"));
		tempTask.setEncryptFileSize(json.getString("encryptFileSize"));
		tempTask.setCodeFileTmpUrl(json.getString("codeFileTmpUrl"));
		tempTask.setDocFileTmpUrl(json.getString("docFileTmpUrl"));
		tempTask.setDocFileName(json.getString("docFileName"));
		tempTask.setNosuffixName(json.getString("nosuffixName"));
		tempTask.setHotfixPatchId(json.getString("hotfixPatchId"));
		tempTask.setCheckCodeFileName(json.getString("checkCodeFileName"));

		if(Util.isBlank(tempTask.getEntryptFileTmpUrl())){
			throw new Exception("获取升级包下载地址失败!");
		}

		if(Util.isBlank(tempTask.getEntryptFileName())){
			throw new Exception("获取升级包文件名失败!");
		}

		if(Util.isBlank(tempTask.getUpgradeCheckCode())){
			throw new Exception("获取升级包校验码失败!");
		}

		if(Util.isBlank(tempTask.getMd5Code())){
			throw new Exception("获取升级包md5校验码失败!");
		}

		if(Util.isBlank(tempTask.getEncryptFileSize())){
			throw new Exception("获取升级包文件大小失败!");
		}

		return tempTask;
	}

    /**
     * Mutable progress message reused across one download: change overwrites text and percent and
     * returns the same object for chained sending. The target page is passed to sendWsMsg
     * separately.
     */
    public class WSMsgBody {
        private String currentContent;
        private float percent;

        public WSMsgBody(String currentContent, float percent,String targetPage) {
            this.currentContent = currentContent;
            this.percent = percent;
        }

        public WSMsgBody change(String currentContent, float percent) {
            this.currentContent = currentContent;
            this.percent = percent;
            return this;
        }

        public String getCurrentContent() {
            return currentContent;
        }

        public void setCurrentContent(String currentContent) {
            this.currentContent = currentContent;
        }

        public float getPercent() {
            return percent;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        /**
         * Serialized by fastjson through the getters, giving the currentContent and percent
         * properties.
         */
        public String toJsonString(){
            return JSON.toJSONString(this);
        }

    }

	/**
	 * Every log line of this class goes to the upgrade log under the "onlineUpgDownload" category.
	 */
	public static void log(String message){
		uplogger.writeLog("onlineUpgDownload",message);
	}

}
