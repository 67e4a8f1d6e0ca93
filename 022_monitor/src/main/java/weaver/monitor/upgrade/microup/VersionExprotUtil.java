/*
 * Builds the system version snapshot and writes it as a text file under the web app's download
 * directory; the full export also zips it with a dependency file for secondary-development
 * services. getSysVersionSnap gathers environment and license data and calls getServiceInfos for
 * per-service versions. It then signs the data with an MD5 verify code, attaches an install-file
 * or real-time MD5 scan result chosen by a mode string, and hands the result to write2TxtFile.
 * getServiceInfos walks every deployed server instance, resolves OS info per machine (locally,
 * through an agent call, or from a cached JSON file it rewrites on each run), and groups services
 * into merge and single entries. The public export methods differ in the parameters they pass and
 * in what they do with the written file.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.ContainerServerInfoHelper;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.JdkVersionQueryService;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;
import weaver.monitor.rule.common.ui.vo.JdkServiceVersionVO;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl;
import weaver.monitor.upgrade.domain.UpOsInfo;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

public class VersionExprotUtil {

    private static Logger logger = LogManager.getLogger(VersionExprotUtil.class);

    private UpDBUtils rs = new UpDBUtils();

    /**
     * Builds the status JSON objects returned by nearly every method here; callers treat status 1
     * as success and status 0 as failure, and pass a failure object up unchanged.
     */
    private UpHelper helper = new UpHelper();

    /**
     * Micro-service catalogue: name lookups, the isMerge flag and product names used by
     * getServiceInfos and getIncluedService.
     */
    private UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * Supplies the deployed server instances that getServiceInfos iterates over.
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * Maps a merge service to the module rows that name the services it contains.
     */
    private MergeModuleManager mmm = new MergeModuleManager();

    /**
     * Gives the highest recorded version of a merge service.
     */
    private EcologyUpListRepository ecologyUpListRepository = new EcologyUpListRepositoryImpl();

    /**
     * Gives the highest recorded version of a single service, both for top-level singles and for
     * the members listed under a merge service.
     */
    private MicroserviceVersionRepository microserviceVersionRepository = new MicroserviceVersionRepositoryImpl();

    /**
     * Directory of real-time MD5 results. In mode "2" it is emptied after the snapshot has taken
     * its scan result, unless the setting to keep history is not "0".
     */
    private final static String realTimemd5Path = GCONSTUClient.upgradeCenterPath + "realTimemd5";
    /**
     * Sign file of the real-time scan, force-deleted after every mode "2" snapshot that reaches
     * the cleanup step.
     */
    private static String signPath = GCONSTUClient.upgradeCenterPath + "config" +
            File.separator + "mergeRealTimeMD5Info.properties";
    /**
     * Per-machine OS info cache: rewritten at the end of each getServiceInfos run and read back as
     * a fallback when an agent cannot report a machine's OS.
     */
    private static String upOsInfoPath = GCONSTUClient.upgradeCenterPath + "config" +
            File.separator + "upOsInfo.json";

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside formatStamp, which locks on
     * it. The pattern has no spaces or colons, so the stamp can go straight into file names.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    /**
     * Gives the time part of export file names at one-second resolution. Two exports of the same
     * kind in the same second get the same name, and write2TxtFile then deletes the earlier file
     * before writing.
     */
    private static String formatStamp() {
        synchronized (sdf) {
            return sdf.format(new Date());
        }
    }

    static {
        // Runs init once when the class is loaded, so the container front-end layout is adjusted
        // before any export instance exists.
        init();
    }

    /**
     * Adjusts the front-end service layout for container deployments. When containerType is absent
     * (default "0") or is neither k8s nor docker (compared case-insensitively), nothing happens.
     */
    public static void init(){
        String containerType = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, "containerType"), "0");
        boolean isContainerEnv = StrUtil.equalsAnyIgnoreCase(containerType,"k8s","docker");
        // Both existence flags are read before any move, so they describe the directory state at
        // entry.
        boolean buildExist = new File(GCONSTUClient.dockerServer+"build").exists();
        boolean frontExist = new File(GCONSTUClient.dockerServer+"front").exists();
        // Old layout, a build directory but no front directory: build is moved under front/nginx
        // with overwrite enabled, so the front-end files end up in the front tree.
        if(isContainerEnv && buildExist && !frontExist){
            FileUtil.mkdir(GCONSTUClient.dockerServer+"front"+File.separator+"nginx");
            FileUtil.move(new File(GCONSTUClient.dockerServer+"build"),new File(GCONSTUClient.dockerServer+"front"+ File.separator+"nginx"),true);
        }
        // Uses the flag read at entry, so on the call that just did the move this branch is
        // skipped; the e10-front install path is then registered only on a later call of init.
        if(isContainerEnv && frontExist){
            // Registers the front directory as the install path of e10-front with the container
            // server info helper.
            Map<String, Object> installPathInfos=new HashMap<>();
            installPathInfos.put("e10-front",GCONSTUClient.dockerServer+"front");
            ContainerServerInfoHelper.getInstance().formatServerData(installPathInfos);
        }
    }

    /**
     * Full export for download: a snapshot with license info plus the secondev dependency file,
     * zipped together. The MD5 mode comes from the DONT_SCAN_MERGESERVICEMD5 setting and is "0"
     * when unset.
     */
    public JSONObject exprotSysVersionSnap() {
        Map<String, Object> params = new HashMap<>();
        String dontScanMergeServiceMD5 = UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0");
        params.put(UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey(), dontScanMergeServiceMD5);
        params.put("exportLicenseInfo","1");
        JSONObject versionJsonRes = getSysVersionSnap(params);
        // A failed snapshot is returned unchanged, so no zip is built and the MD5 mode setting is
        // left in place.
        if (versionJsonRes.getIntValue("status") != 1) {
            return versionJsonRes;
        }
        ArrayList<File> waitZipFiles = new ArrayList<>();
        // 添加版本文件
        String versionFileName = versionJsonRes.getString("filename");
        String versionFullpath = versionJsonRes.getString("fullpath");
        // The snapshot file is mandatory; the dependency file below is optional, and its absence
        // is only logged.
        if (Util.isBlank(versionFileName) || Util.isBlank(versionFullpath)) {
            return helper.failed("获取版本信息文件失败！");
        }
        // The path is added only if it is an existing regular file.
        addIfExists(waitZipFiles, versionFullpath);

        // 添加二开服务依赖文件
        JSONObject secondevDepRes = getSecondevDep();
        // getSecondevDep writes a file even when the dependency call fails or times out, with a
        // failure object as content, so normally both files go into the zip.
        logger.info("获取二开服务依赖信息完成！返回结果为：" + secondevDepRes.toJSONString());
        String secondevDepFileName = secondevDepRes.getString("filename");
        String secondevDepFullpath = secondevDepRes.getString("fullpath");
        if (Util.isBlank(secondevDepFileName) || Util.isBlank(secondevDepFullpath)) {
            logger.info("获取二开服务依赖文件失败！");
        }else {
            addIfExists(waitZipFiles, secondevDepFullpath);
        }

        // The zip takes the snapshot's name with .txt swapped for .zip. For example,
        // versionJson_1001_S_installMd5.txt (S being the stamp) becomes
        // versionJson_1001_S_installMd5.zip, in the same download directory.
        String downloadFileName = versionFileName.replace(".txt", ".zip");
        Path zipFilePath = Paths.get(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName);

        JSONObject result = writeVersionJsonZipFile(waitZipFiles, zipFilePath);
        // A non-default mode applies to one export only: after the zip step the property is
        // removed, so the next export falls back to "0". This runs whatever the zip result was,
        // and a failed removal replaces that result with a failure.
        if(!"0".equals(dontScanMergeServiceMD5)){
            try {
                PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey());
                logger.info("删除实时MD5配置成功！");
            } catch (Exception e) {
                logger.info("删除实时MD5配置失败!"+e);
                return helper.failed("删除实时MD5配置失败!"+e);
            }
        }
        return result;
    }

    /**
     * 创建版本信息zip文件
     * @param waitZipFiles 待压缩的文件列表
     * @param zipFilePath zip文件路径
     * @return 创建结果
     */
    private JSONObject writeVersionJsonZipFile(List<File> waitZipFiles, Path zipFilePath) {
        // Checks run before the archive is touched: the parent must be writable, an existing
        // target must be replaceable, and the list is reduced to regular files.
        try {
            // 1. 验证目标路径权限
            Path parentDir = zipFilePath.getParent();
            if (parentDir != null && !Files.isWritable(parentDir)) {
                return helper.failed("目标目录无写权限: " + parentDir.toString());
            }

            // 2. 检查目标文件是否已存在且可写
            if (Files.exists(zipFilePath)) {
                // An old zip of the same name is deleted first; adding files to an existing zip4j
                // archive would keep its previous entries.
                if (!Files.isWritable(zipFilePath)) {
                    return helper.failed("目标文件无写权限，无法生成文件: " + zipFilePath.toString());
                }
                Files.delete(zipFilePath);
            }

            // 3. 验证待压缩文件存在且为文件
            for (Iterator<File> iterator = waitZipFiles.iterator(); iterator.hasNext();) {
                // This changes the caller's list: entries that vanished or are not plain files are
                // dropped here instead of failing the whole zip.
                File file = iterator.next();
                if (!file.exists() || !file.isFile()) {
                    logger.info("待压缩文件不存在或不是文件，已从压缩列表中移除: " + file.getAbsolutePath());
                    iterator.remove();
                }
            }

            // 4. 创建ZIP文件
            ZipFile zipFile = new ZipFile(zipFilePath.toFile());
            // Every entry uses DEFLATE at normal level.
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);

            // 5. 添加文件到ZIP
            zipFile.addFiles(waitZipFiles, parameters);
        } catch (IOException e) {
            // Permission and file I/O errors are logged with the target path; the catch below
            // reports any other error as a zip failure after a successful version read.
            logger.error("IO操作异常: " + zipFilePath.toString(), e);
            return helper.failed("文件操作异常: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return helper.failed("获取版本信息成功，压缩文件出现异常:" + e.getMessage());
        }
        // The filename and fullpath keys point at the zip and match the keys of write2TxtFile's
        // result.
        JSONObject resJson = helper.successed("生成版本快照文件成功！");
        resJson.put("filename", zipFilePath.getFileName().toString());
        resJson.put("fullpath", zipFilePath.toAbsolutePath().toString());
        return resJson;
    }

    // 导出指定服务的版本信息，可选择是否同时导出MD5信息
    public JSONObject exprotSysVersionSnapWithCF(List<String> serverIds, boolean needExportMD5) {
        Map<String, Object> params = new HashMap<>();
        // A null or empty list makes getServiceInfos export every server.
        params.put("serverIds", serverIds);
        // Mode "0" (install-file scan) when MD5 data is wanted, else "1", which skips every MD5
        // branch in getSysVersionSnap, so there is no mergeServiceMD5Info and no completeness
        // check.
        params.put("dontScanMergeServiceMD5", needExportMD5 ? "0" : "1");
        //等待MD5扫描结果返回
        params.put("waitResult","1");

        // No license info, no zip and no secondev dependency file: the written text file's result
        // is returned directly.
        return getSysVersionSnap(params);
    }

    /**
     * After an upgrade: clears versionJsonPath, builds a snapshot in the configured mode without
     * license info, and copies the file there. Unlike exprotSysVersionSnap, the mode setting is
     * not removed here.
     */
    public JSONObject exprotSysVersionSnapAfterUpgradeFinish() {
        Map<String, Object> params = new HashMap<>();
        String dontScanMergeServiceMD5 = UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getPropVal("0");
        params.put(UpSettingEnum.DONT_SCAN_MERGESERVICEMD5.getKey(), dontScanMergeServiceMD5);
        try {
            // The previous contents at versionJsonPath are deleted before the new snapshot is
            // written.
            if(new File(GCONSTUClient.versionJsonPath).exists()){
                UpFileUtil.deleteFileWithForce(GCONSTUClient.versionJsonPath,true);
            }
            JSONObject result = getSysVersionSnap(params);
            // Only status 0 aborts. On success the snapshot stays in the download directory as
            // well as in the copy.
            if(result.getIntValue("status")==0)
                return result;
            String fullpath = result.getString("fullpath");
            File source = new File(fullpath);
            // The target is versionJsonPath concatenated directly with the file name, so
            // versionJsonPath is expected to end with a separator.
            File target = new File(GCONSTUClient.versionJsonPath+source.getName());
            UpFileUtil.copyFile(source, target);

            JSONObject resJson = helper.successed("升级后自动导出版本文件信息完成");
            resJson.put("fullpath", target.getAbsolutePath());
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return helper.failed("导出版本信息文件异常："+e);
        }
    }

    /**
     * Core builder. It reads serverIds (List of ids), dontScanMergeServiceMD5 ("0" install scan,
     * "2" real-time scan, anything else no MD5 block, default "0"), waitResult ("1" waits for the
     * install scan) and exportLicenseInfo ("1" adds license data). Every failure returns before
     * the file is written.
     */
    private JSONObject getSysVersionSnap(Map<String, Object> params) {
        try {
            JSONObject data = new JSONObject();
            try {
                // Environment info is reloaded on each export. A failure here is fatal because
                // later steps read TaskManager.envInfo for the customer id and OS data.
                TaskManager.reloadEnvInfo(true);
                data.put("envInfo", JSONObject.toJSON(TaskManager.envInfo));
                data.getJSONObject("envInfo").put("isXc", PlatformConfigHelper.withJar);
            } catch (Exception e) {
                return helper.failed("获取环境信息出现异常，请检查license信息是否正常" + e);
            }

            try {
                String maxLabel = TaskManager.envInfo.getMaxLabel();
                // When maxLabel is "1", the upgrade-after-install tag is required. It is copied
                // into envInfo only when pgCode or taskId is set. The missing-config return aborts
                // the export; exceptions, such as a non-numeric maxLabel in Integer.valueOf, are
                // swallowed by the catch.
                if (!Util.isBlank(maxLabel) && Integer.valueOf(maxLabel)==1) {
                    UpgradeAfterInstall upgradeAfterInstall = UpgradeAfterInstall.getInstance();
                    UpgradeAfterInstall.UpgradeAfterInstallJson luaiJson = upgradeAfterInstall.loadUpgradeAfterInstallJson();
                    if(luaiJson == null || Util.isBlank(luaiJson.getUpgradeAfterInstallTag())){
                        return helper.failed("升级后安装配置文件不存在，需要排查环境是否正常！");
                    }
                    if(!Util.isBlank(luaiJson.getPgCode()) || !Util.isBlank(luaiJson.getTaskId())){
                        data.getJSONObject("envInfo").put("upgradeAfterInstallTag", luaiJson.getUpgradeAfterInstallTag());
                    }
                }
            } catch (Exception e) {
                // 这是一个附帮功能，这里异常不做中断操作
                e.printStackTrace();
            }

            // 添加License相关信息
            try {
                // License data only for the full export. On success the license JSON is stored
                // encrypted as a string in licenseInfo; otherwise the reason goes into
                // licenseInfoMsg. Neither outcome stops the export.
                if("1".equals(Util.null2String(params.get("exportLicenseInfo")))){
                    JSONObject licenseInfo = new LicenseService().exportLicenseMsgForWec();
                    if(licenseInfo.getIntValue("status")==1){
                        licenseInfo = licenseInfo.getJSONObject("licenseInfo");
                        String jsonStr = JSON.toJSONString(licenseInfo);
                        jsonStr = SecurityHelper.encrypt("<LICENSE_INFO_KEY>", jsonStr);
                        data.put("licenseInfo", jsonStr);
                    }else {
                        logger.info(licenseInfo.getString("message"));
                        data.put("licenseInfoMsg", licenseInfo.getString("message"));
                    }
                }
            }catch (Exception e) {
                // 这是一个附帮功能，这里异常不做中断操作
                e.printStackTrace();
                logger.info("获取license信息异常！" + e);
                data.put("licenseInfoMsg", "获取license信息异常" + e.getMessage());
            }

            String syncFlag = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "syncFlag");
            // While the docker config has syncFlag "1", the export is refused.
            if (Objects.equals(syncFlag, "1")) {
                return helper.failed("文件同步中，请同步结束后重新导出版本");
            }

            // A status-0 service result is returned as is; on success its data array is stored
            // after being re-parsed from its string form.
            JSONObject serviceInfosJson = getServiceInfos((List<String>) params.get("serverIds"));
            if (serviceInfosJson.getIntValue("status") == 0) {
                return serviceInfosJson;
            }
            data.put("serviceInfos", JSON.parseArray(serviceInfosJson.getString("data")));

            // This LinkedHashMap fixes the key order of the written file: verifyCode, data,
            // operation, then mergeServiceMD5Info if present. The verify code is the MD5 of data's
            // JSON string at this point, so it covers envInfo, the license fields and
            // serviceInfos, but not the MD5 block or operation.
            LinkedHashMap<String, Object> finalJson = new LinkedHashMap<>();
            //MD5 算法计算加密字符串
            String verifyCode = new MD5Coder().getMD5ofStr(data.toJSONString());
            finalJson.put("verifyCode", verifyCode);
            finalJson.put("data", data);
            finalJson.put("operation", "buildPackageByProjectName");

            String dontScanMergeServiceMD5 = Util.null2String(params.get("dontScanMergeServiceMD5"),"0");
            //默认需要导出
            if ("0".equals(dontScanMergeServiceMD5)) {
                // Mode "0": install-file scan. When waitResult is "1", getScanResult is asked to
                // wait for the result; otherwise it is called with false. A status-0 scan result
                // aborts the export.
                boolean waitResult = Util.null2String(params.get("waitResult")).equals("1");
                JSONObject scanResult = ScanInstallFilesUtil.getScanResult(waitResult);
                if (scanResult.getIntValue("status") == 0) {
                    return scanResult;
                }
                finalJson.put("mergeServiceMD5Info", JSON.parseArray(scanResult.getString("data")));
            }else if("2".equals(dontScanMergeServiceMD5)){
                //获取实时MD5扫描结果，完成后清理实时MD5文件
                File realTimemd5File = new File(realTimemd5Path);
                File signFile = new File(signPath);

                // Mode "2": the real-time scan result is read first. Only then is the real-time
                // directory cleared (skipped when SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY is not "0")
                // and the sign file deleted. If the cleanup fails, the export fails although the
                // scan was read.
                JSONObject scanResult = ScanRealTimeFileUtil.getScanResult();
                if (scanResult.getIntValue("status") == 0) {
                    return scanResult;
                }
                finalJson.put("mergeServiceMD5Info", JSON.parseArray(scanResult.getString("data")));

                try {
                    if("0".equals(UpSettingEnum.SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY.getPropVal("0")))
                        FileUtils.cleanDirectory(realTimemd5File);
                    UpFileUtil.deleteFileWithForce(signFile.getAbsolutePath(),true);
                } catch (IOException e) {
                    logger.error("删除实时MD5文件失败!",e);
                    return helper.failed("删除实时MD5文件失败!");
                }
            }

            //如果存在扫描信息，则校验其完整性
            if(finalJson.get("mergeServiceMD5Info")!=null){
                //校验结果并整理未携带信息的数据返回结果
                Map<String, UpMicroServer> map = UpHelper.getAllMergeService();
                JSONArray jsonArray = (JSONArray) finalJson.get("mergeServiceMD5Info");
                List<String> keysList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Set<String> keys = jsonObject.keySet();
                    keysList.addAll(keys);
                }

                // Example: merge services a and b give the list [a.json, b.json]; removeAll drops
                // each name found among the pooled keys, leaving the missing ones.
                List<String> errorServerNames = map.keySet().stream().map(key -> key + ".json").collect(Collectors.toList());
                errorServerNames.removeAll(keysList);

                if(errorServerNames.size()>0){
                    // Exemptions: the comma list gets a trailing comma, and in each missing name
                    // .json becomes a comma; both sides are lower-cased and matched as a
                    // substring. A setting of "A,b" becomes "a,b,", and b.json becomes "b,", which
                    // is found, so b is dropped from the missing list.
                    String singleServerWithoutExportMD5 = UpSettingEnum.SINGLE_SERVER_WITHOUT_EXPORT_MD5.getPropVal("")+",";
                    for(Iterator<String> it = errorServerNames.iterator();it.hasNext();){
                        //去除不需要计算MD5的服务
                        String serverName = it.next();
                        if(singleServerWithoutExportMD5.toLowerCase().contains(serverName.toLowerCase().replace(".json",","))){
                            it.remove();
                        }
                    }
                }

                // If names are still missing, the sign file of the mode used is deleted and the
                // export fails, listing those names.
                if(errorServerNames.size()>0){
                    logger.info("导出MD5信息不完整！缺少MD5信息的服务："+errorServerNames +"，清空历史MD5信息");
                    if(new File(ScanInstallFilesUtil.signPath).exists()){
                        if ("0".equals(dontScanMergeServiceMD5)) {
                            UpFileUtil.deleteFileWithForce(ScanInstallFilesUtil.signPath,false);
                        }else if("2".equals(dontScanMergeServiceMD5)){
                            UpFileUtil.deleteFileWithForce(ScanRealTimeFileUtil.SIGN_PATH,false);
                        }
                    }
                    return helper.failed("导出MD5信息不完整！缺少MD5信息的服务："+errorServerNames);
                }
            }

            String downloadFileName = "";
            // The file name suffix follows the mode passed in params, so a caller that passes its
            // own mode, as exprotSysVersionSnapWithCF does, gets the matching suffix.
            dontScanMergeServiceMD5 = Util.null2String(params.get("dontScanMergeServiceMD5"),"0");
            // Customer id plus the stamp. For example, customer 1001 in mode "2" gives
            // versionJson_1001_S_realtimeMd5.txt, where S is the stamp.
            String finalFileFlag = TaskManager.envInfo.getCustomerId()+"_"+formatStamp();

            if ("0".equals(dontScanMergeServiceMD5)) {
                downloadFileName = "versionJson_" + finalFileFlag + "_installMd5.txt";
            }else if("2".equals(dontScanMergeServiceMD5)){
                downloadFileName = "versionJson_" + finalFileFlag + "_realtimeMd5.txt";
            }else {
                downloadFileName = "versionJson_" + finalFileFlag + ".txt";
            }

            // Written to the download directory under the web app root, where exprotSysVersionSnap
            // also places its zip.
            String fileFullPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName;
            return write2TxtFile(new JSONObject(finalJson), fileFullPath);
        } catch (Exception e) {
            e.printStackTrace();
            return helper.failed("导出版本信息文件异常：" + e);
        }
    }

    /**
     * Produces the secondev dependency file. Each handled outcome writes a file, either the
     * dependency JSON or a failure object with a message, and returns write2TxtFile's result, so
     * the caller can still zip it.
     */
    private JSONObject getSecondevDep(){
        String errorMsg = "";
        File secondevDepFile = null;
        try {
            String downloadFileName = "secondevDep_" + TaskManager.envInfo.getCustomerId()+"_"+formatStamp() + ".txt";
            secondevDepFile = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + downloadFileName);
            SecondevService secondevService = new SecondevService();

            // supplyAsync without an executor runs the call on the common ForkJoinPool; get below
            // bounds how long this thread waits.
            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> SecondevService.secondevDependency());
            // 设置超时时间为10秒
            JSONObject secDevJson = future.get(10, TimeUnit.SECONDS);

            // A null result is not an error from get, so it gets its own failure message in the
            // written file.
            if(secDevJson != null){
                return write2TxtFile(secDevJson, secondevDepFile.getAbsolutePath());
            }

            errorMsg ="运维平台兜底信息：调用secondevDependency接口获取依赖信息内容为空！";
            logger.error(errorMsg);
            return write2TxtFile(helper.failed(errorMsg), secondevDepFile.getAbsolutePath());
        } catch (TimeoutException e) {
            logger.error("获取secondev依赖信息超时（超过10秒），如需确认原因，联系“王小明”进行排查！", e);
            return write2TxtFile(helper.failed("运维平台兜底信息：获取secondev依赖信息超时，请稍后重试（如需确认原因，联系“王小明”进行排查）！"), secondevDepFile.getAbsolutePath());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when get throws InterruptedException,
            // before writing the failure file.
            Thread.currentThread().interrupt();
            logger.error("获取secondev依赖信息被中断", e);
            return write2TxtFile(helper.failed("运维平台兜底信息：获取secondev依赖信息被中断，请稍后重试（如需确认原因，联系“王小明”进行排查）！异常信息：" + e.getMessage()), secondevDepFile.getAbsolutePath());
        } catch (ExecutionException e) {
            // ExecutionException wraps the exception thrown by secondevDependency; the message of
            // its cause is what gets reported.
            logger.error("获取secondev依赖信息执行异常", e);
            return write2TxtFile(helper.failed("运维平台兜底信息：获取secondev依赖信息异常，请稍后重试（如需确认原因，联系“王小明”进行排查）！异常信息：" + e.getCause().getMessage()), secondevDepFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return write2TxtFile(helper.failed("运维平台兜底信息：获取secondev依赖信息异常，请稍后重试（如需确认原因，联系“王小明”进行排查）！异常信息：" + e), secondevDepFile.getAbsolutePath());
        }
    }

    /**
     * Replaces the file at fileFullPath with pretty-printed UTF-8 JSON. It returns success with
     * filename and fullpath, which callers use for zipping, copying and renaming. A file that
     * exists but cannot be deleted stops the write.
     */
    private JSONObject write2TxtFile(JSONObject jsonObject, String fileFullPath) {
        try{
            File file = new File(fileFullPath);
            //删除已有的版本文件
            if(file.exists() && !file.delete()){
                return helper.failed("导出版本时，无法删除已存在的文件："+fileFullPath);
            }

            //创建新文件
            if(!file.exists()){
                // Creation goes through UpFileUtil; any exception gives a failure naming the path.
                try {
                    UpFileUtil.createNewFile(file);
                }catch (Exception e){
                    e.printStackTrace();
                    return helper.failed("导出版本时，创建文件"+fileFullPath+"出现异常！");
                }

            }

            //写入数据
            if(jsonObject.size() > 0){
                // An empty JSON object leaves an empty file and still reports success.
                try{
                    // The true flag makes fastjson pretty-print the output.
                    String resultString = JSON.toJSONString(jsonObject, true);
                    FileUtils.write(file, resultString, "UTF-8");

                }catch(IOException e){
                    logger.error("", e);
                    return helper.failed("获取版本信息成功，生成文件出现异常:" + e.getMessage());
                }
            }
            JSONObject resJson = helper.successed("写入文件"+fileFullPath+"成功！");
            resJson.put("filename", file.getName());
            resJson.put("fullpath", file.getAbsolutePath());
            return resJson;
        }catch (Exception e) {
            e.printStackTrace();
            return helper.failed("写入文件"+fileFullPath+"失败！");
        }

    }


    /**
     * Collects version entries for all deployed services, or only those in serverIds, except that
     * e10-front is exported whatever the filter. The entries are merge services with their
     * members, single services not contained in a merge, and one e10-front entry. Each top-level
     * entry gets machineId, OS name and arch when known, the middleware type and the Java version.
     * A failure for a server aborts the run with a status-0 result.
     */
    public JSONObject getServiceInfos(List<String> serverIds) throws Exception {
        if (Util.isEmpty(serverIds)) {
            serverIds = new ArrayList<>();
        }
        // Names that occur twice keep the first record, so duplicates do not make toMap throw.
        Map<String, UpMicroServer> upMicroServerMap = umsm.getMicroServerList().stream().collect(Collectors.toMap(UpMicroServer::getServerName, Function.identity(), (o1, o2) -> o1));
        Map<String, UpMicroServerDetail> upMicroServerDetailMap = umsm.getMicroServerDetailList().stream().collect(Collectors.toMap(UpMicroServerDetail::getServerName, Function.identity(), (o1, o2) -> o1));
        List<UpServerInfo> list = usim.getAllServerInfos();
        // Both maps key by service name, so several instances of one service collapse to the last
        // one iterated, and that instance's machine is the one reported.
        Map<String, UpServerInfo> singleMap = new HashMap<>();
        Map<String, UpServerInfo> mergeMap = new HashMap<>();

        JSONArray array = new JSONArray();
        // OS info cached by the previous run, used only as a fallback for machines whose agent
        // gives no usable answer.
        Map<String, UpOsInfo> localUpOsInfoMap = getLocalUpOsInfoMap();
        Map<String, UpOsInfo> curUpOsInfoMap = new HashMap<>();
        //获取本机os信息
        try {
            MachineInfo curMachineInfo = MachineInfoManager.getInstance().getLocalMachine();
            String machineId = curMachineInfo.getId();
            // The local machine's entry is seeded first; it is also the last fallback for remote
            // machines below. A failure here is only printed.
            if(Util.isNotBlank(machineId)){
                UpOsInfo upOsInfo = new UpOsInfo(curMachineInfo.getId(), TaskManager.envInfo.getOsName(), TaskManager.envInfo.getOsArch(), curMachineInfo.getIp());
                curUpOsInfoMap.put(upOsInfo.getMachineId(), upOsInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The first e10-front instance reached is exported; the flag makes the loop skip every
        // later instance.
        boolean e10FrontExported = false;
        String middlewareType = Util.null2String(PlatformConfigHelper.ServicesMidType());
        List<JdkServiceVersionVO> jdkServiceVersionVOS = JdkVersionQueryService.getInstance().listAllJdkServiceVersions();
        // One Java version per machine id, looked up for each top-level entry at the end.
        Map<String, String> machineJavaVersionMap = buildMachineJavaVersionMap(jdkServiceVersionVOS);

        for (UpServerInfo usi : list) {
            // 获取服务器的os信息
            String machineId = usi.getMachineInfo().getId();
            try {
                // OS info is resolved once per machine id; later instances on the same machine
                // reuse it.
                if(!curUpOsInfoMap.containsKey(machineId)){
                    // The master monitor host reports its own OS from envInfo, without a network
                    // call.
                    if(MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())){
                        //本地执行
                        curUpOsInfoMap.put(machineId, new UpOsInfo(machineId, TaskManager.envInfo.getOsName(), TaskManager.envInfo.getOsArch(), usi.getMachineInfo().getIp()));
                    } else {
                        //调用代理
                        Map<String, Object> requestParam = new HashMap<>();
                        // Asks the machine's agent for getUpOsInfo; only a status 1 reply that has
                        // both osName and osArch is accepted.
                        String resp = HttpClient.doPostSecurity("getUpOsInfo", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 24 * 60 * 60000);
                        if(Util.isNotBlank(resp)){
                            JSONObject json = JSON.parseObject(resp);
                            if (json.getIntValue("status") == 1){
                                if(json.containsKey("osName") && json.containsKey("osArch")){
                                    curUpOsInfoMap.put(machineId, new UpOsInfo(machineId, json.getString("osName"), json.getString("osArch"), usi.getMachineInfo().getIp()));
                                }
                            }
                        }
                        //容错
                        if(!curUpOsInfoMap.containsKey(machineId)){
                            // Fallback order: the cached entry for this machine, else the local
                            // machine's info. With neither, the machine gets no OS fields.
                            if(localUpOsInfoMap.containsKey(usi.getMachineInfo().getId())){
                                curUpOsInfoMap.put(usi.getMachineInfo().getId(), localUpOsInfoMap.get(usi.getMachineInfo().getId()));
                            } else if (curUpOsInfoMap.containsKey(MachineInfoManager.getInstance().getLocalMachine().getId())){
                                curUpOsInfoMap.put(machineId, curUpOsInfoMap.get(MachineInfoManager.getInstance().getLocalMachine().getId()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // OS lookup failures are printed and do not stop the export.
                e.printStackTrace();
            }
            try {
                //单独处理web前端服务
                if (usi.getServerName().equalsIgnoreCase("e10-front")) {
                    if (e10FrontExported)
                        continue;
                    logger.info("开始根据服务" + usi.getMainInfoMsg() + "导出前端服务版本信息...");
                    JSONObject mergeJson = new JSONObject();
                    mergeJson.put("serviceName", "e10-front");
                    mergeJson.put("serviceType", "merge");
                    // The front entry's own version stays empty; the versions are carried by each
                    // item in includeService.
                    mergeJson.put("serviceVersion", "");
                    mergeJson.put("machineId", machineId);
                    // On the master host the install path is scanned directly. Any failure there
                    // aborts the whole export, with the instance's main info prefixed to the
                    // message.
                    if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                        JSONObject webappJson = getWebappVersionInfo(usi.getInstallPath());
                        if (webappJson.getIntValue("status") == 0) {
                            webappJson.put("message",usi.getMainInfoMsg()+webappJson.getString("message"));
                            return webappJson;
                        }
                        if (webappJson.getString("versionInfo") != null) {
                            mergeJson.put("includeService", webappJson.get("versionInfo"));
                        }
                    } else {
                        Map<String, Object> requestParam = new HashMap<>();
                        requestParam.put("versionType", Util.null2String("webapp"));
                        requestParam.put("upServerInfo", usi.toJSONObject());
                        requestParam.put("serverId", usi.getServerId());
                        String resp = HttpClient.doPostSecurity("getVersionInfo", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 24 * 60 * 60000);

                        // Remote hosts are asked through the agent's getVersionInfo with
                        // versionType webapp; an empty reply, or a reply without versionInfo,
                        // aborts the export.
                        if (Util.isBlank(resp)) {
                            return helper.failed("调用代理" + usi.getMainInfoMsg() + "失败,请检查代理后重试!");
                        }
                        JSONObject json = JSON.parseObject(resp);
                        if (Util.isBlank(json.getString("versionInfo"))) {
                            return helper.failed("调用" + usi.getMainInfoMsg() + "服务失败,无法解析的结果：" + resp);
                        }

                        mergeJson.put("includeService", JSONArray.parseArray(json.getString("versionInfo")));
                    }

                    // Items whose version file was missing have a blank serviceVersion. They are
                    // filled from VersionOverview's list for this server id, keyed by service
                    // name, with the verEmDb value: an item app with a blank version takes the
                    // verEmDb of the list entry named app.
                    Map<String, String> frontVersionMap = new HashMap<>();
                    try {
                        VersionOverview vov = VersionOverview.getInstance();
                        List<UpServerVer> usvList = vov.getSingleServerVerMap().get(usi.getServerId());
                        if(!Util.isEmpty(usvList)){
                            for (UpServerVer usv : usvList){
                                frontVersionMap.put(usv.getServerName(), usv.getVerEmDb());
                            }
                        }

                        // When includeService was never set, this call throws, and the catch below
                        // only skips the filling; the entry is still added.
                        mergeJson.getJSONArray("includeService").forEach(item -> {
                            JSONObject json = (JSONObject) item;
                            String serviceName = json.getString("serviceName");
                            String serviceVersion = json.getString("serviceVersion");

                            if(Util.isBlank(serviceVersion)){
                                if(frontVersionMap.containsKey(serviceName)){
                                    json.put("serviceVersion", frontVersionMap.get(serviceName));
                                    logger.info("导出前端服务" + serviceName + "版本信息发现缺失版本号文件，尝试补充版本号为：" + frontVersionMap.get(serviceName));
                                }else {
                                    logger.info("导出前端服务" + serviceName + "版本信息发现缺失版本号文件，尝试补充版本号失败！");
                                }
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                        logger.info("加载VersionOverview异常，暂时不做补充动作！异常信息：" + e);
                    }

                    array.add(mergeJson);
                    e10FrontExported = true;

                } else {
                    // Other services count only if there is no filter or they are listed, and only
                    // when their type is E10_MICRO (case-insensitive); any other type is left out
                    // silently.
                    if (Util.isEmpty(serverIds) || serverIds.contains(usi.getServerId())) {
                        if (usi.getServerType().equalsIgnoreCase("E10_MICRO")) {
                            // EB and secondev children are recorded as singles under their
                            // parent's name; a child without a parent name aborts the export.
                            if (usi.getServerParentType() == ServerParentEnum.EB.getType() || usi.getServerParentType() == ServerParentEnum.SECONDEV.getType()) {
                                if (!Util.isBlank(usi.getServerNameParent())) {
                                    singleMap.put(usi.getServerNameParent(), usi);
                                } else {
                                    return helper.failed("基础数据错误，服务" + usi.getServerName() + "没有父服务，无法导出版本信息！");
                                }
                            } else {
                                // Other services are split by the catalogue's isMerge flag: 1 goes
                                // to mergeMap, anything else to singleMap.
                                UpMicroServer ums = upMicroServerMap.get(usi.getServerName());
                                if (ums.getIsMerge() == 1) {
                                    mergeMap.put(usi.getServerName(), usi);
                                } else {
                                    singleMap.put(usi.getServerName(), usi);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("导出服务" + usi.getServerName() + "版本信息出现异常：", e);
                return helper.failed("获取微服务" + usi.getServerName() + "版本信息出现异常！");
            }
        }

        //处理组合服务
        for (String serverName : mergeMap.keySet()) {
            try {
                // Each merge service's members are removed from singleMap, so a member appears
                // only inside its merge entry and not again as a top-level single; this is why
                // merges are processed before singles.
                UpServerInfo usi = mergeMap.get(serverName);
                UpMicroServer mergeMicroServer = upMicroServerMap.get(serverName);
                JSONObject mergeJson = new JSONObject();
                mergeJson.put("serviceName", serverName);
                mergeJson.put("serviceType", "merge");
                // The version is the maximum recorded for the merge service in the ecology up list
                // repository.
                String serviceVersion = ecologyUpListRepository.getMergeMaxVersionByServerName(serverName);
                mergeJson.put("serviceVersion", serviceVersion);
                mergeJson.put("projectName",mergeMicroServer.getProductName());
                mergeJson.put("machineId", usi.getMachineInfo().getId());

                // 获取包含的微服务列表
                JSONObject incluedServicesJson = getIncluedService(mergeMicroServer);
                // A merge service without module rows, or with a member missing from the
                // catalogue, aborts the export.
                if (incluedServicesJson.getIntValue("status") == 0) {
                    return incluedServicesJson;
                }
                JSONArray includeService = (JSONArray) incluedServicesJson.get("data");
                for (int i = 0; i < includeService.size(); i++) {
                    String tempName = ((JSONObject) includeService.get(i)).getString("serviceName");
                    singleMap.remove(tempName);
                }

                mergeJson.put("includeService", includeService);
                array.add(mergeJson);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", "处理组合服务" + serverName + "版本信息出现异常:" + e);
                return helper.failed("处理组合服务" + serverName + "版本信息出现异常！");
            }
        }

        try {
            //处理非组合服务
            for (Iterator<String> iterator = singleMap.keySet().iterator(); iterator.hasNext(); ) {
                // Remaining singles get their version from the single-version repository. An
                // exception is rethrown so that the outer catch turns it into a failure.
                String serverName = iterator.next();
                try {
                    UpServerInfo usi = singleMap.get(serverName);
                    UpMicroServer singleMicroServer = upMicroServerMap.get(serverName);
                    JSONObject singleJson = new JSONObject();
                    singleJson.put("serviceName", serverName);
                    singleJson.put("serviceType", "single");
                    singleJson.put("projectName",singleMicroServer.getProductName());
                    String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(serverName);
                    singleJson.put("serviceVersion", serviceVersion);
                    singleJson.put("machineId", usi.getMachineInfo().getId());

                    array.add(singleJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("处理微服务" + serverName + "版本信息出现异常：" + e.getMessage());
                }
            }

            // 补充os、中间件及Java版本信息
            for (int i = 0; i < array.size(); i++) {
                // Only top-level entries are enriched; includeService members get no OS,
                // middleware or Java fields. javaVersion is empty when the machine has no entry,
                // and middlewareType is the same for every entry.
                try {
                    JSONObject json = array.getJSONObject(i);
                    String machineId = json.getString("machineId");
                    if(Util.isNotBlank(machineId)){
                        if(curUpOsInfoMap.containsKey(machineId)){
                            json.put("osName", curUpOsInfoMap.get(machineId).getOsName());
                            json.fluentPut("osArch", curUpOsInfoMap.get(machineId).getOsArch());
                        }
                    }
                    //获取信创中间件版本
                    json.put("middlewareType",middlewareType);
                    json.put("javaVersion", Util.null2String(machineJavaVersionMap.get(machineId)));
                }catch (Exception e){
                    e.printStackTrace();
                    logger.error("", e);
                }

            }

            //保存机器os信息
            try{
                // The resolved OS map overwrites the cache file as pretty-printed JSON; a write
                // failure is ignored and the export continues.
                String curUpOsInfoMapJsonStr = JSON.toJSONString(curUpOsInfoMap, true);
                FileUtils.write(new File(UpFileUtil.formatLinuxPath(upOsInfoPath)), curUpOsInfoMapJsonStr, "UTF-8");
            }catch (Exception e){
                e.printStackTrace();
            }

            JSONObject resJson = helper.successed("获取微服务版本信息成功！");
            resJson.put("data", array);
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("处理微服务版本信息出现异常！"+e.getMessage());
        }
    }

    /**
     * 构建机器到 Java 版本的映射，便于服务导出时快速查找目标机器的 Java 版本。
     */
    private Map<String, String> buildMachineJavaVersionMap(List<JdkServiceVersionVO> jdkServiceVersionVOS) {
        // For repeated machine ids the first non-blank version in list order is kept: m1 with
        // "1.8" then m1 with "17" leaves "1.8". Null entries and entries with a blank machine id
        // or version are skipped.
        Map<String, String> machineJavaVersionMap = new HashMap<>();
        if (Util.isEmpty(jdkServiceVersionVOS)) {
            return machineJavaVersionMap;
        }
        for (JdkServiceVersionVO vo : jdkServiceVersionVOS) {
            if (vo == null || Util.isBlank(vo.getMachineId())) {
                continue;
            }
            String version = Util.null2String(vo.getJavaVersion());
            if (Util.isBlank(version)) {
                continue;
            }
            machineJavaVersionMap.putIfAbsent(vo.getMachineId(), version);
        }
        return machineJavaVersionMap;
    }

    /**
     * Lists the members of a merge service as single entries with name, version and product name.
     * It returns status 0 when the merge has no module rows or a member is missing from the
     * catalogue, and getServiceInfos passes that on.
     */
    public JSONObject getIncluedService(UpMicroServer mergeService) {

        JSONArray array = new JSONArray();

        try {
            List<MergeModule> mergeModuleList = mmm.queryByServiceName(mergeService.getServerName());
            if (Util.isEmpty(mergeModuleList)) {
                return helper.failed("获取组合服务" + mergeService.getServerName() + "对应的微服务列表失败！");
            }
            for (MergeModule mm : mergeModuleList) {
                JSONObject singleJson = new JSONObject();
                String singleServiceName = mm.getServiceInclude();

                UpMicroServer serviceInclude = null;
                try {
                    // Takes the first catalogue record with that name; an empty result makes
                    // get(0) throw, which is reported as a base data error for that member.
                    serviceInclude = umsm.getMicroServerByServerName(singleServiceName).get(0);
                } catch (Exception e) {
                    logger.error("", e);
                    e.printStackTrace();
                    throw new Exception("获取组合服务[" + mergeService.getServerName() + "]下的子服务[" + singleServiceName + "]基础数据异常！");
                }

                String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(singleServiceName);

                // The name comes from the catalogue record, while the version was looked up with
                // the module's own member name.
                singleJson.put("serviceName", serviceInclude.getServerName());
                singleJson.put("serviceVersion", serviceVersion);
                singleJson.put("projectName",serviceInclude.getProductName());
                singleJson.put("serviceType", "single");
                array.add(singleJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("获取" + mergeService.getServerName() + "包含的服务失败！");
        }

        JSONObject resJson = helper.successed("获取" + mergeService.getServerName() + "包含的服务成功！");
        resJson.put("data", array);
        return resJson;
    }

    /**
     * 判断当前用户是否可以访问指定文件的父目录
     *
     * @param path 文件路径
     * @return true表示可以访问父目录，false表示不能访问
     */
    private boolean canAccessParentDirectory(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();

            if (parent == null || !parent.exists()) {
                return false;
            }

            // 尝试列出父目录的内容
            parent.listFiles();

            return true;

        } catch (SecurityException e) {
            logger.error("权限检查失败，无法访问父目录: " + path, e);
            return false;
        } catch (Exception e) {
            logger.error("检查父目录访问权限时发生异常: " + path, e);
            return false;
        }
    }

    /**
     * 获取前端服务信息
     *
     * @param installPath 前端服务安装路径
     * @return JSON格式的前端服务版本信息
     */
    public JSONObject getWebappVersionInfo(String installPath) {
        // Reads front-end app versions from a build directory: one entry per qualifying
        // subdirectory, sorted by serviceName. The checks run in order: the path exists (with a
        // permission hint when the parent exists but is unreadable), is a directory, contains
        // "build", and is readable.
        JSONArray array = new JSONArray();
        try {
            File f = new File(installPath);

            if (!f.exists()) {
                File parentDir = f.getParentFile();
                if (parentDir != null && parentDir.exists() && !parentDir.canRead()) {
                    return helper.failed("获取前端服务目录：" + installPath + "失败！目录路径存在但当前用户权限不足，无法访问该目录。");
                } else {
                    return helper.failed("获取前端服务目录：" + installPath + "失败！目录不存在。");
                }
            }
            if (!f.isDirectory()) {
                return helper.failed("获取前端服务目录：" + installPath + "失败！路径存在但不是目录。");
            }
            // This is a plain substring test on the path string, so /opt/front/nginx/build passes,
            // as does any path with build anywhere in it.
            if (!installPath.contains("build")) {
                return helper.failed("获取前端服务目录：" + installPath + "失败！路径不包含'build'关键字。");
            }
            if (!f.canRead()) {
                return helper.failed("获取前端服务目录：" + installPath + "失败！目录存在但当前用户无读取权限，请联系管理员分配权限。");
            }

            File[] files = f.listFiles();
            for (File file : files) {
                try {
                    String filename = file.getName();
                    // Only directories whose name has no dot, is not META-INF and does not end in
                    // bak (any case) count: app counts, but app.bak and appbak do not.
                    if (file.isDirectory() && !filename.contains(".") && !filename.contains("META-INF") && !filename.toLowerCase().endsWith("bak")) {
                        JSONObject singleJson = new JSONObject();
                        singleJson.put("serviceName", file.getName());
                        singleJson.put("projectName", file.getName());
                        singleJson.put("serviceType", "single");


                        singleJson.put("serviceVersion", "");

                        // The files map from asset-manifest.json is merged into the entry at top
                        // level, so its keys overwrite serviceName, projectName, serviceType or
                        // serviceVersion if the names match.
                        File assetManifestFile = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "asset-manifest.json"));
                        if (assetManifestFile.exists()) {
                            String jsonStr = "";
                            try {
                                jsonStr = UpFileUtil.readJsonFile(assetManifestFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("", e);
                            }
                            if (!Util.isBlank(jsonStr)) {
                                JSONObject jsonObj = JSONObject.parseObject(jsonStr);
                                JSONObject detail = jsonObj.getJSONObject("files");
                                if (detail != null) {
                                    singleJson.putAll(detail.getInnerMap());
                                }
                            }
                        }

                        // The version is the maximum, by VersionUtil.getMaxVersion, over
                        // version_*.properties names that yield a version string, and it overrides
                        // any serviceVersion from the manifest. Without such files the value stays
                        // empty or whatever the manifest set.
                        File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
                        if (versionDir.exists() && versionDir.isDirectory()) {
                            File[] versionList = versionDir.listFiles();
                            List<String> list = new ArrayList<>();
                            for (File version : versionList) {
                                if (version.getName().startsWith("version_") && version.getName().endsWith(".properties")) {
                                    String v = VersionUtil.pickUpVersionStr(version.getName());
                                    if (!Util.isBlank(v)) {
                                        list.add(v);
                                    }
                                }
                            }
                            if (list.size() > 0) {
                                String maxVersion = VersionUtil.getMaxVersion(list);
                                singleJson.put("serviceVersion", maxVersion);
                            }
                        }

                        array.add(singleJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("获取前端版本信息出现异常" + e.getMessage());
        }

        JSONObject resObj = helper.successed("获取前端版本信息成功！");
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject jsonObject1 = (JSONObject) o1;
                JSONObject jsonObject2 = (JSONObject) o2;
                String serverName1 = jsonObject1.getString("serviceName");
                String serverName2 = jsonObject2.getString("serviceName");
                return serverName1.compareTo(serverName2);
            }
        });
        resObj.put("versionInfo", array);
        return resObj;
    }


    /**
     * Reads the OS cache written by getServiceInfos. A missing file or any read error gives an
     * empty map, never null. The file is written with fastjson and read with Jackson, which here
     * ignores unknown properties.
     */
    public Map<String, UpOsInfo> getLocalUpOsInfoMap(){
        Map<String, UpOsInfo> upOsInfoMap = new HashMap<>();
        try {
            File upOsInfoFile = new File(upOsInfoPath);
            if(upOsInfoFile.exists() ){
                String upOsInfoJsonStr = FileUtils.readFileToString(upOsInfoFile, "UTF-8");

                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                upOsInfoMap = objectMapper.readValue(upOsInfoJsonStr, new TypeReference<Map<String, UpOsInfo>>(){});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return upOsInfoMap;
    }

    /**
     * Directories and missing paths are skipped silently.
     */
    private static void addIfExists(List<File> filesToAdd, String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            filesToAdd.add(file);
        }
    }


    /**
     * 比对系统版本快照
     */
    public JSONObject compareSysVersionSnap(JSONObject ver1, JSONObject ver2) {
        JSONObject resJson = new JSONObject();
        String path = GCONSTUClient.unzipVersionTempPath + "";
        return resJson;
    }


    public static void main(String[] args) {
        String aaa = new MD5Coder().getMD5ofStr("fdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjklafjklasdjf");
        String bbb = new MD5Coder().getMD5ofStr("fdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjfdsfahjfkljasklfjklasfjklasjfkljasklfjkaslfjklasjfklasjfkljaskldfjaklfjaskldfjklasfjklafjklasdjf");
        System.out.println(aaa);
        System.out.println(bbb);
    }

    public static void test2() {
        List<String> aa = new ArrayList<>();
        aa.add("11.21.9");
        aa.add("9.333333.1.4_888");
        aa.add("1.21.98");
        aa.add("9.3.1");
        aa.add("113.21.9");
        System.out.println(VersionUtil.getMaxVersion(new ArrayList<>()));
    }

    /**
     * Prints each dotted number run in the sample name; the pattern needs digits followed by at
     * least one dot-and-digits group, so jfksdjfk_1.0.4.properties prints 1.0.4.
     */
    public static void test4() {
        String str = "jfksdjfk_1.0.4.properties";
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)+");
        Matcher m = pattern.matcher(str);
        while (m.find()) {
            System.out.println(m.group());
        }
    }

    public static void test1() {
        String packageName = "jfkldjfkldjfklj.wes";
        System.out.println(packageName.substring(0, packageName.indexOf(".") - 1));

        System.out.println(VersionUtil.compareVersion("11.21.9", "9.333333.1.4_888"));


        System.out.println(VersionUtil.compareVersion("1.0.1", "1.0.2"));
        System.out.println(VersionUtil.compareVersion("1.3.1", "1.0.9"));
        System.out.println(VersionUtil.compareVersion("1.3.1", "1.2.9"));
        System.out.println(VersionUtil.compareVersion("9.3.1", "1.21.9"));
        System.out.println(VersionUtil.compareVersion("9.3.1", "11.21.9"));
    }

    /**
     * Prints a hand-built example with the outer layout of a snapshot: data.envInfo,
     * data.serviceInfos with single entries and a merge entry nesting includeService, and
     * operation; it has no verifyCode.
     */
    public static void format1() {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        JSONObject envInfoJson = new JSONObject();
        envInfoJson.put("envId", "sample-test");
        envInfoJson.put("customerId", "588141");
        envInfoJson.put("customerName", "ecologyX");
        envInfoJson.put("sysVersion", "kb10.0.3.42");

        data.put("envInfo", envInfoJson);

        JSONArray serviceInfos = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("serviceVersion", "1.0.1");
        json.put("serviceName", "eteams-workflow-service");
        json.put("projectName", "eteams-workflow");
        json.put("serviceType", "single");
        serviceInfos.add(json);

        JSONObject json1 = new JSONObject();
        json1.put("serviceVersion", "1.0.1");
        json1.put("serviceName", "eteams-crm-service");
        json1.put("projectName", "eteams-crm");
        json1.put("serviceType", "single");


        JSONObject json2 = new JSONObject();
        json2.put("serviceVersion", "1.0.1");
        json2.put("serviceName", "eteams-odoc-service");
        json2.put("projectName", "eteams-odoc");
        json2.put("serviceType", "signal");

        JSONObject allinone = new JSONObject();
        allinone.put("serviceVersion", "1.0.1");
        allinone.put("serviceName", "eteams-allinone-base");
        allinone.put("projectName", "");
        allinone.put("serviceType", "merge");

        JSONArray array = new JSONArray();
        array.add(json1);
        array.add(json2);
        allinone.put("includeService", array);

        serviceInfos.add(allinone);

        data.put("serviceInfos", serviceInfos);
        result.put("data", data);
        result.put("operation", "buildPackageByProjectName");
        System.out.println(result.toJSONString());
    }
}
