/*
 * Takes patch packages from an upload or a local directory into a history directory and the
 * package repository, lists them with search and paging, checks their check codes, decrypts them
 * and classifies them by content. Uploads and local imports copy the .wes file into
 * historyPackage_master and write a NORMAL record keyed by pgCode. The history listing then
 * reconciles records against files, marking missing or stale ones and deleting files that no kept
 * record claims. identifyAndValidatePackageType and handleJvmConfig both read the unpacked
 * directory ecology_ plus pgCode under unzipVersionTempPath, which must exist before they run;
 * handleJvmConfig may add service directories there and rezip it.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.UpRSA;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.tools.JvmConfigUtil;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.Util;

/**
 * 补丁包上传与解析工具类
 *
 */

public class UpPackageFileUtil {
	/**
	 * Computes pgCode as getMD5ofStr applied to the digest from MD5Coder.fileMD5. Identical file
	 * content therefore always yields the same pgCode, and the listings and repository lookups key
	 * on this value.
	 */
	MD5Coder md5Coder = new MD5Coder();
	GCONSTUClient gconstuClient = GCONSTUClient.getInstance();
	private static Logger logger = LogManager.getLogger(UpPackageFileUtil.class);
	public static UpgradeLogger uplogger = new UpgradeLogger();
	/**
	 * Shared by verifyCheckCode and identifyAndValidatePackageType; the other methods create their
	 * own repository instance locally.
	 */
	private static UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();

	/**
	 * 上传补丁包的页面
	 * 
	 * @param request
	 * @return
	 */

	public JSONObject getUploadPackage(HttpServletRequest request) {
		// The request is not read; the response carries only a success status and the tip shown
		// above the upload page.
		JSONObject resJson = UpHelper.successed("进入选择补丁包页面成功");

		resJson.put("topbarTips", "通过上传示例公司提供的升级补丁包进行升级，补丁包可通过右下角“导出版本”下载后到总部平台进行申请。");

		return resJson;
	}

