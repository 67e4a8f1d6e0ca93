package weaver.monitor.robot.upgrade.microup;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.util.NginxConfigTextEditor;
import weaver.monitor.robot.util.DiskUtil;
import weaver.monitor.robot.util.FileManage;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.NettyHandler;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.UpLinuxFileUtil;
import weaver.monitor.robot.util.Util;

public class UpgradeExecutor {
    UpgradeLogger logger = new UpgradeLogger();
    /**
     * Process records live in the static UpProcessManager.upProcessMap keyed by server id; this
     * instance is used here to create and remove them.
     */
    UpProcessManager upProcessManager = UpProcessManager.getInstance();
    UpHelper helper = new UpHelper();
    GCONSTUClient gconstuclient = GCONSTUClient.getInstance();
    ServerInfoManager sim = new ServerInfoManager();
    /**
     * Used by checkAndBuildUpProcess only to find the machine IP for its reply messages; a lookup
     * failure just leaves the IP empty.
     */
    public UpServerInfoManager usim = new UpServerInfoManager();

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * The build-root files that bakBuildVersionFiles copies into a build backup; other top-level
     * files of a build directory are not saved by that step.
     */
    private static final List<String> BUILD_VERSION_FILES = Arrays.asList(
            "htmlversion.json",
            "libversion.json",
            "localversion.json",
            "zipversion.json"
    );


    /**
     * 检查robot情况
     *
     * @return
     */
    public JSONObject checkRobotStatus() {
        // Reaching this method is itself the connectivity check; the reply also carries
        // GCONSTUClient.uploadPackagePath.
        JSONObject resObj = UpHelper.successed("连接正常");
        resObj.put("uploadPackagePath", GCONSTUClient.uploadPackagePath);
        return resObj;
    }


    /**
     * 检查升级包
     *
     * @param params
     * @return
     */
    public JSONObject checkPgExsit(Map<String, Object> params) {
        JSONObject resObj = UpHelper.successed("检查完成");
        // pgExsit stays "0", meaning the package must be sent, unless the size checks below find a
        // usable .wes; an exception also leaves "0" while the reply still reports success.
        resObj.put("pgExsit", "0");
        //是否存在
        try {
            // A missing pgLength becomes 0, while a non-numeric one throws into the catch and
            // leaves pgExsit at "0".
            long pgLength = Long.parseLong(Util.null2String(params.get("pgLength"), "0"));
            String pgName = Util.null2String(params.get("pgName"));
            String pgName_t = pgName.replace(".wes", "");
            File f_wes = new File(GCONSTUClient.uploadPackagePath + pgName);
            File f_zip = new File(GCONSTUClient.uploadPackagePath + pgName.replace(".wes", ".zip"));
            File upPackage = new File(GCONSTUClient.uploadPackagePath);
            //删除上传目录中与本次升级包名称不一致的文件
            if (upPackage.exists() && upPackage.listFiles().length > 0) {
                List<File> files = new ArrayList<>(Arrays.asList(upPackage.listFiles()));
                Iterator<File> it = files.iterator();
                while (it.hasNext()) {
                    File f = it.next();
                    String f_name = f.getName().replace(".wes", "");
                    if (pgName_t.equals(f_name) && (f.getName().endsWith(".wes") || f.getName().endsWith(".zip"))) {
                        continue;
                    } else {
                        f.delete();
                        it.remove();
                    }
                }
            }
            //检查文件大小，删除不一致的文件
            if (f_wes.exists() && f_wes.length() == pgLength) {//wes存在且大小一致
                if (f_zip.exists() && (Math.abs(pgLength - f_zip.length()) > 1024)) {//包大小相差超过1K
                    f_zip.delete();
                } else {//不再需要再传包。
                    resObj.put("pgExsit", "1");
                }
            } else {//文件不存在、大小错误。
                // A missing .wes or any size mismatch discards both files, so the next upload
                // starts from an empty slot.
                if (f_wes.exists()) {
                    f_wes.delete();
                }
                if (f_zip.exists()) {
                    f_zip.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resObj;
    }

    /**
     * 查看当前是否有升级任务，且对当前升级任务的serverId进行校验
     *
     * @param taskId
     * @param serverId
     */
    public JSONObject checkAndBuildUpProcess(String taskId, String serverId, String action) {
        // At most one process record per server id; what is stored under it decides between
        // creating, accepting or refusing.
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverId);
        Map<String, String> params = new HashMap<>();
        params.put("serverId", serverId);
        params.put("taskId", taskId);
        String ip = "";
        try {
            // The IP only appears in messages; errors from the lookup are printed and ignored.
            List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
            if (!Util.isEmpty(usiList)) {
                ip = usiList.get(0).getMachineInfo().getIp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (upProcess == null) {//当前没有升级任务，如果是检查robot状态则创建升级进程，否则提示robot中的进程已丢失
                // Without a stored process, only the CHECK_ROBOT_STATUS action (compared ignoring
                // case) may create one; any other action is refused as a lost process.
                if (Status.CHECK_ROBOT_STATUS.getKey().equalsIgnoreCase(action)) {
                    UpProcessManager.upProcessMap.put(serverId, upProcessManager.createUpProcess(params));
                    return UpHelper.successed("创建升级进程成功！");
                } else {
                    return UpHelper.failed("robot(" + ip + ")中的升级进程已经丢失,请重新升级！");
                }
            } else {
                // A matching task id means the caller is continuing its own upgrade, so the record
                // is left unchanged.
                if (upProcess.getTaskId().equals(taskId)) {//当前升级任务和发过来的任务一致，正常情况。
                    return UpHelper.successed("serverId进程检查通过");
                } else {
                    // A non-null status is treated as another task still running and blocks this
                    // one; a null status lets the old task be removed and a fresh record stored
                    // under the same server id.
                    if (upProcess.getStatus() != null) {
                        //当前robot还有其他升级任务未完成
                        return UpHelper.failed("当前robot(" + ip + ")服务有升级任务还未完成,任务号为:" + Util.TrimComma(upProcess.getTaskId()) + ",serverId:" + Util.TrimComma(serverId));
                    }
                    //旧任务已结束，清理旧进程并创建新的升级进程
                    upProcessManager.removeTask(upProcess.getTaskId());
                    UpProcessManager.upProcessMap.put(serverId, upProcessManager.createUpProcess(params));
                    return UpHelper.successed("创建升级进程成功！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when one of the branches above threw.
        return UpHelper.failed("robot(" + ip + ")创建升级进程出现异常！");
    }

    /**
     * 清理升级任务
     *
     * @param params
     * @return
     */
    public JSONObject clearUpTask(Map<String, Object> params) {
        String taskId = Util.null2String(params.get("taskId"));
        // An empty or missing taskId is refused; otherwise removal is left to
        // UpProcessManager.removeTask.
        if ("".equals(taskId)) {
            return UpHelper.failed("清理升级任务失败，未获取到升级任务号！");
        } else {
            upProcessManager.removeTask(taskId);
            return UpHelper.successed("已清理任务" + taskId);
        }
    }


    /**
     * 移动文件到指定位置
     *
     * @param params 包含源文件和目标文件
     * @return
     */
    public JSONObject moveFile(Map<String, Object> params) {
        String fromFile = Util.null2String(params.get("fromFile"));
        String toFile = Util.null2String(params.get("toFile"));
        try {
            // The source is deleted only after FileManage.copy returns without throwing, so a
            // failed copy leaves the source in place; an exception from the delete is also
            // reported as a failed move.
            FileManage.copy(fromFile, toFile);
            //删除旧文件
            FileManage.DeleteFile(fromFile);
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:" + fromFile);
        }
        return UpHelper.successed("文件移动成功..." + fromFile);
    }

    /**
     * 从一个目录移动到另一个目录
     *
     * @param params
     * @return
     */
    public JSONObject moveDirectoryToDirectory(Map<String, Object> params) {
        String fromDirectory = Util.null2String(params.get("fromDirectory"));
        String toDirectory = Util.null2String(params.get("toDirectory"));
        try {
            UpFileUtil.moveDirectoryToDirectory(new File(fromDirectory), new File(toDirectory), true);
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:" + fromDirectory);
        }
        return UpHelper.successed("文件目录" + fromDirectory + "移动成功...");
    }

    /**
     * 移动多个文件到指定目录
     *
     * @param params 包含源文件路径和目标目录
     * @return
     */
    public JSONObject moveFileToDirectory(Map<String, Object> params) {
        String filePath = Util.null2String(params.get("filePath")); // 支持以逗号分隔的多个文件路径
        String toDirectory = Util.null2String(params.get("toDirectory"));

        // 检查目标目录是否存在，不存在则创建
        File targetDir = new File(toDirectory);
        // The target is created on demand and must end up a writable directory before any file
        // moves; otherwise the call fails and nothing is moved.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return UpHelper.failed("目标目录创建失败: " + toDirectory);
        }
        if (!targetDir.isDirectory() || !targetDir.canWrite()) {
            return UpHelper.failed("目标目录不可写或无效: " + toDirectory);
        }

        try {
            // 分割文件路径字符串，并遍历移动每个文件
            List<String> filePaths = Arrays.stream(filePath.split(","))
                    .map(String::trim)
                    .filter(path -> !path.isEmpty())
                    .collect(Collectors.toList());

            for (String path : filePaths) {
                File sourceFile = new File(path);
                // Missing, unreadable or non-file paths are logged and skipped without failing the
                // call; an exception from a move aborts it, leaving files moved before it in their
                // new place.
                if (sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()) {
                    UpFileUtil.moveFileToDirectory(sourceFile, targetDir, true);
                } else {
                    logger.info("无法移动，文件不存在或不可读: " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:" + filePath);
        }
        return UpHelper.successed("所有文件移动完成");
    }


    /**
     * 删除文件 升级脚本运行完后删除
     *
     * @param params
     * @return
     */
    public JSONObject deleteFile(Map<String, Object> params) {
        try {
            String deleteFilePath = Util.null2String(params.get("deleteFilePath"));
            // Failures are only printed and the reply is still success, so the result does not
            // show whether the delete worked.
            UpFileUtil.deleteFileWithForce(deleteFilePath, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UpHelper.successed("脚本删除成功...");
    }

    /**
     * 清除升级过程中的临时文件
     *
     * @param params
     * @return
     */
    public JSONObject cleanUpgradeTempFiles(Map<String, Object> params) {
        try {
            String uploadDirPath = Util.null2String(params.get("uploadDirPath"));
            String unzipTempPath = Util.null2String(params.get("unzipTempPath"));
            File unzipTempPathFile = new File(unzipTempPath);
            // Only the unzip temp directory is removed; when it does not exist the call still
            // reports success.
            if (unzipTempPathFile.exists()) {//存在 才需要删除这个目录下面的所有文件
                UpFileUtil.deleteFileWithForce(unzipTempPath, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UpHelper.successed("删除升级临时文件成功！");
    }


    /**
     * UNZIP_PACKAGE: 把传到本机的升级包(pgPath，解密后的zip)解压到服务的解压临时目录unzipTempPath，先清空该目录
     *
     * @param params
     * @return
     */
    public JSONObject unzipPackage(Map<String, Object> params) {
        String pgPath = Util.null2String(params.get("pgPath"));
        String unzipTempPath = Util.null2String(params.get("unzipTempPath"));
        // The package must be an existing regular file and the target path non-blank; otherwise
        // nothing is deleted or extracted.
        if (!new File(pgPath).isFile() || Util.isBlank(unzipTempPath)) {
            return UpHelper.failed("未找到需要解压的升级包：" + pgPath);
        }
        try {
            // The target is emptied first so files from an earlier package cannot mix with this
            // one; an exception after that delete leaves the directory missing or partly filled.
            UpFileUtil.deleteFileWithForce(unzipTempPath, true);
            cn.hutool.core.util.ZipUtil.unzip(new File(pgPath), new File(unzipTempPath));
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("解压升级包出现异常:" + e.getMessage());
        }
        return UpHelper.successed("解压升级包成功！");
    }

    /**
     * 清楚子节点上的备份文件；
     * 一般安装路径如下结构
     * 安装路径    installPath = E:/TestUpgrade/1-1/ecology/microservice
     * 备份文件1   bakPath = E:/TestUpgrade/bakRecord/AUTOBAK_COMMON
     * 备份文件2   bakPath = E:/TestUpgrade/bakRecord/AUTOBAK_COMMON/def134qwerb516gf
     * 子节点上安装路径也存在上面的路径格式
     *
     * @param params
     * @return
     */
    public JSONObject clearBakupFiles(Map<String, Object> params) {
        String installPath = (String) params.get("installPath");

        // 首先判断安装路径是否存在
        File file = new File(installPath);
        // An install path that does not exist counts as already deleted and returns success.
        if (!file.exists()) {
            // 子节点备份不存在 这样也算删除成功
            return UpHelper.successed("子节点删除备份文件成功！");
        }
        try {
            // 删除安装路径的文件
            UpFileUtil.deleteFileWithForce(installPath, true);
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("子节点删除备份文件失败!");
        }
        return UpHelper.successed("子节点删除备份文件成功!");
    }

    /**
     * webserver 打开远程 robot,刷新节点备份文件
     * 备份文件夹：\emonitor\bakRecord
     *
     * @return
     */
    public JSONObject refreshBakupRecord(Map<String, Object> params) {
        String bakPath = GCONSTUClient.bakRecordPath;
        Paths.get(GCONSTUClient.monitorRootPath);
        File file = new File(bakPath);
        // Lists bakRecordPath/<service>/<entry> one level deep, leaving out the shared
        // AUTOBAK_COMMON directory, which holds jars rather than named backups.
        File[] files = file.listFiles((pathname) -> {
            String name = pathname.getName();
            if ("AUTOBAK_COMMON".equals(name)) {
                return false;
            }
            return true;
        });
        List<String> infos = new ArrayList<>();
        // With no service directories the reply is success without a data field.
        if (ArrayUtils.isEmpty(files)) {
            return UpHelper.successed("获取备份文件名称成功！");
        }
        for (File subFile : files) {
            File[] tempFile = subFile.listFiles();
            if (ArrayUtils.isEmpty(tempFile)) {
                continue;
            }
            for (File f : tempFile) {
                String bakName = f.getName();
                // Entries whose names contain change-info or version are skipped, so a service
                // directory holding only those adds nothing.
                if (bakName.contains("change-info") || bakName.contains("version")) {
                    continue;
                }
                String absolutePath = f.getAbsolutePath();
                // Each entry becomes "name,absolutePath", and the whole list goes out as a JSON
                // string in data, e.g. ["proxy_x,/bak/proxy/proxy_x"].
                infos.add(bakName + "," + absolutePath);
            }
        }
        String jsonString = JSON.toJSONString(infos);
        JSONObject jsonObject = UpHelper.successed("获取备份文件名称成功！");
        jsonObject.put("data", jsonString);
        return jsonObject;
    }

    /**
     * 获取磁盘空间
     *
     * @param params {path:/E/}
     * @return
     */
    public JSONObject getFreeDiskSpace(Map<String, Object> params) {
        String path = Util.null2String(params.get("path"));
        File pathFile = new File(path);
        // A non-blank path is created if missing so DiskUtil has a real directory to measure; a
        // blank path is passed to DiskUtil unchanged.
        if (!Util.isBlank(path)) {//路径为空时也会获取emonitor监控目录的磁盘空间
            if (!pathFile.exists()) {// 判断目录不存在
                pathFile.mkdirs();// 创建目录
            }
        }
        Double freeDiskSpace = DiskUtil.getFreeDiskSpace(path);
        // The monitor root's free space and path are returned alongside the requested one.
        Double freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(GCONSTUClient.monitorRootPath);
        JSONObject res = UpHelper.successed("获取磁盘空间成功！");
        res.put("freeDiskSpace", freeDiskSpace);
        res.put("freeDiskSpace_emonitor", freeDiskSpace_emonitor);
        res.put("path_emonitor", GCONSTUClient.monitorRootPath);
        return res;
    }

    /**
     * 版本导出
     * installPath = E:/TestUpgrade/1-1/ecology/microservice
     *
     * @param params
     * @return
     */
    public JSONObject versionExport(Map<String, Object> params) {
        String installPath = (String) params.get("installPath");
        // Only webapps/ROOT under installPath is fingerprinted.
        File file = new File(installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator);
        logger.info("开始根据安装路径导出版本信息：" + file.getAbsolutePath());
        String md5Str;
        try {
            // The absolute form is passed so geneMd5Str can cut it off each file's absolute path
            // and get a relative path.
            md5Str = geneMd5Str(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("生成MD5失败" + e);
            return UpHelper.failed("子节点生成MD5失败！异常信息：" + e);
        }
        logger.info("生成MD5成功，length：" + md5Str.length());
        JSONObject jsonObject = UpHelper.successed("子节点生成MD5成功！");
        jsonObject.put("data", md5Str);
        return jsonObject;
    }

    /**
     * 获取指定目录下的相对路径列表，这个方法支持扫静态文件
     * 支持按文件类型获取文件列表 fileType = jar / html / JS
     *
     * @param params
     * @return
     */
    public JSONObject getFileList(Map<String, Object> params) {
        String fileType = (String) params.get("fileType");
        String fromDir = (String) params.get("fromDir");
        String justName = Util.null2String(params.get("justName"), "1");
        String jsonArrayStr = "";
        try {
            // 利用工具类的方法返回文件路径
            List<String> curJars = UpFileUtil.getAllFilePath(fromDir, fileType, true, justName.equals("1"));
            // 将list转换为json字符串
            jsonArrayStr = JSON.toJSONString(curJars);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("获取文件列表异常" + e.getMessage());
            return UpHelper.failed("获取文件列表异常！" + e);
        }
        JSONObject jsonObject = UpHelper.successed("获取文件列表成功！");
        jsonObject.put("data", jsonArrayStr);
        return jsonObject;
    }

    /**
     * Walks every file under dirPath recursively with hutool loopFiles, skips .sql files, and
     * returns a pretty-printed JSON array of {filePath, md5} whose paths are relative to dirPath
     * and use forward slashes. Example: dirPath "/srv/app/webapps/ROOT" and file
     * "/srv/app/webapps/ROOT/WEB-INF/a.jar" give filePath "/WEB-INF/a.jar". dirPath must be in the
     * same absolute form that File.getAbsolutePath yields, or the substring cut lands in the wrong
     * place.
     */
    public static String geneMd5Str(String dirPath) throws IOException {

        List<File> fileList = FileUtil.loopFiles(dirPath);

        JSONArray jsonArray = new JSONArray();

        Map<String, String> filePathToMd5Map = new LinkedHashMap<>();

        for (File file : fileList) {
            String filePath = file.getAbsolutePath();

            if (filePath.endsWith(".sql")) {
                continue;
            }

            String relativePath = filePath.substring(dirPath.length());

            relativePath = relativePath.replace("\\", "/");

            String md5Str = geneMd5(file);

            filePathToMd5Map.put(relativePath, md5Str);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filePath", relativePath);
            jsonObject.put("md5", md5Str);
            jsonArray.add(jsonObject);

        }

        String pretty = JSONArray.toJSONString(jsonArray, true);

        return pretty;
    }

    /**
     * Hashes the whole file stream with commons-codec MD5 and returns 32 lowercase hex characters.
     */
    public static String geneMd5(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        String md5Str = DigestUtils.md5Hex(inputStream);
        IOUtils.closeQuietly(inputStream);
        return md5Str;
    }

    /**
     * 一般安装路径如下结构
     * 安装路径    installPath = E:/TestUpgrade/1-1/ecology/microservice
     * 备份文件1   bakPath = E:/TestUpgrade/bakRecord/AUTOBAK_COMMON
     * 备份文件2   bakPath = E:/TestUpgrade/bakRecord/AUTOBAK_COMMON/xxx=version.jon
     * 备份文件3   bakPath = E:/TestUpgrade/bakRecord/AUTOBAK_COMMON/xxx=change-info
     *
     * @param params
     * @return
     */
    public JSONObject restoreBakupFile(Map<String, Object> params) throws IOException {
        String bakPath = (String) params.get("bakPath"); //指定的备份目录
        String installPath = UpFileUtil.formatLinuxPath((String) params.get("serverInstallPath"));
        String targetPage = (String) params.get("targetPage");
        String projectName = (String) params.get("projectName");
        String simpleUUID = (String) params.get("simpleUUID");
        // 1. 首先备份当前机器上的安装路径的文件
        boolean skipCurrentBackupBeforeRestore = isTrue(params.get("skipCurrentBackupBeforeRestore"));
        if (skipCurrentBackupBeforeRestore) {
            // Progress lines go to the page identified by targetPage through
            // NettyHandler.sendMsgToWSHandler.
            NettyHandler.sendMsgToWSHandler(targetPage, "已按参数跳过还原前备份当前服务文件");
        } else {
            NettyHandler.sendMsgToWSHandler(targetPage, "正在备份当前服务文件");
            try {
                bakFile(installPath, projectName, simpleUUID);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "restore：备份子节点服务文件失败");
                return UpHelper.failed("备份子节点服务文件失败，原因：" + e);
            }
        }


        // 2. 开始清理文件夹，目录一致的情况
        File bakFile = new File(bakPath);
        File serverInstallDir = new File(installPath);
        File changeInfoDir = new File(installPath + File.separator + "change-info");
        File versionDir = new File(installPath + File.separator + "version");
        File webappsDir = new File(installPath + File.separator + "webapps" + File.separator + "ROOT");

        // The existence check comes after the optional backup, so a wrong bakPath still leaves a
        // fresh backup behind.
        if (!bakFile.exists()) {
            return UpHelper.failed("需要还原的备份文件不存在：" + bakPath);
        }
        // Restore strategy depends on projectName: build replaces top-level subdirectories, ide
        // and serverless empty the whole install and copy everything back, the broadcast branch
        // refreshes only directories the install already has, and every other service goes through
        // the change-info, version, webapps and lib steps below.
        if ("build".equalsIgnoreCase(projectName)) {
            restoreBuildSubDirectories(bakFile, serverInstallDir, targetPage);
        } else {
            if ("ide".equalsIgnoreCase(projectName) || "serverless".equalsIgnoreCase(projectName)) {
                // 清空安装路径下的文件
                if (new File(installPath).exists()) {
                    // FileUtil.clean empties the directory but keeps it, so copyContent refills
                    // that same directory from the backup.
                    FileUtil.clean(installPath);
                }
                // 复制文件
                FileUtil.copyContent(bakFile, serverInstallDir, true);
            } else {
                if ("weaver-im".equalsIgnoreCase(projectName)) {
                    // 广播升级只覆盖已存在的目录
                    List<File> fileList = FileUtil.loopFiles(bakFile, 1, File::isDirectory);
                    for (File file : fileList) {
                        String name = file.getName();
                        // A directory is restored only if the install already has one of the same
                        // name; its contents are emptied and replaced.
                        if (FileUtil.exist(UpFileUtil.formatLinuxPath(installPath) + File.separator + name)) {
                            FileUtil.clean(UpFileUtil.formatLinuxPath(installPath) + File.separator + name);
                            FileUtil.copyContent(file, new File(UpFileUtil.formatLinuxPath(installPath) + File.separator + name), true);
                        }
                    }
                } else {
                    // 2.1. 清理 changeInfo 和 version
                    NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + changeInfoDir.getAbsolutePath());
                    // change-info and version are emptied rather than removed, so the copy below
                    // refills them from the backup.
                    if (changeInfoDir.exists()) {
                        FileUtil.clean(changeInfoDir);
                    }
                    NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + versionDir.getAbsolutePath());
                    if (versionDir.exists()) {
                        FileUtil.clean(versionDir);
                    }

                    // 2.2 首先将 安装路径中webapps 下除了 sqlupgrade，data，commondb 目录的文件夹清空
                    File[] deleteFiles = webappsDir.listFiles(pathname -> {
                        if (pathname.getName().contains("sqlupgrade") || pathname.getName().contains("data") || pathname.getName().contains("commondb")) {
                            return false;
                        }
                        return true;
                    });
                    if (!ArrayUtil.isEmpty(deleteFiles)) {
                        for (File deleteFile : deleteFiles) {
                            NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + deleteFile.getAbsolutePath());
                            // WEB-INF gets a narrower cleanup that keeps classes/sqlupgrade,
                            // classes/data and classes/commondb while clearing the rest.
                            if ("WEB-INF".equals(deleteFile.getName()) && deleteFile.isDirectory()) {
                                cleanWebInfKeepingClassesData(deleteFile);
                            } else {
                                FileUtil.clean(deleteFile);
                            }
                        }
                    }
                    // 3. 开始复制bakFile 到 installPath
                    NettyHandler.sendMsgToWSHandler(targetPage, "正在还原文件" + bakFile.getName());
                    // bakFile leaves WEB-INF/lib jars out of the service backup, keeping only
                    // lib.txt there, so the jars are refilled from the shared directory below.
                    FileUtil.copyContent(bakFile, serverInstallDir, true);

                    // 网关节点不需要填充lib路径下的包
                    if (projectName.contains("gateway")) {
                        NettyHandler.sendMsgToWSHandler(targetPage, projectName + "不需要填充lib");
                        return UpHelper.successed("还原成功！");
                    }
                    // 4. 补充bakFile中miss的jar包
                    String regex = "^.*?jar";
                    Pattern compile = Pattern.compile(regex);
                    String libDir = webappsDir.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib";
                    // lib.txt must exist in the restored lib directory; if it does not, FileReader
                    // throws and a failure is reported after the backup files were already copied.
                    try (BufferedReader br = new BufferedReader(new FileReader(libDir + File.separator + "lib.txt"))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            Matcher matcher = compile.matcher(line);
                            if (matcher.find()) {
                                String jarStr = matcher.group();
                                // 拼接common下的此jar包的路径
                                String jarPath = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator + "lib" + File.separator + jarStr;
                                // 判断common路径下是否存在此jar
                                if (new File(jarPath).exists()) {
                                    // 直接将jar包复制到lib路径下
                                    NettyHandler.sendMsgToWSHandler(targetPage, "正在填充jar包" + jarPath);
                                    FileUtils.copyFileToDirectory(new File(jarPath), new File(libDir));
                                }
                            }
                        }
                        // lib.txt is removed only after every listed line was handled, so a failed
                        // refill leaves it in place.
                        File libTxt = new File(libDir + File.separator + "lib.txt");
                        UpFileUtil.deleteFileWithForce(libTxt.getAbsolutePath(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpHelper.failed("填充子节点jar包失败，具体原因：" + e);
                    }
                }
            }
        }

        return UpHelper.successed("还原成功！");
    }

    /**
     * Empties WEB-INF except the classes directory, and inside classes deletes every entry except
     * those named exactly sqlupgrade, data and commondb. Example: WEB-INF holding lib, web.xml and
     * classes/{com, data} ends with only classes/data.
     */
    private void cleanWebInfKeepingClassesData(File webInfDir) {
        File[] webInfFiles = webInfDir.listFiles();
        if (ArrayUtil.isEmpty(webInfFiles)) {
            return;
        }
        for (File webInfFile : webInfFiles) {
            if (!"classes".equals(webInfFile.getName()) || !webInfFile.isDirectory()) {
                FileUtil.del(webInfFile);
                continue;
            }
            File[] classFiles = webInfFile.listFiles(f -> !"sqlupgrade".equals(f.getName()) && !"data".equals(f.getName()) && !"commondb".equals(f.getName()));
            if (!ArrayUtil.isEmpty(classFiles)) {
                for (File classFile : classFiles) {
                    FileUtil.del(classFile);
                }
            }
        }
    }

    /**
     * Restores a build backup entry by entry: each backed-up subdirectory replaces the same-named
     * install entry, emptied if it is a directory or deleted if it is a file, and each backed-up
     * top-level file is copied over. Install entries absent from the backup are left alone. An
     * empty backup, or an install path that exists as a file, throws IOException before anything
     * changes.
     */
    private void restoreBuildSubDirectories(File bakFile, File serverInstallDir, String targetPage) throws IOException {
        File buildBakDir = getBuildRestoreSourceDir(bakFile);

        File[] bakFiles = buildBakDir.listFiles();
        if (ArrayUtil.isEmpty(bakFiles)) {
            throw new IOException("build备份目录为空：" + buildBakDir.getAbsolutePath());
        }
        if (serverInstallDir.exists() && !serverInstallDir.isDirectory()) {
            throw new IOException("build安装路径不是目录：" + serverInstallDir.getAbsolutePath());
        }
        FileUtil.mkdir(serverInstallDir);

        for (File bakSubFile : bakFiles) {
            File targetFile = new File(serverInstallDir, bakSubFile.getName());
            if (bakSubFile.isDirectory()) {
                if (targetFile.exists()) {
                    NettyHandler.sendMsgToWSHandler(targetPage, "正在清空build子目录" + targetFile.getAbsolutePath());
                    if (targetFile.isDirectory()) {
                        FileUtil.clean(targetFile);
                    } else {
                        FileUtil.del(targetFile);
                    }
                }
                FileUtil.mkdir(targetFile);
                NettyHandler.sendMsgToWSHandler(targetPage, "正在还原build子目录" + targetFile.getAbsolutePath());
                FileUtil.copyContent(bakSubFile, targetFile, true);
            } else {
                FileUtil.copy(bakSubFile, serverInstallDir, true);
            }
        }
    }

    /**
     * bakFile stores build backups as <backup>/build/..., so a chosen backup directory with a
     * build child is descended into; a directory already named build, or one without that child,
     * is used as is. Example: bakRecord/build/build_x_u contains build/, so that child becomes the
     * source.
     */
    private File getBuildRestoreSourceDir(File bakFile) {
        File buildBakDir = new File(bakFile, "build");
        if ("build".equalsIgnoreCase(bakFile.getName())
                || !buildBakDir.exists()
                || !buildBakDir.isDirectory()) {
            return bakFile;
        }
        return buildBakDir;
    }

    /**
     * Copies only those BUILD_VERSION_FILES that exist as regular files at the build root into
     * buildBakDir, creating it when needed; a missing build directory does nothing.
     */
    private void bakBuildVersionFiles(File buildDir, File buildBakDir) throws Exception {
        if (!buildDir.exists()) {
            return;
        }
        if (!buildBakDir.exists()) {
            buildBakDir.mkdirs();
        }
        for (String versionFileName : BUILD_VERSION_FILES) {
            File versionFile = new File(buildDir, versionFileName);
            if (versionFile.exists() && versionFile.isFile()) {
                UpFileUtil.copyFile(versionFile, new File(buildBakDir, versionFileName));
            }
        }
    }

    /**
     * Accepts "1" or "true" in any letter case after trimming; null, blank and any other text give
     * false.
     */
    private static boolean isTrue(Object value) {
        String text = Util.null2String(value).trim();
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    /**
     * BAK_FILES: before an upgrade overwrites them, backs up the files of the service the monitor
     * names (upServerInfo) under bakRecord/&lt;its name&gt;, the backup named by the task.
     */
    public JSONObject bakFiles(Map<String, Object> params) throws Exception {
        // upServerInfo arrives as JSON; a missing object or blank install path fails before any
        // copy, and the task id becomes the last part of the backup's name.
        UpServerInfo usi = JSON.parseObject(Util.null2String(params.get("upServerInfo")), UpServerInfo.class);
        if (usi == null || Util.isBlank(usi.getInstallPath())) {
            return UpHelper.failed("未找到需要备份的服务信息");
        }
        bakFile(usi.getInstallPath(), usi.getServerName(), Util.null2String(params.get("taskId")));
        return UpHelper.successed("备份成功!");
    }

    /**
     * @param installPath
     * @param projectName = proxy / desktop / serverless / ide
     */
    private void bakFile(String installPath, String projectName, String simpleUUID) throws Exception {
        // 备份jar 地址
        String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
        // Backups go to
        // bakRecordPath/<projectName>/<projectName>_<yyyy-MM-dd-HHmmss>_<simpleUUID>; for proxy
        // and id u1 that is bakRecordPath/proxy/proxy_<time>_u1. Jars instead go once into
        // bakRecordPath/AUTOBAK_COMMON/lib, shared by all services.
        String bakupRoot = GCONSTUClient.bakRecordPath + projectName + File.separator;
        String bakFormat = projectName + "_" + DateUtil.format(new Date(), "yyyy-MM-dd-HHmmss") + "_" + simpleUUID;
        // build: the version files first, then each top-level subdirectory copied into
        // <backup>/build/<name>, trying UpLinuxFileUtil and falling back to UpFileUtil when it
        // throws. Other top-level files are not backed up.
        if ("build".equalsIgnoreCase(projectName)) {
            File buildBakDir = new File(bakupRoot + bakFormat + File.separator + projectName);
            bakBuildVersionFiles(new File(UpFileUtil.formatLinuxPath(installPath)), buildBakDir);
            File[] unzipWebProjectDirs = new File(installPath).listFiles();
            // A missing or unreadable install directory ends the build backup after the
            // version-file step.
            if (unzipWebProjectDirs == null) {
                return;
            }
            for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                File unzipWebProjectDir = unzipWebProjectDirs[i];
                if (unzipWebProjectDir.isDirectory()) {
                    String webProjectName = unzipWebProjectDir.getName();
                    File sourceServerDir = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + webProjectName));
                    if (sourceServerDir.exists()) {
                        try {
                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(), bakupRoot + bakFormat + File.separator + projectName + File.separator + webProjectName, null);
                        } catch (Exception e) {
                            UpFileUtil.copyDirectoryToDirectory(sourceServerDir, new File(bakupRoot + bakFormat + File.separator + projectName + File.separator + webProjectName));
                        }
                    }
                }
            }
            return;
        }
        // 自定义广播升级备份逻辑
        if ("weaver-im".equalsIgnoreCase(projectName)) {

            // Broadcast branch: the whole install is copied except versionupgrade, log, db and
            // bin; the fallback filter tests substrings of the slash-normalized path, so it also
            // skips paths containing, for instance, /logs or /dbx.
            try {
                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(installPath, bakupRoot + bakFormat, "--exclude=/versionupgrade --exclude=/log --exclude=/db --exclude=/bin");
            } catch (Exception e) {
                FileUtils.copyDirectory(new File(UpFileUtil.formatLinuxPath(installPath)), new File(bakupRoot + bakFormat), new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                        if (formatPath.contains("/versionupgrade") || formatPath.contains("/log") || formatPath.contains("/db") || formatPath.contains("/bin")) {
                            return false;
                        }
                        return true;
                    }
                }, true);
            }
            return;
        }

        // 一般bct服务节点备份逻辑
        // 1. change-info
        File changeInfoFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "change-info"));
        // change-info is copied only while the backup directory does not exist yet, that is, when
        // this is the first write into a new backup name.
        if (changeInfoFile.exists()) {
            // 判断备份目标目录是否存在
            String targetPath = bakupRoot + bakFormat;
            File targetFile = new File(targetPath);
            if (!targetFile.exists()) {
                FileUtil.copy(changeInfoFile, new File(targetPath), true);
            }
        }
        // 2. version
        File versionFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "version"));
        if (versionFile.exists()) {
            String targetPath = bakupRoot + bakFormat;
            File targetFile = new File(targetPath + File.separator + "version");
            // version is skipped when the backup already has a version directory.
            if (!targetFile.exists()) {
                // 整个version文件夹复制
                FileUtil.copy(versionFile, new File(targetPath), true);
            }
        }
        // 3. lib 下的jar包备份到公共目录,快照信息写入lib.txt
        File libFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));

        // Each jar is copied into AUTOBAK_COMMON/lib only if no file of that name is there yet, so
        // same-named jars with different content keep the first copy. lib.txt records
        // name==length==lastModified per jar, e.g. a.jar==1234==5678, and restoreBakupFile reads
        // it to refill lib.
        if (libFile.exists()) {
            File libFileTxt = new File(bakupRoot + bakFormat + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");

            // loopFiles walks lib recursively, but shared copies are flattened to the bare file
            // name.
            List<File> libFiles = FileUtil.loopFiles(libFile);

            List<String> strList = new ArrayList<>();
            for (File file : libFiles) {

                // 判断公共备份 bakRecord 路径 ， 即common 路径 是否已经存在 下面的jar包
                String targetPath = upgradeBase + "lib" + File.separator + file.getName();
                File targetFile = new File(targetPath);
                if (!targetFile.exists()) {
                    FileUtil.copy(file, new File(targetPath), true);
                }
                // 文件基本信息记录到list中，写到lib.txt里面
                strList.add(file.getName() + "==" + file.length() + "==" + file.lastModified());
            }
            // 写入到txt文件中
            FileUtil.writeLines(strList, libFileTxt, StandardCharsets.UTF_8);
        }

        // 4. 后端源码 整个webapps / ROOT 文件夹
        File mainFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps" + File.separator + "ROOT"));
        // ROOT is copied without WEB-INF/lib, the classes sqlupgrade, data and commondb
        // directories and log, out and txt files, falling back to FileUtils.copyDirectory with a
        // path filter when UpLinuxFileUtil throws.
        if (mainFile.exists()) {
            String targetPath = bakupRoot + bakFormat + File.separator + "webapps" + File.separator + "ROOT";
            File targetFile = new File(targetPath);
            try {
                String excludeStr = "--exclude=/WEB-INF/lib* --exclude=/WEB-INF/classes/sqlupgrade --exclude=/WEB-INF/classes/data --exclude=/WEB-INF/classes/commondb --exclude=*.log --exclude=*.out --exclude=*.txt";
                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(mainFile.getAbsolutePath(), targetFile.getAbsolutePath(), excludeStr);
            } catch (Exception e) {
                FileUtils.copyDirectory(mainFile, targetFile, new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                        if (formatPath.contains("webapps/ROOT/WEB-INF/lib/") || formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/") || formatPath.contains("webapps/ROOT/WEB-INF/classes/data/") || formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/") || formatPath.contains(".log") || formatPath.contains(".out")) {
                            return false;
                        }
                        return true;
                    }
                }, true);
            }
        }
    }


    /**
     * 获取路径占用空间大小
     *
     * @param params{"path":"../../path"}
     */
    public JSONObject getOccupiedSpace(Map<String, Object> params) {
        String path = (String) params.get("path");
        // Both commands measure ".", so the normalized path is passed as the directory to run them
        // in.
        path = UpFileUtil.formatLinuxPath(path);
        String cmd;
        boolean isWindows = SystemUtil.getOsInfo().isWindows();
        if (isWindows) {
            // Both commands leave out the same directory names: log, logs, versionupgrade,
            // commondb, sqlupgrade, data and languagepack.
            cmd = "powershell -NoProfile -ExecutionPolicy Bypass -Command \"& {Get-ChildItem -Path . -Recurse -Exclude log,logs,versionupgrade,commondb,sqlupgrade,data,languagepack | Measure-Object -Property Length -Sum | Select-Object -ExpandProperty Sum}\"";
        } else {
            //  排除日志、升级、数据等目录的占用大小
            cmd = "du -s --exclude=log --exclude=logs --exclude=versionupgrade --exclude=commondb --exclude=sqlupgrade --exclude=data --exclude=languagepack .";
        }
        List<String> lines = CommandUtil.execSystemCommand(cmd, path, true);
        long size = 0L;
        // Both branches yield kilobytes: the PowerShell sum is bytes divided by 1024, so 2048000
        // becomes 2000, and du -s prints 1K blocks first, so "13185036\t." parses to 13185036. No
        // output leaves 0; non-numeric output throws out of the method.
        if (CollUtil.isNotEmpty(lines)) {
            if (isWindows) {
                // Windows下返回的是字节数，转换为KB
                size = Long.parseLong(lines.get(0).trim()) / 1024L;
            } else {
                //返回内容如：13185036
                String[] split = lines.get(0).split("\\s+");
                size = Long.parseLong(split[0]);
            }
        }
        JSONObject res = UpHelper.successed("获取占用磁盘空间成功");
        res.put("occupiedSpace", size);
        return res;
    }

    /**
     * 清理备份文件空间
     *
     * @param params {"bakupPath":"../../path/", "maxOccupiedSpaceKb":"10240000", "totalNeedBackupSpace":"10240000"}
     */
    public JSONObject cleanupBackupSpace(Map<String, Object> params) {
        String bakupPath = (String) params.get("bakupPath");
        // Both limits are kilobytes; a missing or non-numeric value throws before the try and is
        // not turned into a failure reply.
        long maxOccupiedSpaceKb = Long.parseLong((String) params.get("maxOccupiedSpaceKb"));
        long totalNeedBackupSpace = Long.parseLong((String) params.get("totalNeedBackupSpace"));

        File backupDir = new File(bakupPath);
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在，无需清理");
            return UpHelper.successed("Ecology Backup: 备份目录不存在，无需清理");
        }

        try {
            // 1. 识别所有备份组并按时间戳排序
            Map<String, Map<String, File>> backupGroups = identifyBackupGroups(backupDir);
            List<String> sortedTimestamps = new ArrayList<>(backupGroups.keySet());
            sortedTimestamps.sort(Comparator.naturalOrder()); // 按时间戳正序排列

            // 2. 按空间需求清理
            long maxOccupiedSpaceBytes = maxOccupiedSpaceKb * 1024;
            long usedSpace = FileUtil.size(backupDir);
            // Cleanup runs only if current size plus the space the next backup needs exceeds the
            // cap. Example: a cap of 10240000 KB is 10485760000 bytes; with 9000000000 bytes used
            // and 2000000 KB (2048000000 bytes) needed, 11048000000 exceeds it, so groups are
            // deleted.
            if (usedSpace + totalNeedBackupSpace * 1024 > maxOccupiedSpaceBytes) {
                cleanupBySpace(backupDir, backupGroups, sortedTimestamps, maxOccupiedSpaceBytes, totalNeedBackupSpace * 1024);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理备份空间失败");
            return UpHelper.failed("Ecology Backup: 清理备份空间失败");
        }

        // Remaining size is reported in whole MB by integer division.
        LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功，当前占用: " + (FileUtil.size(backupDir)) / (1024 * 1024) + "MB");
        return UpHelper.successed("Ecology Backup: 清理备份空间成功");
    }

    /**
     * Deletes whole timestamp groups, oldest first, re-measuring the directory after each group,
     * until used plus needed fits under the cap or no groups remain; totalNeedBackupSpace is
     * already in bytes here. Failed deletions are only logged, so a group can leave the map while
     * its files stay on disk.
     */
    private void cleanupBySpace(File backupDir, Map<String, Map<String, File>> backupGroups, List<String> sortedTimestamps, long maxOccupiedSpaceBytes, long totalNeedBackupSpace) {
        long usedSpace = FileUtil.size(backupDir);
        for (int i = 0; i < sortedTimestamps.size() && (usedSpace + totalNeedBackupSpace) > maxOccupiedSpaceBytes; i++) {
            String timestamp = sortedTimestamps.get(i);
            Map<String, File> groupFiles = backupGroups.get(timestamp);
            long beforeSize = usedSpace;
            
            for (File file : groupFiles.values()) {
                if (FileUtil.del(file)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 按空间需求清理，删除文件: " + file.getAbsolutePath());
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除文件失败: " + file.getAbsolutePath());
                }
            }

            usedSpace = FileUtil.size(backupDir);
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 删除批次 %s 后，释放空间: %d MB", timestamp, (beforeSize - usedSpace) / (1024 * 1024)));

            // Removing the group from the map does not disturb the loop, which walks the separate
            // sortedTimestamps list.
            backupGroups.remove(timestamp);
        }
    }


    private Map<String, Map<String, File>> identifyBackupGroups(File backupDir) {
        Map<String, Map<String, File>> backupGroups = new HashMap<>();
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        if (subDirs == null) {
            return backupGroups;
        }

        for (File subDir : subDirs) {
            String serviceName = subDir.getName();
            File[] backupFiles = subDir.listFiles(file ->
                    file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz"))
            );
            
            if (backupFiles == null) {
                continue;
            }

            for (File file : backupFiles) {
                String timestamp = extractTimestamp(file.getName());
                if (timestamp != null) {
                    backupGroups
                            .computeIfAbsent(timestamp, k -> new HashMap<>())
                            .put(serviceName, file);
                }
            }
        }
        return backupGroups;
    }

    /**
     * Takes the text between the last underscore and the extension, treating .tar.gz as one
     * extension. Example: "svc_001.tar.gz" and "svc_001.zip" both give "001"; a name with no
     * underscore, an underscore only at index 0, or no dot after the underscore gives null.
     */
    private String extractTimestamp(String fileName) {
        int underscoreIndex = fileName.lastIndexOf("_");
        if (underscoreIndex > 0) {
            int dotIndex = fileName.endsWith(".tar.gz") ? fileName.length() - ".tar.gz".length() : fileName.lastIndexOf(".");
            if (dotIndex > underscoreIndex) {
                return fileName.substring(underscoreIndex + 1, dotIndex);
            }
        }
        return null;
    }


    /**
     * 将临时文件相关的还原文件转移到最终位置
     * @param params
     * @return
     */
    public JSONObject moveFilesToFinalLocation(Map<String, Object> params) {
        String tempFolderPath = (String) params.get("tempFolderPath");
        String finalPath = (String) params.get("finalPath");

        try {
            // Both paths go to BackupArchiveMover.move; any exception, including one from a null
            // path, becomes a failure reply.
            moveFiles(tempFolderPath,finalPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 移动文件到最终位置失败");
            return UpHelper.failed("移动文件失败: " + e.getMessage());
        }

        return UpHelper.successed("文件成功移动到最终位置");
    }

    private void moveFiles(String tempFolderPath, String finalPath) throws IOException {
        BackupArchiveMover.move(Paths.get(tempFolderPath), Paths.get(finalPath));
    }

    /**
     * Deletes .zip and .tar.gz files anywhere under backupDir in last-modified order, oldest
     * first, re-measuring after each attempt and stopping once the directory is at or under
     * maxOccupiedSpaceBytes. The size is checked only after a deletion attempt, so at least one
     * file is removed whenever any exist.
     */
    private void deleteOldestBackups(File backupDir, long maxOccupiedSpaceBytes) {
        List<File> allBackupFiles = new ArrayList<>();
        collectBackupFiles(backupDir, allBackupFiles);

        // 按最后修改时间排序
        allBackupFiles.sort(Comparator.comparing(File::lastModified));

        // 删除最旧的备份文件，直到空间需求满足
        for (File file : allBackupFiles) {
            if (FileUtil.del(file)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 删除最旧的备份文件 " + file.getAbsolutePath());
            }
            long currentUsedSpace = FileUtil.size(backupDir);
            if (currentUsedSpace <= maxOccupiedSpaceBytes) {
                break; // 如果空间需求满足，则停止删除
            }
        }
    }

    /**
     * Recursively collects .zip and .tar.gz files; other files are ignored and an unreadable
     * directory contributes nothing.
     */
    private void collectBackupFiles(File dir, List<File> backupFiles) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectBackupFiles(file, backupFiles); // 递归收集子目录中的文件
                } else if (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz")) {
                    backupFiles.add(file);
                }
            }
        }
    }

    /**
     * Keeps the maxRetentionCount newest archives in subDir by last-modified time and deletes the
     * rest. Example: five archives and a count of 3 sort newest first, and indexes 3 and 4, the
     * two oldest, are deleted. At or below the count nothing happens.
     */
    private void cleanupSubDirectory(File subDir, int maxRetentionCount) {

        File[] backupFiles = subDir.listFiles(file ->
                file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz"))
        );

        if (backupFiles != null && backupFiles.length > maxRetentionCount) {
            Arrays.sort(backupFiles, Comparator.comparing(File::lastModified).reversed());

            // 删除多余的备份文件
            for (int i = maxRetentionCount; i < backupFiles.length; i++) {
                File fileToDelete = backupFiles[i];
                if (FileUtil.del(fileToDelete)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除旧备份文件 " + fileToDelete.getAbsolutePath());
                }
            }
            return;
        }

    }

    /**
     * 获取备份记录目录下的目录名称列表
     * @param projectName
     * @return
     */
    public JSONObject getBakRecordFiles(String projectName) {
        try {
            // Returns the directory names under bakRecordPath/<projectName> as a JSON string in
            // data; a missing or empty directory is a success reply without data.
            String bakRecordRootPath = GCONSTUClient.bakRecordPath + projectName + File.separator;
            File bakRecordRootFile = new File(bakRecordRootPath);
            if (!bakRecordRootFile.exists()) {
                return UpHelper.successed("备份记录目录不存在，无需清理！");
            }
            List<String> bakRecordFiles = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath,false);
            if(Util.isEmpty(bakRecordFiles)){
                return UpHelper.successed("备份记录目录为空，无需清理！");
            }
            String jsonArrayStr = JSON.toJSONString(bakRecordFiles);
            JSONObject resJson = UpHelper.successed("获取备份记录成功！");
            resJson.put("data",jsonArrayStr);
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("获取备份记录失败！"+e.getMessage());
        }
    }

    public JSONObject syncNginxConfig(Map<String, Object> params) {
        String ngConfigPath = (String) params.get("ngConfigPath");
        String nginxConfigContent = (String) params.get("nginxConfigContent");
        String installPath = (String) params.get("installPath");
        try {
            // 步骤1：读取Nginx配置文件的内容
            String existingConfig = new String(Files.readAllBytes(Paths.get(ngConfigPath)));
            // 步骤2：更新Nginx配置文件
            String updatedConfig = updateNginxConfig(existingConfig, nginxConfigContent);

            // 3. 先对原来的nginx配置进行备份，.bak后缀
            String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
            // The backup sits next to the config as <config>-<yyyyMMddHHmmss>.bak.
            FileUtil.copy(ngConfigPath, ngConfigPath + "-" + dataStr + ".bak", true);
            // 步骤4：将更新后的内容写回Nginx配置文件
            Files.write(Paths.get(ngConfigPath), updatedConfig.getBytes());
        } catch (IOException e) {
            // 抛出错误信息
            return UpHelper.failed("本地同步 Nginx 配置失败 " + e.getMessage());
        }

        return UpHelper.successed("本地 Nginx 配置同步完成");
    }

    /**
     * 定点文本/XML 文本替换（带备份）。
     * 说明：
     * - 该方法用于对“已存在的文本配置文件”做最小改动。
     * - 采用简单的字符串替换，避免引入额外XML依赖。
     * <p>
     * 请求参数：
     * - filePath：目标文件绝对路径
     * - replacements：JSON数组，每项包含 from/to；仅对精确命中的 from 段进行替换
     * - skipIfUnchanged：为1时，若目标内容未变化则跳过备份与写入
     *
     * @param params {filePath, replacements, skipIfUnchanged}
     * @return
     */
    public JSONObject patchTextFileWithBackup(Map<String, Object> params) {
        String filePath = (String) params.get("filePath");
        String replacementsJson = (String) params.get("replacements");
        String skipIfUnchanged = (String) params.get("skipIfUnchanged");
        // Only the exact string "1" enables skipping.
        boolean skip = "1".equals(skipIfUnchanged);
        if (StringUtils.isBlank(filePath)) {
            return UpHelper.failed("参数 filePath 不能为空");
        }
        File targetFile = new File(filePath);
        if (!targetFile.exists() || !targetFile.isFile()) {
            return UpHelper.failed("目标文件不存在：" + filePath);
        }

        JSONArray replacements;
        try {
            // A missing replacements value parses to null and is treated as an empty list, in
            // which case the file can still be backed up and rewritten unchanged.
            replacements = JSON.parseArray(StringUtils.defaultString(replacementsJson));
        } catch (Exception e) {
            return UpHelper.failed("replacements 解析失败：" + e.getMessage());
        }
        if (replacements == null) {
            replacements = new JSONArray();
        }

        String existing;
        try {
            existing = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return UpHelper.failed("读取目标文件失败：" + e.getMessage());
        }
        String updated = existing;
        // Replacements run in array order, each on the previous result, and replace every
        // occurrence. Example: "a=1" with [{from:a=1,to:a=2},{from:a=2,to:a=3}] ends as "a=3".
        // Blank from entries are skipped; a missing to deletes the matched text.
        for (int i = 0; i < replacements.size(); i++) {
            JSONObject item = replacements.getJSONObject(i);
            if (item == null) continue;
            String from = item.getString("from");
            String to = item.getString("to");
            if (StringUtils.isBlank(from)) continue;
            updated = StringUtils.replace(updated, from, StringUtils.defaultString(to));
        }

        boolean changed = !StringUtils.equals(existing, updated);
        // Without skipIfUnchanged set to 1, the backup and write happen even when no replacement
        // hit.
        if (!changed && skip) {
            JSONObject res = UpHelper.successed("无需修改，已跳过");
            JSONObject data = new JSONObject();
            data.put("changed", false);
            res.put("data", data.toJSONString());
            return res;
        }

        String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        String backupPath = filePath + "-" + dataStr + ".bak";
        // When the backup or the write throws and a backup file exists, it is copied back over the
        // target; errors from that restore are ignored.
        try {
            FileUtil.copy(filePath, backupPath, true);
            Files.write(Paths.get(filePath), updated.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                if (new File(backupPath).exists()) {
                    FileUtil.copy(backupPath, filePath, true);
                }
            } catch (Exception ignore) {
            }
            return UpHelper.failed("写入失败：" + e.getMessage());
        }

        JSONObject res = UpHelper.successed("修改完成");
        JSONObject data = new JSONObject();
        data.put("changed", true);
        data.put("backupPath", backupPath);
        res.put("data", data.toJSONString());
        return res;
    }

    /**
     * 子节点侧 JVM 参数配置指令。
     * 修改本机tomcat的catalina.sh文件。
     * 入参：
     * - catalinaPath：本机catalina.sh的绝对路径
     * - bakDir：备份目录，主节点下发，前缀需拼接bakRecordPath
     * - ops：JSON数组，每项包含：
     * op："upsert" | "delete"
     * upsert：regex 目标参数的匹配/定位正则、value 用于替换的新值、lineRegex 需定位的JAVA_OPTS行正则
     * delete：regex 需删除参数的匹配/定位正则
     * 执行原则：先备份，逐条执行，任一指令报错立刻回滚catalina.sh。
     *
     * @param params { catalinaPath, bakDir, ops }
     * @return
     */
    public JSONObject jvmConfig(Map<String, Object> params) {
        String catalinaPath = (String) params.get("catalinaPath");
        String bakDir = (String) params.get("bakDir");
        String opsJson = (String) params.get("ops");
        // catalinaPath and ops are required; bakDir is optional, and without it no backup exists
        // and rollbackCatalina has nothing to copy.
        if (StringUtils.isBlank(catalinaPath) || StringUtils.isBlank(opsJson)) {
            return UpHelper.failed("参数 catalinaPath/ops 不能为空");
        }
        JSONArray ops;
        try {
            ops = JSON.parseArray(opsJson);
        } catch (Exception e) {
            return UpHelper.failed("ops指令解析失败：" + e.getMessage());
        }
        if (ops == null || ops.isEmpty()) {
            return UpHelper.failed("参数 ops 不能为空");
        }
        File catalinaFile = new File(catalinaPath);
        if (!catalinaFile.exists() || !catalinaFile.isFile()) {
            return UpHelper.failed("catalina.sh不存在：" + catalinaPath);
        }

        if (StringUtils.isNotBlank(bakDir)) {
            // bakDir is relative to bakRecordPath; jvmConfigRollback later looks for
            // catalina.sh.bak in directories under bakRecordPath/jvmFileBak.
            bakDir = GCONSTUClient.bakRecordPath + bakDir;
        }

        // 1. 备份catalina.sh，已有备份则跳过
        String backupPath = null;
        boolean backupCreated = false;
        try {
            if (StringUtils.isNotBlank(bakDir)) {
                File bakDirFile = new File(bakDir);
                if (!bakDirFile.exists()) {
                    bakDirFile.mkdirs();
                }
                backupPath = bakDir + File.separator + "catalina.sh.bak";
                File backupFile = new File(backupPath);
                // An existing catalina.sh.bak is kept, so repeated runs with the same bakDir
                // preserve the earliest saved file; backupCreated records whether this call made
                // it.
                if (!backupFile.exists()) {
                    FileUtil.copy(catalinaPath, backupPath, true);
                    backupCreated = true;
                    logger.info("JVM配置：已备份catalina.sh至 " + backupPath);
                }
            }
        } catch (Exception e) {
            return UpHelper.failed("备份catalina.sh失败：" + e.getMessage());
        }

        // 2. 读取catalina.sh全部行
        List<String> lines = new ArrayList<>();
        // The whole file is read into memory and every op edits this list; catalina.sh itself
        // changes only when the list is written back.
        try (BufferedReader reader = new BufferedReader(new FileReader(catalinaFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            return UpHelper.failed("读取catalina.sh失败：" + e.getMessage());
        }

        // 3. 按顺序执行改写指令，任一指令报错则回滚catalina.sh
        JSONArray results = new JSONArray();
        try {
            // Ops apply in array order, each seeing the edits of earlier ones; any exception, such
            // as an unknown op type or an invalid regex, stops the run before catalina.sh is
            // written.
            for (int i = 0; i < ops.size(); i++) {
                JSONObject op = ops.getJSONObject(i);
                String opType = op.getString("op");
                if ("upsert".equals(opType)) {
                    results.add(applyUpsert(lines, op.getString("regex"), op.getString("value"), op.getString("lineRegex")));
                } else if ("delete".equals(opType)) {
                    results.add(applyDelete(lines, op.getString("regex")));
                } else {
                    throw new Exception("不支持的jvm改写指令：" + opType);
                }
            }
        } catch (Exception e) {
            // Only a backup made by this call is copied back here; a pre-existing one is not used.
            rollbackCatalina(backupCreated ? backupPath : null, catalinaPath);
            return UpHelper.failed("执行JVM改写指令失败（已回滚）：" + e.getMessage());
        }

        // 4. 改写成功，写回catalina.sh
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaFile))) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Exception e) {
            // After a write failure the backup is copied back whether or not this call created it.
            rollbackCatalina(backupPath, catalinaPath);
            return UpHelper.failed("写回catalina.sh失败（已回滚）：" + e.getMessage());
        }

        logger.info("JVM配置：完成" + ops.size() + "条改写指令执行 " + catalinaPath);
        JSONObject res = UpHelper.successed("JVM参数配置完成");
        JSONObject data = new JSONObject();
        data.put("backupPath", backupPath);
        res.put("data", data.toJSONString());
        res.put("results", results.toJSONString());
        return res;
    }

    /**
     * catalina.sh改写失败回滚。
     *
     * @param backupPath   备份文件绝对路径
     * @param catalinaPath 待还原的catalina.sh绝对路径
     */
    private void rollbackCatalina(String backupPath, String catalinaPath) {
        try {
            // A null or missing backup is a silent no-op; copy errors are only logged, so the
            // caller's failure reply does not say whether the rollback worked.
            if (backupPath != null && new File(backupPath).exists()) {
                FileUtil.copy(backupPath, catalinaPath, true);
            }
        } catch (Exception rollbackEx) {
            LoggerUtil.writeErrorLog(rollbackEx, "JVM配置回滚catalina.sh失败：" + catalinaPath);
        }
    }

    /**
     * upsert指令执行：先在JAVA_OPTS行中匹配 regex 进行替换，未命中则按 lineRegex 定位行并在末尾的双引号前插入 value。
     *
     * @param lines     catalina.sh行集合，直接修改
     * @param regex     参数匹配/定位正则
     * @param value     用于替换的新值
     * @param lineRegex 需定位的JAVA_OPTS行正则
     * @return 单条指令执行结果
     */
    private JSONObject applyUpsert(List<String> lines, String regex, String value, String lineRegex) {
        JSONObject r = new JSONObject();
        r.put("op", "upsert");
        boolean matched = false;
        Pattern paramPattern = Pattern.compile(regex);
        //遍历行，匹配需要替换的行
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Only lines whose trimmed text starts with JAVA_OPTS are edited, and every match in
            // each such line is replaced; quoteReplacement keeps $ and \ in value literal.
            if (!line.trim().startsWith("JAVA_OPTS")) {
                continue;
            }
            Matcher matcher = paramPattern.matcher(line);
            if (matcher.find()) {
                matched = true;
                lines.set(i, matcher.replaceAll(Matcher.quoteReplacement(value)));
            }
        }

        //未命中：定位行末尾的 `"` 之前插入 value
        boolean appended = false;
        // Appends only when no JAVA_OPTS line matched: the first line whose trimmed text fully
        // matches lineRegex gets " value" inserted before its last double quote, and anything
        // after that quote is dropped. Example: JAVA_OPTS="-Xms1g" with value -Xmx4g becomes
        // JAVA_OPTS="-Xms1g -Xmx4g". A matching line without a quote makes substring(0, -1) throw,
        // which jvmConfig treats as a failed op; no matching line leaves matched and appended both
        // false.
        if (!matched) {
            Pattern appendLinePattern = Pattern.compile(lineRegex);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (appendLinePattern.matcher(line.trim()).matches()) {
                    int lastQuote = line.lastIndexOf('"');
                    lines.set(i, line.substring(0, lastQuote) + " " + value + "\"");
                    appended = true;
                    break;
                }
            }
        }
        r.put("matched", matched);
        r.put("appended", appended);
        return r;
    }

    /**
     * delete指令执行：删除JAVA_OPTS行中匹配 regex 的部分，不删除其他内容。
     *
     * @param lines catalina.sh行集合，直接修改
     * @param regex 需删除参数的正则
     * @return 单条指令执行结果
     */
    private JSONObject applyDelete(List<String> lines, String regex) {
        JSONObject r = new JSONObject();
        r.put("op", "delete");
        boolean matched = false;
        // Removes every match from JAVA_OPTS lines and nothing else, so the regex must include any
        // separating space. Example: regex " -Xmx[^ \"]+" turns JAVA_OPTS="-Xms1g -Xmx4g" into
        // JAVA_OPTS="-Xms1g"; a line is never removed, even when only empty quotes remain, and
        // appended is always false.
        Pattern paramPattern = Pattern.compile(regex);
        // 遍历行，匹配需要删除的配置
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.trim().startsWith("JAVA_OPTS")) {
                continue;
            }
            Matcher matcher = paramPattern.matcher(line);
            if (matcher.find()) {
                matched = true;
                lines.set(i, matcher.replaceAll(""));
            }
        }
        r.put("matched", matched);
        r.put("appended", false);
        return r;
    }

    /**
     * 查询本机catalina.sh，回传当前JAVA_OPTS配置列表。
     *
     * @param params {catalinaPath}
     * @return {data: ["JAVA_OPTS=...", ...]}
     */
    public JSONObject jvmConfigQuery(Map<String, Object> params) {
        String catalinaPath = (String) params.get("catalinaPath");
        if (StringUtils.isBlank(catalinaPath)) {
            return UpHelper.failed("参数 catalinaPath 不能为空");
        }
        File catalinaFile = new File(catalinaPath);
        if (!catalinaFile.exists() || !catalinaFile.isFile()) {
            return UpHelper.failed("catalina.sh不存在：" + catalinaPath);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(catalinaFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are returned untrimmed in file order; commented lines starting with # are
                // not included.
                if (line.trim().startsWith("JAVA_OPTS")) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            return UpHelper.failed("读取catalina.sh失败：" + e.getMessage());
        }
        JSONObject res = UpHelper.successed("JVM参数查询完成");
        res.put("data", JSON.toJSONString(lines));
        return res;
    }

    /**
     * JVM参数配置还原。
     * jvmFileBak目录中为本机所有已备份catalina.sh的bak目录；
     * 服务名仅存于目录名，需结合taskId与servers重新映射服务与catalina.sh绝对路径。
     *
     * @param params { taskId, servers }，servers为{服务名：catalina.sh绝对路径} JSON
     * @return {data: [{serverName, catalinaPath, restored, backupPath, reason}, ...]}
     */
    public JSONObject jvmConfigRollback(Map<String, Object> params) {
        String taskId = (String) params.get("taskId");
        String serversJson = (String) params.get("servers");
        if (StringUtils.isBlank(taskId) || StringUtils.isBlank(serversJson)) {
            return UpHelper.failed("参数 taskId/servers 不能为空");
        }
        // servers maps service name to catalina.sh path; it is parsed outside the try, so
        // malformed JSON throws out of the method instead of giving a failure reply.
        JSONObject servers = JSON.parseObject(serversJson);
        JSONArray result = new JSONArray();
        int restoredCount = 0;
        try {
            File bakRoot = new File(GCONSTUClient.bakRecordPath + "jvmFileBak" + File.separator);
            File[] bakDirs = bakRoot.listFiles();
            if (bakDirs != null) {
                for (File bakDir : bakDirs) {
                    if (!bakDir.isDirectory()) {
                        continue;
                    }
                    String dirName = bakDir.getName();
                    // Only directories whose name contains _<taskId>_ belong to this task.
                    if (!dirName.contains("_" + taskId + "_")) {
                        continue;
                    }
                    //目录名格式 前缀_taskId_serverName
                    int idx1 = dirName.indexOf("_");
                    int idx2 = dirName.indexOf("_", idx1 + 1);
                    String serverName = dirName.substring(idx2 + 1);
                    JSONObject item = new JSONObject();
                    item.put("serverName", serverName);
                    String catalinaPath = servers.getString(serverName);
                    if (StringUtils.isBlank(catalinaPath)) {
                        //不在本次还原清单中的服务跳过
                        item.put("restored", false);
                        item.put("reason", "服务不在主节点下发的还原清单中");
                        result.add(item);
                        logger.info("JVM配置还原：备份目录[" + dirName + "]对应服务不在还原清单中，跳过");
                        continue;
                    }
                    File bakFile = new File(bakDir, "catalina.sh.bak");
                    if (!bakFile.exists()) {
                        item.put("restored", false);
                        item.put("reason", "备份文件不存在：" + bakFile.getAbsolutePath());
                        result.add(item);
                        logger.info("JVM配置还原：服务[" + serverName + "]备份文件不存在：" + bakFile.getAbsolutePath());
                        continue;
                    }
                    //备份catalina.sh还原至服务对应的catalina.sh路径
                    FileUtil.copy(bakFile.getAbsolutePath(), catalinaPath, true);
                    item.put("restored", true);
                    item.put("backupPath", bakFile.getAbsolutePath());
                    item.put("catalinaPath", catalinaPath);
                    result.add(item);
                    restoredCount++;
                    logger.info("JVM配置还原：服务[" + serverName + "]已还原catalina.sh（" + bakFile.getAbsolutePath() + " -> " + catalinaPath + "）");
                }
            }
            // The count covers only services actually restored; skipped ones appear in data with
            // restored false and a reason.
            JSONObject res = UpHelper.successed("还原JVM配置完成，本机共还原" + restoredCount + "个服务");
            res.put("data", result.toJSONString());
            return res;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "JVM配置还原异常");
            return UpHelper.failed("还原JVM配置失败：" + e.getMessage());
        }
    }

    private static String updateNginxConfig(String existingConfig, String newConfig) {
        new StringBuilder();

        // 首先判断是否存在http块
        Pattern httpPattern = Pattern.compile("http\\s*\\{", Pattern.CASE_INSENSITIVE);
        Matcher httpMatcher = httpPattern.matcher(existingConfig);

        // Both branches merge through NginxConfigTextEditor.upsertLocationsIntoBusinessServer; the
        // http branch applies it only to the http block's body and keeps the text around it.
        if (httpMatcher.find()) {
            // 处理有http块的情况
            return updateConfigWithHttpBlock(existingConfig, newConfig);
        } else {
            // 处理无http块的情况
            return updateConfigWithoutHttpBlock(existingConfig, newConfig);
        }
    }

    /**
     * 处理带有http块的Nginx配置更新
     */
    private static String updateConfigWithHttpBlock(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Group 1 runs lazily to the first "http {", group 2 lazily up to the final } of the whole
        // text because of the $ anchor, and group 3 is that brace plus trailing whitespace.
        // Example: "events {}\nhttp {\n server {}\n}\n" splits into "events {}\nhttp {", "\n
        // server {}\n" and "}\n"; blocks after the http block therefore fall inside group 2.
        Pattern httpBlockPattern = Pattern.compile("(.*?http\\s*\\{)(.*?)(\\}\\s*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher httpBlockMatcher = httpBlockPattern.matcher(existingConfig);

        if (!httpBlockMatcher.find()) {
            throw new NginxConfigValidationException("HTTP块格式不正确");
        }

        String beforeHttp = httpBlockMatcher.group(1);
        String httpContent = httpBlockMatcher.group(2);
        String afterHttp = httpBlockMatcher.group(3);

        // 更新http块内容
        String updatedHttpContent = updateServerBlockInHttp(httpContent, newConfig);

        // A newline is inserted after the opening "http {", so the output gains one line break
        // there.
        result.append(beforeHttp).append("\n");
        result.append(updatedHttpContent);
        result.append(afterHttp);

        return result.toString();
    }

    /**
     * 更新http块内的server配置
     */
    private static String updateServerBlockInHttp(String httpContent, String newConfig) {
        try {
            // Editor failures are logged and rethrown as NginxConfigValidationException, which
            // syncNginxConfig's IOException catch does not handle.
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(httpContent, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "更新 http 块内 server 配置失败");
            throw new NginxConfigValidationException("更新 http 块内 server 配置失败: " + e.getMessage());
        }
    }

    /**
     * 处理无http块的Nginx配置更新
     */
    private static String updateConfigWithoutHttpBlock(String existingConfig, String newConfig) {
        try {
            // Without an http block the whole file text is handed to the editor, with the same
            // logging and rethrow on failure.
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(existingConfig, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理location块时发生错误");
            throw new NginxConfigValidationException("更新 Nginx 配置失败: " + e.getMessage());
        }
    }

    /**
     * 提取完整的server块内容（包括嵌套的大括号）
     */
    private static String extractCompleteServerBlock(String content, int startPos) {
        // Counts braces from startPos and returns the text up to the brace that closes the first
        // one opened, nested blocks included. Example: "server { location / { } } x" from 0
        // returns "server { location / { } }". Unbalanced text returns null; braces inside quotes
        // or comments are counted too.
        int braceCount = 0;
        boolean inServerBlock = false;

        for (int pos = startPos; pos < content.length(); pos++) {
            char c = content.charAt(pos);

            if (c == '{') {
                braceCount++;
                inServerBlock = true;
            } else if (c == '}') {
                braceCount--;

                if (inServerBlock && braceCount == 0) {
                    return content.substring(startPos, pos + 1);
                }
            }
        }

        return null;
    }

    /**
     * 检查是否为http server块
     */
    private static boolean isHttpServerBlock(String serverBlock) {
        // The SSL indicators are regex fragments tested with String.matches against the lowercased
        // block wrapped in .*; any hit makes the method return false.
        String[] sslIndicators = {
                "ssl on",
                "ssl_certificate",
                "ssl_certificate_key",
                "listen.*ssl",
                "listen.*443"
        };

        String lowerCaseBlock = serverBlock.toLowerCase();

        // 检查是否包含SSL相关配置
        for (String indicator : sslIndicators) {
            if (lowerCaseBlock.matches(".*" + indicator + ".*")) {
                return false;
            }
        }

        // 检查是否包含http相关的监听配置
        Pattern httpListenPattern = Pattern.compile("listen\\s+(?!443\\b)\\d+(?!.*ssl)", Pattern.CASE_INSENSITIVE);
        Matcher httpListenMatcher = httpListenPattern.matcher(serverBlock);

        return httpListenMatcher.find();
    }

    /**
     * 更新server块内容
     */
    private static String updateServerBlockContent(String serverBlock, String newConfig) {
        // Takes the body between the first "server {" and the last } of the block; the output
        // restarts from a fresh "server {" line, so any text before "server" in the input is
        // dropped.
        Pattern serverContentPattern = Pattern.compile("server\\s*\\{(.*?)\\}\\s*$", Pattern.DOTALL);
        Matcher serverContentMatcher = serverContentPattern.matcher(serverBlock);

        if (!serverContentMatcher.find()) {
            throw new NginxConfigValidationException("Server块格式不正确");
        }

        String serverContent = serverContentMatcher.group(1);
        StringBuilder result = new StringBuilder();

        result.append("server {\n");


        // 处理原有的location块，并在 /api 前添加新的visitstatic配置
        try {
            // New blocks come from newConfig through parseLocationBlocks and are consumed while
            // the old body is walked.
            processLocationBlocks(result, serverContent, parseLocationBlocks(newConfig));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理server块中的location时发生错误");
            throw new NginxConfigValidationException("更新server块失败: " + e.getMessage());
        }

        return formatFinalConfig(result.toString());
    }

    /**
     * 处理所有location块
     */
    private static void processLocationBlocks(StringBuilder result, String serverContent, Map<String, String> newLocationBlocks) {
        // A location block here is optional # comment lines, then location <path> { and text with
        // no } up to the first }; a location containing a nested block is cut at its inner brace.
        // Surrounding whitespace belongs to the match.
        Pattern locationBlockPattern = Pattern.compile("\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*", Pattern.DOTALL);
        Matcher locationMatcher = locationBlockPattern.matcher(serverContent);

        LocationBlockProcessor processor = new LocationBlockProcessor(result, newLocationBlocks);
        int lastEnd = 0;

        while (locationMatcher.find()) {
            // Text between matches, such as directives or other blocks, is passed along so it
            // keeps its place in the output.
            String beforeContent = serverContent.substring(lastEnd, locationMatcher.start());
            String locationPath = normalizeLocationPath(locationMatcher.group(2).trim());

            processor.processLocationBlock(beforeContent, locationPath, locationMatcher.group());
            lastEnd = locationMatcher.end();
        }

        // Whatever follows the last location goes to processRemainingBlocks and ends up after any
        // appended new blocks.
        processor.processRemainingBlocks(serverContent.substring(lastEnd));
    }

    /**
     * Location块处理器类
     */
    private static class LocationBlockProcessor {
        /**
         * Output builder shared with updateServerBlockContent, which formats it once the walk
         * ends.
         */
        private final StringBuilder result;
        /**
         * This map is mutated: each new block is removed once written, so whatever remains at the
         * end is appended.
         */
        private final Map<String, String> newLocationBlocks;
        /**
         * Paths already written; a later existing block with the same path is dropped, though the
         * text before it is still kept.
         */
        private final Set<String> processedPaths = new HashSet<>();
        /**
         * Set once the new visitstatic block was placed before /api, so it is not appended again
         * at the end.
         */
        private boolean visitstaticAdded = false;

        public LocationBlockProcessor(StringBuilder result, Map<String, String> newLocationBlocks) {
            this.result = result;
            this.newLocationBlocks = newLocationBlocks;
        }

        public void processLocationBlock(String beforeContent, String locationPath, String locationBlock) {
            // Dispatch on the normalized path: /api and /api/file/visitstatic get special
            // placement, any other path is replaced in place or kept.
            if ("/api".equals(locationPath)) { // location /api 特殊处理
                processApiLocation(beforeContent, locationBlock);
            } else if ("/api/file/visitstatic".equals(locationPath)) { // location /api/file/visitstatic 特殊处理
                processApiFileVisitstaticLocation(beforeContent, locationPath, locationBlock);
            } else { // 普通location块处理
                processNormalLocation(beforeContent, locationPath, locationBlock);
            }
        }

        /**
         * The existing /api block is always kept as is, with the new visitstatic block, if any,
         * directly in front of it. A new /api block is not used here; it stays in the map and is
         * appended at the end by processRemainingBlocks.
         */
        private void processApiLocation(String beforeContent, String locationBlock) {
            result.append(beforeContent);
            if (newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
                visitstaticAdded = true;
            }
            result.append(locationBlock);
        }

        private void processApiFileVisitstaticLocation(String beforeContent, String locationPath, String locationBlock) {
            // Whitespace-only gaps are dropped here, unlike in processApiLocation, which always
            // keeps the gap.
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }

            // While the new config still holds a visitstatic block, the old one is dropped; the
            // new one is written in front of /api or at the end.
            if (newLocationBlocks.containsKey(locationPath)) {
                return; // 跳过原有的visitstatic块
            }

            processNormalLocation("", locationPath, locationBlock);
        }

        private void processNormalLocation(String beforeContent, String locationPath, String locationBlock) {
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }

            // Example: an existing "location /static/" normalizes to /static, matches a new
            // /static block, and that new block takes its place.
            if (!processedPaths.contains(locationPath)) {
                processedPaths.add(locationPath);
                String matchingPath = findMatchingPath(locationPath, newLocationBlocks.keySet());

                if (matchingPath != null) {
                    result.append(newLocationBlocks.get(matchingPath)).append("\n");
                    newLocationBlocks.remove(matchingPath);
                } else {
                    result.append(locationBlock);
                }
            }
        }

        public void processRemainingBlocks(String remainingContent) {
            // 如果没有找到/api块，在最后添加visitstatic块
            if (!visitstaticAdded && newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append("    ").append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
            }

            if (!newLocationBlocks.isEmpty()) { //添加剩余的新location块
                for (String newLocation : newLocationBlocks.values()) {
                    result.append("    ").append(newLocation).append("\n\n");
                }
            }

            // Trailing text from the old body is appended last, after the new blocks.
            if (!remainingContent.trim().isEmpty()) {
                result.append(remainingContent);
            }
        }
    }

    /**
     * 格式化最终配置
     */
    private static String formatFinalConfig(String config) {
        // Trims the rebuilt block and adds a closing brace only when the trimmed text does not
        // already end with one.
        String finalConfig = config.trim();
        if (!finalConfig.endsWith("}")) {
            finalConfig += "\n}";
        }
        return finalConfig;
    }




    /**
     * 规范化location路径
     */
    private static String normalizeLocationPath(String path) {
        // 移除多余空格
        path = path.trim();
        // 确保以/开头
        if (!path.startsWith("/")) {
            // Modifiers are not parsed: "= /x" becomes "/= /x", "api/" becomes "/api", and a lone
            // "/" is left as is.
            path = "/" + path;
        }
        // 移除结尾的/
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 查找匹配的路径
     */
    private static String findMatchingPath(String existingPath, Set<String> newPaths) {
        // Compares normalized forms and returns the key exactly as stored, so the caller can read
        // and remove it from the map.
        String normalizedExisting = normalizeLocationPath(existingPath);

        for (String newPath : newPaths) {
            String normalizedNew = normalizeLocationPath(newPath);
            if (normalizedExisting.equals(normalizedNew)) {
                return newPath;
            }
        }

        return null;
    }

    /**
     * 解析新配置中的location块
     */
    private static Map<String, String> parseLocationBlocks(String config) {
        // Keys are normalized paths in discovery order; a repeated path keeps its first position
        // but holds its last block, since LinkedHashMap.put replaces the value in place. Stored
        // blocks are trimmed and include any leading comment lines.
        Map<String, String> locationBlocks = new LinkedHashMap<>();
        Pattern locationPattern = Pattern.compile("\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*", Pattern.DOTALL);

        Matcher matcher = locationPattern.matcher(config);
        while (matcher.find()) {
            String fullBlock = matcher.group().trim();
            String path = normalizeLocationPath(matcher.group(2).trim());
            locationBlocks.put(path, fullBlock);
        }

        return locationBlocks;
    }

    // 自定义异常类
    private static class NginxConfigValidationException extends RuntimeException {
        /**
         * Unchecked exception carrying only a message, thrown for a malformed http or server block
         * and for editor failures.
         */
        public NginxConfigValidationException(String message) {
            super(message);
        }
    }

    // 清理备份记录中的jar包
    public JSONObject clearBakRecordJarsMain(Map<String, Object> params) {
        // A new ClearBakRecord is created for each call and does all the work.
        return new ClearBakRecord().clearBakRecordJarsMain(params);
    }

    /**
     * 读取txt文件内容
     * @param params
     * @return
     */
    public JSONObject readTxtFileContent(Map<String, Object> params) {
        String discardTxt_path = (String) params.get("txtFilePath");
        // Only existence is checked here; reading is left to UpFileUtil.readTxtFileContent, and
        // the lines go back as a JSON string in data.
        File f = new File(discardTxt_path);
        if (!f.exists()) {
            return UpHelper.failed("文件" + discardTxt_path + "不存在！删除jar包失败！");
        }
        List<String> deleteFileList = UpFileUtil.readTxtFileContent(discardTxt_path,true);
        JSONObject resJson = UpHelper.successed("读取文件" + discardTxt_path + "成功！");
        String deleteFileListStr = JSON.toJSONString(deleteFileList);
        resJson.put("data", deleteFileListStr);
        return resJson;
    }

    /**
     * The version export's front on this machine (versionType webapp): each module directory of the
     * front's build (upServerInfo's install path; none with a dot, META-INF or ending in bak) with
     * the highest version its version/version_*.properties names, sorted by name, as versionInfo.
     */
    public JSONObject getVersionInfo(Map<String, Object> params) {
        // Only versionType webapp is handled; any other value fails at once.
        if (!"webapp".equals(params.get("versionType"))) {
            return UpHelper.failed("不支持的版本类型：" + params.get("versionType"));
        }
        File build = new File(JSON.parseObject(Util.null2String(params.get("upServerInfo")), UpServerInfo.class).getInstallPath());
        // Module filter examples: "portal" is kept, while "a.zip" (has a dot), "META-INF" and
        // "portalBak" (ends in bak, any case) are skipped. A missing or unreadable build directory
        // makes listFiles return null and the call fails.
        File[] modules = build.listFiles(f -> f.isDirectory() && !f.getName().contains(".") && !f.getName().contains("META-INF")
                && !f.getName().toLowerCase().endsWith("bak"));
        if (modules == null) {
            return UpHelper.failed("获取前端服务目录：" + build.getAbsolutePath() + "失败！");
        }
        JSONArray versionInfo = new JSONArray();
        Arrays.stream(modules).sorted(Comparator.comparing(File::getName)).forEach(module -> {
            // A module without a version directory gets no names and so an empty list;
            // pickUpVersionStr extracts each version, blanks are dropped, and getMaxVersion's
            // result is sent, with null becoming an empty string.
            String[] names = new File(module, "version").list((dir, name) -> name.startsWith("version_") && name.endsWith(".properties"));
            List<String> versions = Arrays.stream(names == null ? new String[0] : names).map(weaver.monitor.util.VersionUtil::pickUpVersionStr)
                    .filter(v -> !Util.isBlank(v)).collect(Collectors.toList());
            // serviceName and projectName are both the module's directory name, and serviceType is
            // always single.
            versionInfo.add(new JSONObject().fluentPut("serviceName", module.getName()).fluentPut("projectName", module.getName())
                    .fluentPut("serviceType", "single").fluentPut("serviceVersion", Util.null2String(weaver.monitor.util.VersionUtil.getMaxVersion(versions))));
        });
        JSONObject result = UpHelper.successed("获取前端版本信息成功！");
        result.put("versionInfo", versionInfo);
        return result;
    }
}