	/**
	 * 上传补丁包处理代码
	 * 
	 * @param fileName 文件名
	 * @return
	 */
	public JSONObject uploadPackageHandler(String fileName) {
		TaskManager taskManager = TaskManager.getInstance();
		// 判断是否有任务的taskId，如果为空证明当前页面为无效页面
		if (TaskManager.getAllTaskId().size() == 0) {
			// An empty task list means the page belongs to no task, so it is reported as expired
			// before anything on disk is touched.
			return UpHelper.failed("当前升级页面已失效，请关闭当前升级页面，重新升级！");
		}
		// Only the first registered task id is taken.
		String taskId = TaskManager.getAllTaskId().get(0);
		String decryptPgFullPath = "";
		taskManager.getUpTaskByTaskId(taskId);
		String pgFullPath = "";
		try {
			// 关闭zip包升级，则只允许使用wes升级，开启则额外允许zip格式升级
			boolean allowZipPackageUpgrade = UpSettingEnum.ALLOW_ZIPPACKAGEUPGRADE.getPropVal("0").equals("1");
			// fileName comes from the caller and is appended directly to the upload directory, so
			// the next check resolves both to canonical paths before any file is read.
			String sourceFileFullPath = GCONSTUClient.uploadPackage_master + fileName;
			// A name such as ../x.wes resolves outside the upload directory and gets the generic
			// upload failure. An empty name resolves to the directory itself and is refused the
			// same way.
			if (!isInsideDirectory(GCONSTUClient.uploadPackage_master, sourceFileFullPath)) {
				return UpHelper.failed("上传补丁包失败!");
			}
			// 判断文件是否上传成功
			if (!(new File(sourceFileFullPath).exists())) {
				return UpHelper.failed("上传补丁包失败!");
			}
			// .wes is always accepted and zip only when the setting is "1"; with the fallback "0"
			// a file named a.zip is refused here.
			if (!(fileName.endsWith(".wes") || allowZipPackageUpgrade && fileName.endsWith("zip"))) {
				return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!");
			}
			pgFullPath = sourceFileFullPath;
			// 兼容zip包上传：将zip加密生成同名wes包
			if (allowZipPackageUpgrade && sourceFileFullPath.endsWith(".zip")) {
				// For a zip upload the zip itself becomes the decrypted copy, and an encrypted
				// .wes with the same base name is generated next to it. Any older .wes of that
				// name is replaced, so the rest of the method always works on a .wes.
				decryptPgFullPath = sourceFileFullPath;
				pgFullPath = sourceFileFullPath.replace(".zip", ".wes");
				try {
					if ((new File(pgFullPath)).exists()) {
						UpFileUtil.deleteFileWithForce(pgFullPath, false);
					}
					// A false result means encryption failed and is reported with the same format
					// message as an exception.
					boolean encryFiel = EncryUtil.encryptPackage(sourceFileFullPath, pgFullPath);
					if (encryFiel == false) {
						return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
					return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!" + e.getMessage());
				}
			}
			// For a .wes upload the decrypted path only names the matching .zip. That file may not
			// exist; the name is used for cleanup and for the recorded history path.
			if (sourceFileFullPath.endsWith(".wes")) {
				pgFullPath = sourceFileFullPath;
				decryptPgFullPath = sourceFileFullPath.replace(".wes", ".zip");
			}
			// pgCode comes from the content of the .wes, not its name, so the same content
			// uploaded under two names gives the same pgCode.
			String pgCode = md5Coder.getMD5ofStr(MD5Coder.fileMD5(new File(pgFullPath)));

			JSONObject obj = UpHelper.successed("文件上传成功!");
			// Covers the zip branch: if encryption reported success but produced no file, the
			// upload stops before anything is moved.
			if (!(new File(pgFullPath)).exists()) {
				return UpHelper.failed("补丁包【" + fileName + "】解析失败，请重新上传wes补丁包!");
			}
			// Labelled block, so the duplicate case can break out and still return success with
			// the pgCode while skipping the copy and the database work.
			checkHistory: {
				try {
					// Shadows the static repository with a fresh instance, used for the delete and
					// insert below.
					UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
					File sourceFile = new File(pgFullPath);
					File targetFile = new File(GCONSTUClient.historyPackage_master, sourceFile.getName());
					File decryptSourceFile = new File(decryptPgFullPath);
					File decryptTargetFile = new File(GCONSTUClient.historyPackage_master,
							decryptSourceFile.getName());
					// 历史包已经存在，且文件大小和md5一致
					if (targetFile.exists() && (targetFile.length() == sourceFile.length()
							&& pgCode.equals(md5Coder.getMD5ofStr(MD5Coder.fileMD5(targetFile))))) {
						// Same name, same length and same digest in the history directory counts
						// as already uploaded. The upload and both zip copies are deleted, and the
						// existing record is left unchanged.
						uplogger.info("历史包【" + targetFile.getName() + "】已存在，无需上传!");
						UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), true);
						UpFileUtil.deleteFileWithForce(decryptSourceFile.getAbsolutePath(), true);
						// The history zip is removed too, so a later decryptUpg call finds no zip
						// and rebuilds it from the .wes.
						UpFileUtil.deleteFileWithForce(decryptTargetFile.getAbsolutePath(), true);
						break checkHistory;
					}
					// Copies into the history directory before deleting the upload, so the upload
					// is removed only after the copy call returns without throwing.
					UpFileUtil.copyFile(sourceFile, targetFile);
					UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), true);
					UpFileUtil.deleteFileWithForce(decryptSourceFile.getAbsolutePath(), true);

					try {
						// Any earlier record with the same file name is deleted first, so
						// re-uploading under an existing name leaves one record carrying the new
						// pgCode.
						upPackageRepository.deletePackageByPgFileName(targetFile.getName());
						UpPackageFile upPackage = new UpPackageFile();
						upPackage.setPgFileName(targetFile.getName());
						upPackage.setPgCode(pgCode);
						upPackage.setPgFullPath(targetFile.getAbsolutePath());
						// 记录解密后zip包在历史目录中的路径
						upPackage.setDecryptPgFullPath(decryptTargetFile.getAbsolutePath());
						// Both paths point at the history copy. The decrypted path names a history
						// zip that does not exist yet; decryptUpg creates it when it is missing.
						upPackage.setHistoryFullPath(targetFile.getAbsolutePath());
						upPackage.setPglength(targetFile.length());
						// Uploads start with an empty check code; only local imports fill it from
						// a .txt file.
						upPackage.setCheckCode("");
						// md5Code is kept apart from pgCode and is the value that check-code
						// validation compares with the md5 inside the code.
						upPackage.setMd5Code(SecurityHelper.geneMd5(targetFile));
						upPackage.setPgStatus(UpPackageFile.PackageStatusEnum.NORMAL);
						upPackageRepository.insertOrUpdateInEm(upPackage);
					} catch (Exception e) {
						logger.error("", e);
						// The file is already in the history directory without a record at this
						// point. getAllRefreshedNormalHistoryPackage later deletes such
						// unreferenced files.
						return UpHelper.failed("数据入库失败！" + e.getMessage());
					}

				} catch (Exception e) {
					return UpHelper.failed(e.toString());
				}
			}

			obj.put("pgCode", pgCode);
			// Returns the name as uploaded, which for a zip upload still ends in zip even though
			// the stored record uses the .wes name.
			obj.put("pgFileName", fileName);
			return obj;
		} catch (Exception e) {
			logger.error("", e);
			return UpHelper.failed("文件上传异常!" + e.getMessage());
		}
	}

	/**
	 * Resolves both paths canonically, which removes .. segments, then requires the target to lie
	 * strictly below the base; the base itself is rejected. Example: base /up and path
	 * /up/../etc/a resolve to /up and /etc/a, so the result is false. Path prefixes compare by
	 * components, so /up2/a is not inside /up.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		File base = new File(Util.null2String(baseDir)).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * Reconciles NORMAL records with the history directory and returns the kept ones, keyed by
	 * pgCode, in the repository's order. Records whose .wes is missing become LOSE, and records
	 * past the keep count that are older than three days become AUTO_CLEAR. Every file that no
	 * kept record claims is deleted at the end. Exceptions are logged and the map built so far is
	 * returned, with the final deletion skipped.
	 */
	public Map<String, UpPackageFile> getAllRefreshedNormalHistoryPackage() {
		UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
		Map<String, UpPackageFile> upgMap = new LinkedHashMap<>();
		// The argument "3" is passed as the fallback to getPropVal.
		int keepHistoryUpgradePackageNum = Integer
				.parseInt(UpSettingEnum.KEEP_HISTORY_UPGRADE_PACKAGE_NUM.getPropVal("3"));
		try {
			// 扫描历史包目录下的所有文件,来确保数据表和历史包同步
			List<String> historyPackages = UpFileUtil.getAllFilePathUnderDirectory(GCONSTUClient.historyPackage_master,
					false);
			// The order returned here decides which records count toward the keep limit and which
			// zip survives.
			List<UpPackageFile> list = upPackageRepository.getAllPackages(UpPackageFile.PackageStatusEnum.NORMAL);
			int pgCount = 0;
			for (int i = 0; list != null && i < list.size(); i++) {
				// pgCount increases before any check, so records marked LOSE also count toward the
				// keep limit. Example with limit 3: a lost first record plus two kept ones puts
				// the fourth record over the limit.
				pgCount++;
				UpPackageFile upg = list.get(i);
				String createTime = upg.getCreateTime();

				File historyUpg_wes = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName());
				File historyUpg_zip = new File(
						GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
				if (!historyUpg_wes.exists()) {
					// 先确定文件没有丢失
					upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.LOSE, upg.getPgCode());
					// This record's zip, if any, stays a deletion candidate and is removed at the
					// end.
					continue;
				}
				// 超过保留数量且上传超过3天的不再展示
				if (pgCount > keepHistoryUpgradePackageNum
						&& TimeUtil.timeInterval(createTime, TimeUtil.getCurrentTimeString()) > 3 * 24 * 60 * 60) {
					// 按PgCode改变状态
					upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.AUTO_CLEAR,
							upg.getPgCode());
					// Auto-cleared records skip the code that removes their paths from the
					// candidates, so their files are deleted at the end of the method.
					continue;
				}

				upg.setHistoryFullPath(historyUpg_wes.getAbsolutePath());
				upg.setPgFullPath(historyUpg_wes.getAbsolutePath());
				// Older records without md5Code get it computed from the file. Their stored length
				// is reset to the actual length at the same time, so the length check below passes
				// for them.
				if (Util.isBlank(upg.getMd5Code())) {
					// MD5为空时根据实际文件计算后存库
					upg.setMd5Code(SecurityHelper.geneMd5(new File(historyUpg_wes.getAbsolutePath())));
					upg.setPglength(historyUpg_wes.length());
					upPackageRepository.insertOrUpdateInEm(upg);
				}
				// A length mismatch marks the record AUTO_CLEAR in the repository, but the record
				// is still returned in this call and its files are kept.
				if (upg.getPglength() != historyUpg_wes.length()) {
					// 记录的长度与历史补丁包实际长度不一致
					upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.AUTO_CLEAR,
							upg.getPgCode());
				}
				// 保留wes包，不作为多余文件删除
				historyPackages.remove(UpFileUtil.formatLinuxPath(historyUpg_wes.getAbsolutePath()));
				// Only the first record to reach this point keeps its zip as the decrypted path.
				// For every later record the zip is deleted now, so decryptUpg must recreate it
				// when that package is used.
				if (historyUpg_zip.exists()) {
					// 只在第一个解析的zip上留存，其余的都删掉
					if (upgMap.size() == 0) {
						upg.setDecryptPgFullPath(historyUpg_zip.getAbsolutePath());
						historyPackages.remove(UpFileUtil.formatLinuxPath(historyUpg_zip.getAbsolutePath()));
					} else {
						UpFileUtil.deleteFileWithForce(historyUpg_zip.getAbsolutePath(), false);
					}
				}
				// Display size; e.g. a 2048-byte package shows Util.formatFileSize(2048) followed
				// by "(2048B)".
				upg.setPglengthStr(Util.formatFileSize(upg.getPglength()) + "(" + upg.getPglength() + "B)");

				upgMap.put(upg.getPgCode(), upg);
			}
			// What is left belongs to no kept record and is deleted. This includes zips of lost or
			// auto-cleared packages and files copied without a database record.
			for (String historyPackage : historyPackages) {
				UpFileUtil.deleteFileWithForce(historyPackage, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
		}
		return upgMap;
	}

	/**
	 * 历史补丁包，需要有分页和搜索功能
	 *
	 * @return
	 */

	public JSONObject getHistoryPackageWithPage(HttpServletRequest request) {
		String searchName = Util.null2String(request.getAttribute("searchName")).trim();
		int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
		int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "0"));
		// pageSize falls back to 0, which turns paging off. Example: currentPage 2 and pageSize 10
		// give start 10 and end 20.
		int start = (currentPage - 1) * pageSize;
		int end = currentPage * pageSize;
		int total = 0;
		List<JSONObject> hisPackageList = new ArrayList<>();
		UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
		EncryUtil encrUtil = new EncryUtil();
		Map<String, UpPackageFile> upgMap = new HashMap<>();
		try {
			// The refresh also changes repository state and deletes files, so every history page
			// view performs cleanup.
			upgMap = getAllRefreshedNormalHistoryPackage();

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
		}
		Map<String, UpPackageFile> targetupgMap = new HashMap<>();
		// 如果有searchName则只返回相关记录
		if (!Util.isBlank(searchName)) {
			// Case-insensitive substring match on the file name; a blank search returns every
			// package.
			for (Map.Entry<String, UpPackageFile> upg : upgMap.entrySet()) {
				if (upg.getValue().getPgFileName().toLowerCase().contains(searchName.toLowerCase())) {
					targetupgMap.put(upg.getKey(), upg.getValue());
				}
			}
		} else {
			targetupgMap = upgMap;
		}

		UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
		// Without a search, the LinkedHashMap from the refresh keeps repository order. With a
		// search, the filtered HashMap has no defined order.
		for (UpPackageFile upg : targetupgMap.values()) {
			JSONObject upgJson = (JSONObject) JSON.toJSON(upg);
			// checkCode and fileHeaders are stripped from the JSON sent to the page.
			upgJson.remove("checkCode");
			upgJson.remove("fileHeaders");
			// hasUpgraded is looked up separately for each package by pgCode.
			upgJson.put("hasUpgraded", upProcessRepository.judgePackageUpgraded(upg.getPgCode()));
			hisPackageList.add(upgJson);
		}
		if (hisPackageList != null && hisPackageList.size() > 0) {
			total = hisPackageList.size();
		}
		JSONObject resJson = new JSONObject();
		// Slices only when there is more than one page; e.g. total 25, pageSize 10, currentPage 3
		// gives subList(20, 25). start and end are both clamped to total, so a page past the end
		// is empty.
		if (total > pageSize && pageSize != 0) {
			resJson.put("hisPackageList", hisPackageList.subList(start > total ? total : start, end > total ? total : end));
		} else {
			resJson.put("hisPackageList", hisPackageList);
		}
		resJson.put("currentPage", currentPage);
		resJson.put("pageSize", pageSize);
		resJson.put("start", start);
		// start and end are echoed unclamped, so end can exceed total on the last page.
		resJson.put("end", end);
		resJson.put("total", total);
		resJson.put("status", 1);
		resJson.put("message", "获取历史补丁包成功！");
		resJson.put("topbarTips", "通过选择历史补丁包进行升级");
		return resJson;
	}

	/**
	 * 本地补丁包，需要有分页和搜索功能
	 *
	 * @return
	 */

	public JSONObject getLocalPackageWithPage(HttpServletRequest request) {
		String searchName = Util.null2String(request.getAttribute("searchName")).trim();
		int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
		int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "0"));
		int start = (currentPage - 1) * pageSize;
		int end = currentPage * pageSize;
		int total = 0;
		List<JSONObject> hisPackageList = new ArrayList<>();
		Map<String, UpPackageFile> upgMap = new HashMap<>();
		try {
			//需要保证该目录一直存在
			File localPackage = new File(GCONSTUClient.localPackage_master);
			if(!localPackage.exists()) {
				localPackage.mkdirs();
			}
			// Reading the directory imports its .wes files into history and deletes everything
			// else there, so a second visit normally finds it empty.
			upgMap = getPackagesWithDir(GCONSTUClient.localPackage_master);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
		}
		Map<String, UpPackageFile> targetupgMap = new HashMap<>();
		// 如果有searchName则只返回相关记录
		if (!Util.isBlank(searchName)) {
			for (Map.Entry<String, UpPackageFile> upg : upgMap.entrySet()) {
				if (upg.getValue().getPgFileName().toLowerCase().contains(searchName.toLowerCase())) {
					targetupgMap.put(upg.getKey(), upg.getValue());
				}
			}
		} else {
			targetupgMap = upgMap;
		}
		UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
		for (UpPackageFile upg : targetupgMap.values()) {
			// Unlike the history list, checkCode is not removed, so a code read from a .txt beside
			// the package is included in the response.
			JSONObject upgJson = (JSONObject) JSON.toJSON(upg);
			upgJson.put("hasUpgraded", upProcessRepository.judgePackageUpgraded(upg.getPgCode()));
			hisPackageList.add(upgJson);
		}
		if (hisPackageList != null && hisPackageList.size() > 0) {
			total = hisPackageList.size();
		}
		JSONObject resJson = new JSONObject();
		// Same paging rule as the history list.
		if (total > pageSize && pageSize != 0) {
			resJson.put("hisPackageList", hisPackageList.subList(start > total ? total : start, end > total ? total : end));
		} else {
			resJson.put("hisPackageList", hisPackageList);
		}
		resJson.put("currentPage", currentPage);
		resJson.put("pageSize", pageSize);
		resJson.put("start", start);
		resJson.put("end", end);
		resJson.put("total", total);
		resJson.put("status", 1);
		resJson.put("message", "获取历史补丁包成功！");
		if (total == 0) {
			// The tip path is built from versionupgradePath and the literal localpackage,
			// separately from the localPackage_master used above.
			String tipPath = UpFileUtil.formatPath(GCONSTUClient.versionupgradePath+File.separator + "localpackage");
			resJson.put("topbarTips", "操作步骤：1.将升级包手动上传到" + tipPath + "目录下；2.重新进入当前页面可读取升级包（读取后自动移至“历史补丁包升级”中）。");
		}else {
			resJson.put("topbarTips", "通过选择本地补丁包进行升级");
		}

		return resJson;
	}

	/**
	 * 删除指定历史补丁包（将数据库记录标记为删除，并删除对应的wes/zip文件）。
	 *
	 * @param request 前端传入参数，包含pgCode
	 * @return
	 */
	public JSONObject deleteHistoryPackage(HttpServletRequest request) {
		// pgCode is read from a request attribute and trimmed; a blank value means there is
		// nothing to delete.
		String pgCode = Util.null2String(request.getAttribute("pgCode")).trim();
		if (Util.isBlank(pgCode)) {
			return UpHelper.failed("补丁包标识为空，无法删除！");
		}

		UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
		try {
			// 1. 判断补丁包是否正在被某个任务使用
			if (isPackageInActiveTask(pgCode)) {
				// The active-task check runs first, so a package in use keeps both its record and
				// its files.
				return UpHelper.failed("该补丁包正在升级中，无法删除！");
			}

			// 2. 先获取记录，拿到文件名
			UpPackageFile upg = upPackageRepository.getByPgCode(pgCode);
			if (upg == null) {
				return UpHelper.failed("未找到该补丁包记录，可能已被删除！");
			}

			// 3. 数据库中标记为 DELETED
			boolean dbOk = upPackageRepository.changePacakgeStatusInEm(
					UpPackageFile.PackageStatusEnum.DELETED, pgCode);
			// The record is marked DELETED before the files are removed. If a file deletion then
			// throws, the record stays DELETED and the error is returned.
			if (!dbOk) {
				return UpHelper.failed("删除补丁包记录失败！");
			}

			// 4. 删除对应的 wes / zip 文件
			String pgFileName = upg.getPgFileName();
			if (!Util.isBlank(pgFileName)) {
				// Files are found by the recorded name inside the history directory, not by the
				// stored full paths.
				File wesFile = new File(GCONSTUClient.historyPackage_master, pgFileName);
				if (wesFile.exists()) {
					UpFileUtil.deleteFileWithForce(wesFile.getAbsolutePath(), false);
				}
				// 同时尝试删除对应的 zip
				String zipFileName = pgFileName.replace(".wes", ".zip");
				// The zip name comes from replacing .wes. A name without .wes maps to itself, and
				// that file was already deleted above.
				File zipFile = new File(GCONSTUClient.historyPackage_master, zipFileName);
				if (zipFile.exists()) {
					UpFileUtil.deleteFileWithForce(zipFile.getAbsolutePath(), false);
				}
			}

			return UpHelper.successed("删除补丁包成功！");
		} catch (Exception e) {
			logger.error("删除历史补丁包失败，pgCode=" + pgCode, e);
			return UpHelper.failed("删除补丁包失败：" + e.getMessage());
		}
	}

	/**
	 * 判断补丁包是否被当前活动任务占用（简单扫描 TaskManager 中的任务列表）。
	 */
	private boolean isPackageInActiveTask(String pgCode) {
		// Scans every task TaskManager holds and matches by pgCode, skipping null tasks, lists and
		// entries. Any exception is logged and treated as not in use, which lets the deletion go
		// ahead.
		try {
			for (UpTask upTask : TaskManager.getAllTask()) {
				if (upTask == null || upTask.getUpgradePackages() == null) {
					continue;
				}
				for (UpPackageFile pkg : upTask.getUpgradePackages()) {
					if (pkg != null && pgCode.equals(pkg.getPgCode())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			logger.error("判断补丁包是否被活跃任务占用失败，pgCode=" + pgCode, e);
		}
		return false;
	}

	/**
	 * 读取指定目录下的wes包，移入历史包目录并入库（同名txt中的校验码一并存入），其余文件删除
	 *
	 * @param dirPath
	 * @return
	 * @throws IOException
	 */
	public Map<String, UpPackageFile> getPackagesWithDir(String dirPath) throws IOException {
		File UpgradePackaes = new File(dirPath);
		Map<String, UpPackageFile> packagesMap = new HashMap<>();
		// Returns an empty map when the directory is missing or has no entries.
		if (!UpgradePackaes.exists() || UpgradePackaes.listFiles().length <= 0) {
			return packagesMap;
		}
		File[] files = UpgradePackaes.listFiles();
		// wes包排前面
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Orders .wes files ahead of the rest, so their .txt companions are still on disk
				// when read; non-.wes files are deleted later in the same loop.
				return Boolean.compare(!f1.getName().endsWith(".wes"), !f2.getName().endsWith(".wes"));
			}
		});

		for (int i = 0; i < files.length; i++) {
			// .wes files are imported; every other file, including the .txt check-code files, goes
			// to the else branch and is deleted.
			if (files[i].getName().endsWith(".wes")) {
				String pgFullPath = files[i].getAbsolutePath();
				// Both digests are taken from the local file before it is moved.
				String pgCode = md5Coder.getMD5ofStr(MD5Coder.fileMD5(files[i]));
				String md5Code = SecurityHelper.geneMd5(files[i]);
				try {
					UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
					File sourceFile = new File(pgFullPath);
					File targetFile = new File(GCONSTUClient.historyPackage_master, sourceFile.getName());
					// Unlike uploads there is no duplicate check. The copy goes into history under
					// the same name, and earlier records of that name are deleted before the
					// record is written.
					UpFileUtil.copyFile(sourceFile, targetFile);
					// The local file is deleted right after copying, so a failure later in this
					// try leaves the package only in the history directory.
					UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), false); // 删除本地目录中的补丁包文件
					UpPackageFile upPackage = new UpPackageFile();
					upPackage.setPgFileName(targetFile.getName());
					upPackage.setPgCode(pgCode);
					upPackage.setMd5Code(md5Code);
					upPackage.setPgFullPath(targetFile.getAbsolutePath());
					upPackage.setHistoryFullPath(targetFile.getAbsolutePath());

					upPackage.setCheckCode("");
					upPackage.setPgStatus(UpPackageFile.PackageStatusEnum.NORMAL);
					upPackage.setPglength(targetFile.length());
					upPackage.setPglengthStr(
							Util.formatFileSize(targetFile.length()) + "(" + targetFile.length() + "B)");
					// 获取校验码
					String verifyCheckCodeTxtPath = pgFullPath.replace(".wes", ".txt");
					if (new File(verifyCheckCodeTxtPath).exists()) {
						List<String> contents = UpFileUtil.readTxtFileContent(verifyCheckCodeTxtPath, false);
						for (String code : contents) {
							if (code.contains("##")) {
								upPackage.setCheckCode(code);
								uplogger.info("检测到校验码文件:" + verifyCheckCodeTxtPath + ",校验码为:" + code + ",将校验码存入数据库");
								break;
							}
						}
					}
					upPackageRepository.deletePackageByPgFileName(targetFile.getName());
					upPackageRepository.insertOrUpdateInEm(upPackage);
					// A package whose import throws is logged and left out of the result; the loop
					// continues with the next file.
					packagesMap.put(pgCode, upPackage);

				} catch (Exception e) {
					e.printStackTrace();
					logger.error("", e);
				}

			} else {
				files[i].delete();
			}
		}
		return packagesMap;
	}

	/**
	 * 校验补丁包校验码是否正确
	 *
	 * @param upg          补丁包对象
	 * @return
	 */
	public JSONObject verifyCheckCode(UpPackageFile upg) {
		// Fails by default. The stored check code is loaded by pgCode and validated with
		// checkCodeWithRsa, so any code on the passed object is ignored. A missing record returns
		// the failure, and any exception is rethrown unchecked.
		JSONObject res = UpHelper.failed("校验失败");
		try {
			UpPackageFile upgTmp = upPackageRepository.getByPgCode(upg.getPgCode());
			if (upgTmp != null) {
				res = checkCodeWithRsa(upg, upgTmp.getCheckCode());
			}
			return res;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 老版本兼容代码
	 *
	 * @param upPackageFile
	 * @param checkcode
	 * @return
	 */
	private JSONObject checkCode(UpPackageFile upPackageFile, String checkcode) {
		// Skips all checks when CLOSE_VERIFY_CHECKCODE matches "1" through encryptEquals.
		if (UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
			uplogger.info("补丁包校验开关已关闭,不进行校验！");
			return UpHelper.successed("校验成功");
		}
		String packagePath = upPackageFile.getPgFullPath();
		File uploadfile = new File(packagePath);// 获取传来的压缩包的信息

		try {

			// Legacy codes have two parts split by ##: the first binds to file length and md5, the
			// second to the customer id.
			if (Util.isBlank(checkcode) || checkcode.length() < 2 || !checkcode.contains("##")) {
				return UpHelper.failed("校验码不正确，请从出包流程中的校验码文件中获取正确的校验码！");
			}
			String customerId = TaskManager.envInfo.getCustomerId();
			if (Util.isBlank(customerId)) {
				return UpHelper.failed("当前环境客户信息为空，无法获取客户id,请检查license中客户信息是否正常！");
			}
			if (!uploadfile.exists()) {
				return UpHelper.failed("上传补丁包丢失，请重新升级!");
			}
			if (uploadfile.length() == 0) {
				return UpHelper.failed("补丁包文件为空，大小为0kb，请重新上传！");
			}
			// split drops trailing empty parts, so a code ending in ## yields one part and fails
			// here.
			String codes[] = checkcode.split("##");
			if (codes.length < 2) {
				return UpHelper.failed("补丁包校验码不完整，请从出包流程中的校验码文件中获取正确的校验码！");
			}

			// The expected customer part is SecurityHelper.encrypt of a fixed prefix joined with
			// the file length, keyed by the MD5 of the trimmed customer id. The package part below
			// is built the same way from the length and the package md5.
			String customerIdVerifyCode = SecurityHelper.encrypt("wEAVER@customerIdCheck#2022" + uploadfile.length(),
					new SecurityHelper.MD5Coder().getMD5ofStr(customerId.trim()));
			String pglength = uploadfile.length() + "";
			// A stored md5Code is preferred; the file is hashed only when the record has none.
			String packageMd5 = Util.isBlank(upPackageFile.getMd5Code()) ? SecurityHelper.geneMd5(uploadfile)
					: upPackageFile.getMd5Code();
			logger.info("根据路径：" + packagePath + "获取的md5值为：" + packageMd5 + ",补丁包大小为：" + pglength
					+ ",customerIdVerifyCode:" + customerIdVerifyCode);
			String filecode_wes = SecurityHelper.encrypt("wEAVER@packageCheck#2022" + pglength, packageMd5);// 压缩包的校验信息

			if (Util.isBlank(codes[0]) || Util.isBlank(filecode_wes) || Util.isBlank(codes[1])
					|| Util.isBlank(customerIdVerifyCode)) {
				return UpHelper.failed("补丁包校验码校验出现空值，请确认后重新校验！");
			}

			// A mismatch in the first part means the file length or md5 differs from what the code
			// was issued for, or the code was copied incompletely.
			if (!(codes[0].equals(filecode_wes))) {
				logger.info("（new）wes补丁包校验码校验失败，请确认后重新校验！codes[0]:" + codes[0] + ",filecode_wes:"
						+ filecode_wes);
				return UpHelper.failed("校验码可能复制填写不完整或者补丁包可能已损坏！当前上传的补丁包大小为：" + pglength + "，文件MD5码为：" + packageMd5
						+ "，请与出包流程中的校验码文件信息核对，不一致即为补丁包损坏，需重新下载补丁包(zip)！如果一致，大概率为校验码复制不完整！");
			}

			// The customer part is accepted in three ways, tried in order: the current customer
			// id, an empty id for generic packages, then the previous customer id.
			if (codes[1].equals(customerIdVerifyCode)) {
				uplogger.info("校验码校验通过（客户专属包），当前环境客户id：" + customerId + "。");
				return UpHelper.successed("校验成功");
			}
			logger.info("wes补丁包校验码校验失败，请确认后重新校验！codes[1]:" + codes[1] + ",customerIdVerifyCode:"
					+ customerIdVerifyCode);

			// Generic packages are encoded with the MD5 of an empty customer id instead of a real
			// one.
			String customerIdVerifyCode_common = SecurityHelper.encrypt("wEAVER@customerIdCheck#2022" + uploadfile.length(),
					new SecurityHelper.MD5Coder().getMD5ofStr(""));
			if (codes[1].equals(customerIdVerifyCode_common)) {
				uplogger.info("校验码校验通过（通用包），当前环境客户id：" + customerId + "。");
				return UpHelper.successed("校验成功");
			}
			uplogger.info("按照wes通用包校验通过失败，请确认后重新校验！codes[1]:" + codes[1] + ",customerIdVerifyCode_common:"
					+ customerIdVerifyCode_common);
			String customerIdOld = TaskManager.envInfo.getCustomerIdOld();
			if (Util.isBlank(customerIdOld)) {
				return UpHelper.failed("当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程、大小完整性、文件合法】！未发生过客户id变更，出现该问题可能原因：申请包时的版本文件不是由此环境导出！");
			}
			// An old id equal to the current one was already tried above, so it fails without
			// recomputing.
			if (customerIdOld.trim().equals(customerId.trim())) {
				return UpHelper.failed("当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程正常、文件大小完整、文件合法】！历史未发生过客户id变更（same），出现该问题可能原因：申请包时的版本文件不是由此环境导出！");
			}
			String customerIdVerifyCodeOld = SecurityHelper.encrypt("wEAVER@customerIdCheck#2022" + uploadfile.length(),
					new SecurityHelper.MD5Coder().getMD5ofStr(customerIdOld.trim()));
			if (!(codes[1].equals(customerIdVerifyCodeOld))) {
				return UpHelper.failed("当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程正常、文件大小完整、文件合法】！客户信息校验失败，尝试获取历史客户id（" + customerIdOld + "）校验仍然失败！出现该问题可能原因：更新license或申请包时的版本文件不是由此环境导出！");
			}
			uplogger.info("校验码校验通过，但当前环境客户id（" + customerId + "）与上传的wes补丁包不匹配，客户信息校验失败，尝试获取历史客户id（"
					+ customerIdOld + "）校验通过！");
			return UpHelper.successed("校验成功");
		} catch (Exception e) {
			logger.error("", e);
			return UpHelper.failed("补丁包校验码校验异常，请确认后重新校验！异常信息：" + e.getMessage());
		}
	}

	/**
	 * 校验补丁包校验码是否正确
	 *
	 * @param upPackageFile 补丁包对象
	 * @param checkcode     校验码字符串 json版校验码
	 * @return
	 */
	public JSONObject checkCodeWithRsa(UpPackageFile upPackageFile, String checkcode) {
		// When CLOSE_VERIFY_CHECKCODE matches "1", returns a success marked as skipped. Otherwise
		// the RSA-decoded JSON fields are compared with the file on disk.
		if (UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1")) {
			uplogger.info("补丁包校验开关已关闭，跳过校验！");
			return UpHelper.successed("跳过校验");
		}
		if (Util.isBlank(checkcode)) {
			return UpHelper.failed("补丁包校验码为空，请确认后重新校验！");
		}
		String packagePath = upPackageFile.getPgFullPath();
		File uploadFile = new File(packagePath);// 获取传来的压缩包的信息
		try {
			if (!uploadFile.exists()) {
				return UpHelper.failed("上传补丁包丢失，请重新升级!");
			}
			if (uploadFile.length() == 0) {
				return UpHelper.failed("补丁包文件为空，大小为0kb，请重新上传！");
			}
			// Throws with a readable message for a bad length or a code that does not decrypt; the
			// catch below turns that message into a failure response.
			JSONObject checkCodeJson = parseCheckCodeToJson(checkcode);
			String customerId_inCode = checkCodeJson.getString("customerId");
			String length_inCode = checkCodeJson.getString("length");
			String md5_inCode = checkCodeJson.getString("md5");
			int pgType_inCode = checkCodeJson.getIntValue("pgType");
			// Length is compared as trimmed decimal strings, so "1024" matches a 1024-byte file
			// but "01024" does not.
			String pglength = String.valueOf(uploadFile.length()).trim();
			if (!length_inCode.trim().equals(pglength)) {
				JSONObject resJson = UpHelper.failed("此次升级包大小（" + pglength + "）与校验码指定的大小（" + length_inCode
						+ "）不一致。请与出包流程中的校验码文件做对比，进一步确认是校验码填写错误，还是升级包损坏！");
				// Every result after parsing carries the decoded fields, so the page can show
				// length, md5, customerId and pgType beside the message.
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			// A stored md5Code is preferred; the file is hashed only when the record has none.
			String packageMd5 = Util.isBlank(upPackageFile.getMd5Code()) ? SecurityHelper.geneMd5(uploadFile)
					: upPackageFile.getMd5Code();
			if (!packageMd5.trim().equals(md5_inCode.trim())) {
				JSONObject resJson = UpHelper.failed("此次升级包md5（" + packageMd5 + "）与校验码指定的md5（" + md5_inCode
						+ "）不一致，请重新上传升级包！");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			// SDK and JVM packages are generic: once length and md5 match, no customer id is
			// checked.
			if (pgType_inCode == PackageTypeEnum.SDK_UP.getCode() || pgType_inCode == PackageTypeEnum.JVM_UP.getCode()) {
				uplogger.info("校验码校验通过（通用包）。");
				JSONObject resJson = UpHelper.successed("校验成功");
				resJson.putAll(checkCodeJson);
				return resJson;
			}

			// For other types the code's customerId must equal the current id, or else the
			// previous id from envInfo; both comparisons are exact, without trimming.
			String customerId = TaskManager.envInfo.getCustomerId();
			if (Util.isBlank(customerId)) {
				JSONObject resJson = UpHelper.failed("当前环境客户信息为空，无法获取客户id,请检查license中客户信息是否正常！");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			if (Util.isBlank(customerId_inCode)) {
				JSONObject resJson = UpHelper.failed("校验码中缺少客户ID信息！");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			if (customerId.equals(customerId_inCode)) {
				JSONObject resJson = UpHelper.successed("校验成功");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			uplogger.info("当前环境客户id（" + customerId + "）与校验码适配的客户id（" + customerId_inCode + "）不一致，校验不通过！");
			String customerIdOld = TaskManager.envInfo.getCustomerIdOld();
			if (Util.isBlank(customerIdOld)) {
				JSONObject resJson = UpHelper.failed("当前环境客户id（" + customerId + "）与校验码适配的客户id（" + customerId_inCode
						+ "）不一致，请检查校验码是否正确，出现该问题可能原因：申请包时的版本文件不是由此环境导出！");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			if (!customerIdOld.equals(customerId_inCode)) {
				JSONObject resJson = UpHelper.failed("当前环境客户id（" + customerId + "）与校验码适配的客户id（" + customerId_inCode
						+ "）不一致，尝试获取历史客户id（" + customerIdOld + "）校验仍然失败！出现该问题可能原因：更新过license信息或申请包时的版本文件不是由此环境导出！");
				resJson.putAll(checkCodeJson);
				return resJson;
			}
			uplogger.info("校验码校验通过，但当前环境客户id（" + customerId + "）与上传的wes补丁包不匹配，客户信息校验失败，尝试获取历史客户id（"
					+ customerIdOld + "）校验通过！");
			JSONObject resJson = UpHelper.successed("校验成功");
			resJson.putAll(checkCodeJson);
			return resJson;

		} catch (Exception e) {
			// Exceptions, including parse errors, go to the upgrade log and their message is
			// returned in the failure.
			uplogger.info("补丁包校验码校验异常" + e);
			return UpHelper.failed("补丁包校验码校验异常，请确认后重新校验！异常信息：" + e.getMessage());
		}

	}

	/**
	 * 解析新版jsonCheckcode校验码
	 *
	 * @param checkCode
	 * @return
	 * @throws Exception
	 */
	public static JSONObject parseCheckCodeToJson(String checkCode) throws Exception {
		// Null becomes empty and surrounding whitespace is removed; only codes of 340 to 350
		// characters go on to decryption, so an empty code fails the length check.
		checkCode = Util.null2String(checkCode).trim();
		String decryptCheckcode = "";
		int length = checkCode.length();
		if (length < 340) {
			throw new Exception("校验码长度不够，预期长度345位左右，当前长度" + length + "！请确认后重新校验！");
		} else if (length > 350) {
			throw new Exception("校验码长度过长，预期长度345位左右，当前长度" + length + "！请确认后重新校验！");
		}
		JSONObject parseResJson;
		try {
			// Decrypts with the embedded public key. Any decrypt error is replaced by a message
			// about the code's origin, and only the first 20 characters are logged.
			decryptCheckcode = UpRSA.decryptWithPublicKey(checkCode,
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArjov6TqjUmmSUnR/5Kl+8hu0zvzmnMnyEGAxAsuP1SqA3l6pGeeuuUHU5jlgujEx7o3MqcF6fnCzUVgeGFVkVEd44wlBrbDeX1Myi7Tv9kWEJd9g3wJ6EbnuzhEbXab+06wxyKXpHc463oN6ErsXokzkw5kB1E0Ylua4mNLysGLv5LIeg/dM5eXxxu3NMi9NfaFxectx5TPZPY0q98P/jCFxW5RP+WyKIV+sgtfiWNfzLY+evohfSfNnRJGVhHBfD5NSiTmexkRxxhfXc3wOi2JKYK/F0JvkKtRbaa+Ze+fgMGW9RaIxrMPR0bBE0yhUlYCKPqQU8mTneZ46BFkxcQIDAQAB");
			parseResJson = null;
		} catch (Exception e1) {
			e1.printStackTrace();
			uplogger.info("RSA解密失败，checkcode片段：" + checkCode.substring(0, Math.min(20, checkCode.length())) + "...");
			throw new Exception("校验码长度正常，但不是合法的校验码，请确认校验码来源是否正确！重新从出包流程中获取正确的校验码！");
		}

		try {
			if (Util.isBlank(decryptCheckcode)) {
				throw new Exception("解析校验码成功，但解析出的结果为空！");
			}
			// Text that is not JSON throws from the parser, is logged together with the decrypted
			// content and is rethrown.
			parseResJson = JSONObject.parseObject(decryptCheckcode);
			if (parseResJson == null) {
				throw new Exception("解析校验码成功，但解析结果无效！");
			}
		} catch (Exception e) {
			uplogger.info("解析的校验码失败！解析后内容:" + decryptCheckcode + "错误信息：" + e);
			throw e;
		}
		// Fields are normalized so callers never get null. length, md5 and customerId become
		// strings, with empty for a missing customerId, and pgType becomes an int with -1 as
		// fallback.
		String length_inCode = Util.null2String(parseResJson.getString("length"));
		String md5_inCode = Util.null2String(parseResJson.getString("md5"));
		String customerId_inCode = Util.null2String(parseResJson.getString("customerId"));
		int pgType_inCode = Util.getIntValue(parseResJson.getString("pgType"), -1);
		// length and md5 are mandatory. customerId may be empty, which checkCodeWithRsa rejects
		// only for packages that are neither SDK nor JVM.
		if (Util.isBlank(length_inCode)) {
			throw new Exception("解密校验码缺少长度信息！");
		}
		if (Util.isBlank(md5_inCode)) {
			throw new Exception("解密校验码缺少md5信息！");
		}
		parseResJson.put("length", length_inCode);
		parseResJson.put("md5", md5_inCode);
		parseResJson.put("customerId", customerId_inCode);
		parseResJson.put("pgType", pgType_inCode);
		return parseResJson;
	}

	/**
	 * Ensures a decrypted zip exists and records its path on upg only, not in the repository. The
	 * zip is rebuilt from the history .wes when the package is under 100 MiB (104,857,600 bytes),
	 * when no zip is recorded or found, or for SDK and JVM types; only large ordinary packages
	 * with an existing zip reuse it. Any earlier zip of that name is deleted first.
	 */
	public JSONObject decryptUpg(UpPackageFile upg) {
		try {
			// 小于100M、没有可用的解密包或为SDK/JVM包时，重新将历史wes包解密为zip
			if (upg.getPglength() < 1024 * 1024 * 100 || Util.isBlank(upg.getDecryptPgFullPath())
					|| !new File(upg.getDecryptPgFullPath()).exists() || upg.getPgType() == PackageTypeEnum.SDK_UP
					|| upg.getPgType() == PackageTypeEnum.JVM_UP) {
				File historyUpg_zip = new File(
						GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));
				if (historyUpg_zip.exists()) {
					historyUpg_zip.delete();
				}

				EncryUtil encryUtil = new EncryUtil();
				// Decrypts from historyFullPath, so the history .wes must still exist.
				boolean decryptRes = EncryUtil.decryptPackage(upg.getHistoryFullPath(),
						historyUpg_zip.getAbsolutePath());
				if (!decryptRes) {
					return UpHelper.failed("补丁包" + upg.getPgFileName() + "编译失败！");
				} else {
					upg.setDecryptPgFullPath(historyUpg_zip.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return UpHelper.failed("升级包" + upg.getPgFileName() + "解码失败，异常信息：" + e.getMessage());
		}
		return UpHelper.successed("升级包解码成功！");
	}

	/**
	 * Inspects the unpacked directory for marker files. Returns a failure response when type and
	 * content disagree, and null when the package is acceptable, so null means pass, not error. A
	 * replaceRule .json under public/replace marks an SDK package and a jvm_config*.json under
	 * public/jvm_config marks a JVM package; having both is rejected.
	 */
	public JSONObject identifyAndValidatePackageType(UpPackageFile upg) {
		String ecologyPgDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator;
		boolean hasReplaceRule = false;
		String replaceJsonDir = ecologyPgDir + "public" + File.separator + "replace";
		if (new File(replaceJsonDir).exists()) {
			List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
			for (String s : replaces) {
				// replaceRule is matched anywhere in the returned path, not only in the file name.
				if (s.contains("replaceRule") && s.endsWith(".json")) {
					hasReplaceRule = true;
					break;
				}
			}
		}

		boolean hasJvmConfig = false;
		String jvmConfigDir = ecologyPgDir + "public" + File.separator + "jvm_config" + File.separator;
		if (new File(jvmConfigDir).exists()) {
			List<String> jvmConfigs = UpFileUtil.getAllFilePath(jvmConfigDir, ".json");
			for (String f : jvmConfigs) {
				String name = new File(f).getName();
				// Only the file name is checked here, so the prefix must start the name.
				if (name.startsWith("jvm_config") && name.endsWith(".json")) {
					hasJvmConfig = true;
					break;
				}
			}
		}

		if (hasReplaceRule && hasJvmConfig) {
			return UpHelper.failed("升级包不合法，SDK升级包和Jvm自动配置升级包混杂，不允许同时包含SDK替换规则和JVM配置文件");
		}

		// A type already set on upg must agree with the markers; with no type set, the markers
		// alone decide.
		PackageTypeEnum codePgType = upg.getPgType();
		if (codePgType != null) {
			if (codePgType == PackageTypeEnum.SDK_UP && !hasReplaceRule) {
				return UpHelper.failed("升级包类型为SDK升级包，但未识别到包中有对应标识文件(replaceRule)，升级包类型与内容不匹配");
			} else if (codePgType == PackageTypeEnum.JVM_UP && !hasJvmConfig) {
				return UpHelper.failed("升级包类型为JVM升级包，但未识别到包中有对应标识文件(jvm_config)，升级包类型与内容不匹配");
			} else if (codePgType == PackageTypeEnum.SDK_UP || codePgType == PackageTypeEnum.JVM_UP) {
				// 类型与内容匹配
			} else if (hasReplaceRule) {
				return UpHelper.failed("升级包类型为普通升级包，但识别到包中有SDK升级包标识文件(replaceRule)，升级包类型与内容不匹配");
			} else if (hasJvmConfig) {
				return UpHelper.failed("升级包类型为普通升级包，但识别到包中有JVM升级包标识文件(jvm_config)，升级包类型与内容不匹配");
			}
		}

		// Markers override the type and are written to the repository by pgCode; a package without
		// markers keeps its current type.
		if (hasReplaceRule) {
			upg.setPgType(PackageTypeEnum.SDK_UP);
			upPackageRepository.updatePgTypeByPgCode(upg.getPgCode(), PackageTypeEnum.SDK_UP.getCode());
		} else if (hasJvmConfig) {
			upg.setPgType(PackageTypeEnum.JVM_UP);
			upPackageRepository.updatePgTypeByPgCode(upg.getPgCode(), PackageTypeEnum.JVM_UP.getCode());
		}

		// SDK and JVM packages may hold only the public directory at the top level; any other
		// directory counts as a service and fails. Plain top-level files are allowed.
		if (upg.getPgType() == PackageTypeEnum.SDK_UP || upg.getPgType() == PackageTypeEnum.JVM_UP) {
			File ecologyDir = new File(ecologyPgDir);
			File[] subs = ecologyDir.listFiles();
			if (subs != null) {
				for (File sub : subs) {
					if (sub.isDirectory() && !sub.getName().equalsIgnoreCase("public")) {
						if (upg.getPgType() == PackageTypeEnum.SDK_UP) {
							return UpHelper.failed("升级包不合法，SDK升级包和E10服务混杂，SDK升级包中不应包含E10服务目录");
						} else {
							return UpHelper.failed("升级包不合法，Jvm自动配置升级包和E10服务混杂，JVM升级包中不应包含E10服务目录");
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Applies a JVM package's configuration to upTask. Order: find the jvm_config file, stop if
	 * JvmConfigUtil reports a disabled reason for this mode, rename the file to the task's archive
	 * name, parse it onto the task, check conflicts, then generate service directories and rezip.
	 * Exceptions from the first two steps propagate unchanged; later ones are logged and wrapped
	 * in RuntimeException.
	 */
	public void handleJvmConfig(UpTask upTask, UpPackageFile upg, String taskId, boolean containerUpgrade)
			throws Exception {
		String jvmConfigDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator
				+ "public" + File.separator + "jvm_config" + File.separator;
		String jvmConfigFile = null;
		if (new File(jvmConfigDir).exists()) {
			// If several matching files exist, only the first one returned is used.
			List<String> jvmConfigFiles = UpFileUtil.getAllFilePath(jvmConfigDir, ".json", true, false);
			for (String f : jvmConfigFiles) {
				String name = new File(f).getName();
				if (name.startsWith("jvm_config") && name.endsWith(".json")) {
					jvmConfigFile = f;
					break;
				}
			}
		}

		if (jvmConfigFile == null) {
			throw new Exception("升级包类型为JVM升级包，但未找到jvm配置文件，请检查升级包是否正确");
		}

		// A non-null reason stops the upgrade, with that reason as the message.
		String disabledReason = JvmConfigUtil.getDisabledReason(containerUpgrade);
		if (disabledReason != null) {
			throw new Exception(disabledReason);
		}

		try {
			String archiveName = JvmConfigUtil.buildArchiveFileName(taskId);
			File renamed = new File(jvmConfigDir + archiveName);
			File original = new File(jvmConfigFile);
			// The file is renamed to the name built from taskId, and an existing file with that
			// name is removed first.
			if (!original.getName().equals(archiveName)) {
				if (renamed.exists()) {
					UpFileUtil.deleteFileWithForce(renamed.getAbsolutePath(), true);
				}
				original.renameTo(renamed);
				uplogger.info("JVM配置文件已重命名为：" + archiveName, true);
			}

			// Reads the renamed file; if the names already matched, renamed and original are the
			// same file.
			String content = new String(Files.readAllBytes(renamed.toPath()), "utf-8");
			List<JvmConfigUtil.JvmConfigItem> items = JvmConfigUtil.parse(content);
			uplogger.info("JVM配置文件解析成功，共" + items.size() + "个jvmConfig", true);

			// Items are stored on the task before the conflict check, so they stay set even when
			// the skip setting ends the method early.
			upTask.setJvmConfigItems(items);

			try {
				JvmConfigUtil.checkConflict(items);
			} catch (Exception conflictEx) {
				uplogger.info("JVM配置文件冲突检测失败：" + conflictEx.getMessage(), true);
				// With SKIP_JVM_CONFIG_BLOCK matching "1", a conflict ends this method normally
				// and no service directories are generated. Otherwise the upgrade stops with the
				// conflict message.
				if (UpSettingEnum.SKIP_JVM_CONFIG_BLOCK.encryptEquals("1")) {
					uplogger.info("已使用快速秘钥跳过JVM配置冲突，本次升级不自动配置JVM参数", true);
					return;
				}
				throw new Exception("JVM配置文件冲突：" + conflictEx.getMessage()
						+ "。可申请快速秘钥跳过（跳过后本次不自动配置JVM参数）");
			}

			boolean generated = generateJvmPackage(upg, taskId, items);
			if (!generated) {
				uplogger.info("所有服务的JVM参数已满足jvm配置要求，本次无需升级", true);
			}

			// Generated directories exist only on disk, so the decrypted zip is rebuilt for them
			// to be included. The directory is renamed back only after the zip exists; if zipping
			// fails it stays named ecology and an exception is raised.
			if (generated) {
				// 将造包后的解压目录改名为ecology，删除原解密包后重新打包到解密包路径，再改回原目录名
				String decryptPgPath = upg.getDecryptPgFullPath();
				File ecologySource = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
				File ecologyTarget = new File(GCONSTUClient.unzipVersionTempPath + "ecology");
				ecologySource.renameTo(ecologyTarget);

				if (new File(decryptPgPath).exists()) {
					// The old zip is removed first, so zipFolder writes a fresh archive at the
					// path already recorded on upg.
					UpFileUtil.deleteFileWithForce(decryptPgPath, true);
				}
				Zip4jUtil.zipFolder(ecologyTarget.getAbsolutePath(), decryptPgPath);
				if (new File(decryptPgPath).exists()) {
					ecologyTarget.renameTo(ecologySource);
					uplogger.info("JVM造包后已重新打包升级包，使造包服务目录进入zip供代理获取", true);
				} else {
					throw new Exception("JVM造包后重新打包升级包失败!");
				}

			}
		} catch (Exception e) {
			logger.error("处理JVM配置异常", e);
			uplogger.info("处理JVM配置异常：" + e.getMessage(), true);
			throw new RuntimeException(e);
		}
	}

	/**
	 * For each service whose JVM settings need changing and which the package does not already
	 * contain, creates a minimal service directory in the unpacked package so the upgrade will
	 * process it. Returns true if at least one directory was created; no servers means false.
	 */
	private boolean generateJvmPackage(UpPackageFile upg, String taskId,
									   List<JvmConfigUtil.JvmConfigItem> items) throws Exception {
		UpServerInfoManager usim = new UpServerInfoManager();
		List<UpServerInfo> allServers = usim.getAllServerInfos();
		if (allServers == null || allServers.isEmpty()) {
			return false;
		}
		String ecologyPgDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator;
		String dateStr = TimeUtil.getCurrentDateString();
		String pgFileName = upg.getPgFileName();
		Set<String> processedServerNames = new HashSet<String>();
		boolean generated = false;

		for (UpServerInfo usi : allServers) {
			if (!JvmConfigUtil.needJvmConfig(usi)) {
				continue;
			}
			String serverName = usi.getServerName();
			JvmConfigUtil.MergedConfig merged = JvmConfigUtil.mergeForServer(items, usi);
			if (merged == null) {
				continue;
			}

			String projectName;
			// Current JVM arguments are read in a way that depends on whether the service's
			// machine is the master monitor.
			boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());
			List<String> currentJvms = null;
			try {
				currentJvms = JvmConfigUtil.getCurrentJvms(usi, isMaster);
			} catch (Exception e) {
				// When the current arguments cannot be read, currentJvms stays null and the diff
				// check is skipped, so the service is packaged anyway.
				uplogger.info("服务[" + serverName + "]查询当前JVM参数失败，按需修改JVM保守造包：" + e.getMessage(), true);
			}

			if (currentJvms != null && !JvmConfigUtil.hasDiff(merged, currentJvms)) {
				continue;
			}

			// EB and SECONDEV services map to the project name of their parent type; others use
			// their own project name. Several services can share one project name, and only the
			// first one handled creates the directory.
			int parentType = usi.getServerParentType();
			if (parentType == ServerParentEnum.EB.getType()
					|| parentType == ServerParentEnum.SECONDEV.getType()) {
				ServerParentEnum typeEnum = ServerParentEnum.typeOf(parentType);
				projectName = typeEnum.getProjectName();
			} else {
				projectName = usi.getProjectName();
			}

			if (processedServerNames.contains(projectName)) {
				continue;
			}
			String serverDir = ecologyPgDir + projectName + File.separator;
			// A directory the package already ships is left untouched and recorded, so later
			// services of the same project are skipped too.
			if (new File(serverDir).exists()) {
				processedServerNames.add(projectName);
				continue;
			}

			// Each generated directory holds only a change-info marker file and a
			// webapps/ROOT/success.txt stamped with the current time.
			String changeInfoDir = serverDir + "change-info" + File.separator;
			new File(changeInfoDir).mkdirs();
			String markFileName = "jvmConfig-" + dateStr + "-" + pgFileName + ".txt";
			String markFilePath = changeInfoDir + markFileName;
			// The marker content names the server, the task and the archive name that
			// handleJvmConfig gives the config file.
			String markContent = JvmConfigUtil.buildGenPackageMarkContent(serverName, taskId, renamedConfigName(taskId));
			FileUtils.writeStringToFile(new File(markFilePath), markContent, "utf-8");

			String successDir = serverDir + "webapps" + File.separator + "ROOT" + File.separator;
			new File(successDir).mkdirs();
			String successContent = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
			FileUtils.writeStringToFile(new File(successDir + "success.txt"), successContent, "utf-8");

			uplogger.info("JVM造包：服务[" + serverName + "]需修改JVM参数且不在升级包中，已造包拉入升级列表，标识文件：" + markFileName, true);
			processedServerNames.add(projectName);
			generated = true;
		}

		return generated;
	}

	/**
	 * Returns the same name handleJvmConfig gives the renamed config file, so the marker refers to
	 * the archived file.
	 */
	private String renamedConfigName(String taskId) {
		return JvmConfigUtil.buildArchiveFileName(taskId);
	}
}
