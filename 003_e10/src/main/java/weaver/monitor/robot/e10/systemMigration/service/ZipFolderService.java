/*
 * Packs service directories into zip archives under a migration folder beneath the robot root
 * path, and rewrites port settings inside service config files. zipFileByIp chooses install paths
 * and passes each one to zipMethod. Those paths come from a comma-separated list of "name&path"
 * items on the XC platform, and from ServerInfoManager records for the IP otherwise. zipMethod
 * names the archive under MIGRATION_DIR/migration_uuid and calls zipForMigration. zipForMigration
 * either runs the system zip command for nginx/slb build folders or walks the tree with
 * compressFolderV2, skipping excluded prefixes. The static alreadyPackServer set lives across
 * calls: setAlreadyPackServer seeds it, successful packs add to it, and later runs skip the names
 * it holds.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * @Desc 将指定的文件夹进行打包
 */

public class ZipFolderService {

    /**
     * 获取需要排除的文件地址
     *
     * @param installPath
     * @return
     */
    public String[] getExcludePath(String installPath) {
        // Drops one trailing separator, so "/opt/e10/" and "/opt/e10" both produce entries such as
        // "/opt/e10/logs" rather than "/opt/e10//logs".
        if (installPath.endsWith(File.separator)) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }


        // Entries act as plain string prefixes once getExcludePathSet normalizes them. "logs"
        // therefore also excludes any sibling whose name starts with "logs", and "ecology" covers
        // "ecology202" as well. Normalizing drops trailing separators, so "runtime/" and "runtime"
        // behave the same.
        String[] arrResult = new String[]{installPath + File.separator + "logs", installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "temp" + File.separator, installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "docker", installPath + File.separator + "mydata", installPath + File.separator + "mysql/",
                installPath + File.separator + "mylog", installPath + File.separator + "ecology202", installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front", installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka", installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash", installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos", installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq", installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper", installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade", installPath + File.separator + "weaver-open-gateway.log", installPath + File.separator + "weaver-gateway.log",
                installPath + File.separator + "app" + File.separator + "download", installPath + File.separator + "app" + File.separator + "update"};

        // A new array is built on each call, so callers may change it without affecting other
        // calls.
        return arrResult;
    }

    /**
     * 获取需要排除的文件地址
     *
     * @param installPath
     * @return
     */
    public static String[] getE10ServerExcludePath(String installPath) {

        // Holds the same prefixes as getExcludePath, but is static and keeps a trailing separator
        // on installPath. Normalization in getExcludePathSet later collapses the resulting double
        // separator.
        String[] arrResult = new String[]{installPath + File.separator + "logs", installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "temp" + File.separator, installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "docker", installPath + File.separator + "mydata", installPath + File.separator + "mysql/",
                installPath + File.separator + "mylog", installPath + File.separator + "ecology202", installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front", installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka", installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash", installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos", installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq", installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper", installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade", installPath + File.separator + "weaver-open-gateway.log", installPath + File.separator + "weaver-gateway.log",
                installPath + File.separator + "app" + File.separator + "download", installPath + File.separator + "app" + File.separator + "update"};

        return arrResult;
    }

    /**
     * 直接根据installPath打包
     *
     * @param installPath
     * @param zipFilePath
     * @return
     */
    public boolean zipForMigrationByMoveDir(String sourceFolder, String zipFilePath, String installPath) {
        // Creates the parent folder of the archive first, because FileOutputStream cannot create
        // missing directories. A bare file name has a null parent, so new File(null) throws; the
        // catch only logs that and packing still proceeds.
        File absFile = new File(zipFilePath);

        try {
            if (!(new File(absFile.getParent())).exists()) {
                (new File(absFile.getParent())).mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("需要更换的路径不存在，创建路径抛出异常" + e.toString());
        }

        SystemMigrationLogger.info("zipForMigrationByMoveDir开始备份:" + installPath + "路径下文件");
        // Both streams close when the try block ends, which writes the zip central directory. An
        // archive left open at that point would be unreadable.
        try (FileOutputStream fos = new FileOutputStream(zipFilePath); ZipOutputStream zos = new ZipOutputStream(fos)) {
            File sourceFile = new File(sourceFolder);
            SystemMigrationLogger.info("开始打包：" + sourceFolder + "//" + "打包后的文件名:");
            // The tree walked is sourceFolder, but the exclusion prefixes come from installPath.
            // They only take effect for files that actually lie under installPath.
            compressFolderV2(sourceFile, sourceFile.getName(), zos, ZipFolderService.getE10ServerExcludePath(installPath));
            // Returns true even if single files could not be read, because compressFolderV2 logs
            // and skips per-file failures instead of throwing them.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//" + "installPath:" + installPath + "e.Exception:" + e.toString());
            return false;
        }
    }

    /**
     * 获取当前的时间戳信息
     *
     * @return
     */
    public static String getCurrentTimeString() {
        // Produces a 14-digit local timestamp from year to second, so the strings sort in time
        // order. A new SimpleDateFormat is created per call, because that class is not thread-safe
        // to share.
        String timestrformart = "yyyyMMddHHmmss";
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        Calendar calendar = Calendar.getInstance();
        String timestr = SDF.format(calendar.getTime());
        return timestr;
    }

    /**
     * 备份Nginx处理逻辑
     *
     * @param installPath
     * @param migration_uuid
     * @param nginxZipName
     * @return
     */
    public String nginxPackageLogic(String installPath, String migration_uuid, String nginxZipName) {
        try {
            // An empty string is returned when packing reports false or throws.
            String zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + nginxZipName);
            // The per-migration folder must exist before zipForMigration opens the output stream;
            // otherwise the FileOutputStream constructor throws.
            mkdirMigrationDir(migration_uuid);
            // installPath serves as both source and exclusion base. A path containing "nginx" and
            // "build" therefore goes to the shell zip first.
            boolean flag = this.zipForMigration(installPath, zipName, installPath);
            SystemMigrationLogger.info("nginx服务备份打包:" + flag + ",服务:" + zipName);
            if (!flag) {
                return "";
            }
            return zipName;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("nginx服务备份打包出现异常:" + nginxZipName);
        }

        return "";
    }

    // 已经打包过的文件
    public static Set<String> alreadyPackServer = new HashSet<String>();

    /**
     * 设置打包的服务信息
     *
     * @param alreadyPackServerStr
     */
    public static void setAlreadyPackServer(String alreadyPackServerStr) {
        // Accepts only a list with a leading comma. For example ",weaver-gateway,nginx" loses its
        // first comma, splits into two names, and both are added to the existing set. Any other
        // form, including an empty string or "a,b", replaces the set with an empty one, so every
        // service is packed again.
        if (alreadyPackServerStr.length() > 1 && alreadyPackServerStr.startsWith(",")) {
            String[] arr = alreadyPackServerStr.replaceFirst(",", "").split(",");
            // The length check matters: ",," passes the first test, becomes "," after
            // replaceFirst, and split drops trailing empty strings, which leaves an empty array
            // and adds nothing.
            if (arr.length > 0) {
                for (String serverName : arr) {
                    alreadyPackServer.add(serverName);
                }
            }
        } else {
            // 不满足条件全部重装
            alreadyPackServer = new HashSet<String>();
        }
    }


    /**
     * 替换文件中的指定字符串
     *
     * @param filePath  文件路径
     * @param sourceStr 要替换的源字符串
     * @param targetStr 目标字符串
     * @return true/false
     */
    public static boolean replaceFileStr(String filePath,
                                         String sourceStr, String targetStr) {
        // Loads the whole file into memory in 1024-character chunks, using the platform default
        // charset of FileReader, and writes it back with the same charset.
        try {
            StringBuilder sb = new StringBuilder();
            try (FileReader fis = new FileReader(filePath)) {
                char[] data = new char[1024];
                int rn = 0;
                while ((rn = fis.read(data)) > 0) {
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
                fis.close();
            }
            String str = sb.toString();
            // String.replace is literal, not a regex, and replaces every occurrence of sourceStr.
            // Identical lines in the file are all rewritten in one pass.
            str = str.replace(sourceStr, targetStr);
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write failure returns false. Callers stop at the first false, and edits
            // already made to the file stay in place.
            return false;
        }
        return true;
    }


    /**
     * 根据nacos中的端口信息生成对应的RPC端口
     *
     * @param port
     * @param filePath
     * @return
     */
    public static boolean replaceRpc(int port, String filePath) {
        // A missing file returns false before anything is read, so nothing is created.
        if (!new File(filePath).exists()) {
            SystemMigrationLogger.info("修改rpc端口失败，该文件不存在：" + filePath);
            return false;
        }


        try {
            String fileStr = ZookeeperService.readFileToString(filePath);
            // Because "." does not match newlines and each ".*?" is lazy, all three markers must
            // sit on one line in this order. For port 21000, "-Ddubbo.protocol.port=20880
            // -Dweaver.framework.registrycenter.rpcport=20880 -Dweaver.deploy=private" becomes
            // "-Ddubbo.protocol.port=21000 -Dweaver.framework.registrycenter.rpcport=21000
            // -Dweaver.deploy=private". The leading "-" survives because the match starts at "D".
            String regex_rpc_weaver = "(Ddubbo.protocol.port=).*?(weaver.framework.registrycenter.rpcport=).*?(-Dweaver.deploy=private)";
            Pattern pattern = Pattern.compile(regex_rpc_weaver);
            Matcher m = pattern.matcher(fileStr);
            // Matches are found in the text loaded above, while each replaceFileStr call rereads
            // the file from disk. A repeated match text has already been replaced on disk, so its
            // later calls change nothing and still return true.
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    String targetStr = "Ddubbo.protocol.port=" + port + " -Dweaver.framework.registrycenter.rpcport=" + port + " -Dweaver.deploy=private";
                    SystemMigrationLogger.info("开始替换rpc端口:" + filePath);
                    SystemMigrationLogger.info("sourceStr:" + sourceStr);
                    SystemMigrationLogger.info("targetStr:" + targetStr);
                    if (!replaceFileStr(filePath, sourceStr, targetStr)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
            return false;
        }

        // Also returns true when nothing matched, in which case the file is left unchanged.
        return true;
    }


    /**
     * 根据nacos中的端口信息替换Shutdown端口信息
     *
     * @param port
     * @param filePath
     * @return
     */
    public static boolean replaceShutDown(int port, String filePath) {
        if (!new File(filePath).exists()) {
            SystemMigrationLogger.info("修改rpc端口失败，该文件不存在：" + filePath);
            return false;
        }


        try {
            String fileStr = ZookeeperService.readFileToString(filePath);
            // Needs "Server port=" and shutdown="SHUTDOWN" on one line. With port 9005, <Server
            // port="8005" shutdown="SHUTDOWN"> becomes <Server port="9005" shutdown="-1">. After
            // one rewrite the pattern no longer matches, so a second run changes nothing and
            // returns true.
            String regex_rpc_weaver = "(Server port=).*?(shutdown=\"SHUTDOWN\")";
            Pattern pattern = Pattern.compile(regex_rpc_weaver);
            Matcher m = pattern.matcher(fileStr);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    String targetStr = "Server port=\"" + port + "\" shutdown=\"-1\"";
                    SystemMigrationLogger.info("开始替换rpc端口:" + filePath);
                    SystemMigrationLogger.info("sourceStr:" + sourceStr);
                    SystemMigrationLogger.info("targetStr:" + targetStr);
                    if (!replaceFileStr(filePath, sourceStr, targetStr)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("替换rpc端口失败:" + e.toString());
            return false;
        }

        return true;
    }

    /**
     * 使用Linux zip命令打包文件夹（用于nginx/slb的build文件夹）
     *
     * @param sourceFolder 要打包的源文件夹路径
     * @param zipFilePath  输出的zip文件路径
     * @return true表示成功，false表示失败（可降级到Java方式）
     */
    public boolean zipByLinuxCommand(String sourceFolder, String zipFilePath) {
        // Every false return here tells zipForMigration to fall back to Java zipping, so these
        // checks must not throw.
        if (StringUtils.isEmpty(sourceFolder) || StringUtils.isEmpty(zipFilePath)) {
            SystemMigrationLogger.info("zipByLinuxCommand参数为空: sourceFolder=" + sourceFolder + ", zipFilePath=" + zipFilePath);
            return false;
        }

        File sourceDir = new File(sourceFolder);
        if (!sourceDir.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand源文件夹不存在: " + sourceFolder);
            return false;
        }
        if (!sourceDir.isDirectory()) {
            SystemMigrationLogger.info("zipByLinuxCommand源路径不是文件夹: " + sourceFolder);
            return false;
        }

        // 确保输出文件的父目录存在
        File zipFile = new File(zipFilePath);
        // A relative bare file name has no parent, so directory creation is skipped and the
        // archive lands in the working directory.
        File parentDir = zipFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirSuccess = parentDir.mkdirs();
            if (!mkdirSuccess) {
                SystemMigrationLogger.info("zipByLinuxCommand创建目标目录失败: " + parentDir.getAbsolutePath());
                return false;
            }
        }

        // 检查系统是否安装了zip命令
        String checkZipCmd = "which zip 2>/dev/null";
        String whichResult = UtilShell.doLinuxShellByJava(checkZipCmd);
        // Expects the output of "which" to contain the word zip; empty output is treated as the
        // tool being absent.
        if (StringUtils.isEmpty(whichResult) || !whichResult.contains("zip")) {
            SystemMigrationLogger.info("zipByLinuxCommand系统未安装zip命令，检查结果: " + whichResult);
            return false;
        }

        // 删除已存在的zip文件，避免追加导致异常
        if (zipFile.exists()) {
            zipFile.delete();
        }

        // 使用zip命令打包文件夹
        // 进入源文件夹的父目录，对源文件夹名称打包
        String srcParentDir = sourceDir.getParent();
        // The command changes into the parent directory so that archive entries start with the
        // folder name. A source with no parent, such as a filesystem root, cannot be zipped this
        // way.
        if (srcParentDir == null || srcParentDir.isEmpty()) {
            SystemMigrationLogger.info("zipByLinuxCommand无法获取源目录的父目录: " + sourceFolder);
            return false;
        }
        String srcFolderName = sourceDir.getName();

        // 构建zip命令：cd到父目录，然后zip -r输出路径 源文件夹名称
        // 使用单引号包裹并转义路径，避免特殊字符被shell解释
        String cmd = "cd " + shellQuote(srcParentDir) + " && zip -r " + shellQuote(zipFilePath) + " " + shellQuote(srcFolderName);
        SystemMigrationLogger.info("zipByLinuxCommand开始执行: " + cmd);

        try {
            // Only an exception counts as failure here, and the shell output is just logged.
            // Success is judged below from the archive on disk.
            String result = UtilShell.doLinuxShellByJava(cmd, 2 * 60 * 60 * 1000L);
            SystemMigrationLogger.info("zipByLinuxCommand执行结果: " + result);
        } catch (Exception e) {
            SystemMigrationLogger.info("zipByLinuxCommand执行抛出异常: " + e.toString());
            return false;
        }

        // 验证zip文件是否生成
        if (!zipFile.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件不存在: " + zipFilePath);
            return false;
        }

        // An empty archive counts as failure and is deleted, so the caller's fallback starts
        // without it.
        if (zipFile.length() == 0) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件大小为0，删除无效zip: " + zipFilePath);
            zipFile.delete();
            return false;
        }

        // Integer division reports whole megabytes, so a 5,767,168-byte archive logs as 5MB and
        // anything under 1MB logs as 0MB.
        SystemMigrationLogger.info("zipByLinuxCommand打包成功, 文件大小: " + (zipFile.length() / 1024 / 1024) + "MB, 路径: " + zipFilePath);
        return true;
    }

    // 将参数包裹为shell单引号字符串
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen), so "a'b" becomes 'a'\''b'. The value must be non-null.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Left null until zipFileByIp succeeds, then set to the per-migration folder that holds the
     * archives.
     */
    public String zip_robot_path = null;


    /**
     * 根据IP打包文件
     *
     * @param ip
     * @param migration_uuid
     */
    public boolean zipFileByIp(String ip, String migration_uuid, String xc_robot_serverInstallStr, String IMMigraitonFlag) {
        // 将本机上的服务进行打包
        Map<String, String> xcPackageMap = new HashMap<String, String>();
        // A false return always happens through an early return, so reaching the end of the method
        // means success.
        boolean zipServerFlag = true;
        if (PlatformConfigHelper.isXC()) {
            // The XC list needs at least one comma. "n1&/opt/x," is accepted and splits to one
            // item, while "n1&/opt/x" alone is rejected. A null list throws a NullPointerException
            // out of the method.
            if (!xc_robot_serverInstallStr.contains(",")) {
                SystemMigrationLogger.info("信创环境迁移,打包文件失败，未传入xc_robot_serverInstallStr参数");
                return false;
            }
            String[] arrServer = xc_robot_serverInstallStr.split(",");
            // Only a string made entirely of commas, such as ",,", gives an empty array here.
            if (arrServer.length < 1) {
                SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:" + xc_robot_serverInstallStr);
                return false;
            }

            for (String serverMsg : arrServer) {
                if (null == serverMsg || serverMsg.length() < 1 || !serverMsg.contains("&")) {
                    SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:" + xc_robot_serverInstallStr);
                    return false;
                }

                // 服务名字&安装路径
                String[] serviceIpPortArr = serverMsg.split("&");
                // Each item needs exactly one "&". Both "a&b&c" and "a&" are rejected; split drops
                // the trailing empty part of "a&", leaving one element.
                if (serviceIpPortArr.length != 2) {
                    SystemMigrationLogger.info("信创环境迁移，xc_robot_serverInstallStr参数格式异常:" + xc_robot_serverInstallStr);
                    return false;
                }

                String handleInstall = serviceIpPortArr[1];
                String ipportService = serviceIpPortArr[0];

                // Groups service names by install path. "n1&/opt/x,n2&/opt/x" maps /opt/x to
                // "n1_n2", so that path is zipped once, into n1_n2.zip.
                if (null == xcPackageMap || xcPackageMap.size() < 1) {
                    xcPackageMap.put(handleInstall, ipportService);
                } else {
                    if (xcPackageMap.containsKey(handleInstall)) {
                        String value = xcPackageMap.get(handleInstall) + "_" + ipportService;
                        xcPackageMap.put(handleInstall, value);
                    } else {
                        xcPackageMap.put(handleInstall, ipportService);
                    }
                }
            }

            if (xcPackageMap.size() < 1) {
                SystemMigrationLogger.info("信创环境主节点获取不到需要打包的服务信息");
                return false;
            }

            Set<String> installSet = xcPackageMap.keySet();
            // HashMap order is unspecified. The first failure stops the loop, and archives already
            // written stay on disk. This branch neither reads nor updates alreadyPackServer.
            for (String installPath : installSet) {
                String ipPortServerName = xcPackageMap.get(installPath);
                boolean flag = zipMethod(installPath, migration_uuid, ipPortServerName);
                if (!flag) {
                    SystemMigrationLogger.info("打包服务失败:" + (ipPortServerName) + "//停止对其他服务进行打包");
                    zipServerFlag = false;
                    return false;
                }
            }
        } else {
            // 已经打包的文件夹不再打包
            // alreadyPackServer 已经打包过的文件
            List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);

            Set<String> distinctSetInfo = new HashSet<String>();
            if (null != infoList && infoList.size() > 0) {
                for (ServerInfo info : infoList) {
                    // ELK不参与系统迁移
                    String serverType = info.getServertype();
                    // Only E10_ELK is skipped by type here. Install paths mentioning elk, kafka or
                    // zookeeper are also skipped later, inside zipForMigration, which reports
                    // success without writing an archive.
                    if (serverType.equalsIgnoreCase("E10_ELK")) {
                        SystemMigrationLogger.info("elk不参与迁移");
                        continue;
                    }
                    // 环绕服务只备份e10前端和nginx
                    if (serverType.equalsIgnoreCase("around_server")) {
                        // Around-server entries are kept only if the name contains "e10-front" in
                        // any letter case or "nginx" in lower case.
                        if (!info.getServerName().toLowerCase().contains("e10-front") && !info.getServerName().contains("nginx")) {
                            continue;
                        }
                    }

                    // Only the exact string "false" skips weaver-im; null or any other value keeps
                    // it.
                    if ("false".equals(IMMigraitonFlag) && info.getServerName().equals("weaver-im")) {
                        SystemMigrationLogger.info("当前环境IM不支持迁移,参考文档手动迁移IMMigraitonFlag:" + IMMigraitonFlag);
                        continue;
                    }

                    // Keeps one archive per service name in this call, so a second node of the
                    // same service on this IP is skipped.
                    if (distinctSetInfo.size() > 0 && distinctSetInfo.contains(info.getServerName())) {
                        SystemMigrationLogger.info("已经打包该服务，不重复打包同一个服务不同节点");
                        continue;
                    }

                    // gateway服务复制系统服务文件
                    if (info.getServerName().equals("weaver-gateway")) {
                        // Copies the systemd unit into the install directory before zipping, so
                        // the unit file ends up inside the service archive. The copy happens
                        // before the alreadyPackServer check, so it also runs for services that
                        // are skipped, and its result is only logged.
                        String port = info.getServerport();
                        // 系统服务文件名称
                        String fileName = "weaver-gateway_" + port + ".service";
                        String filePath = "/usr/lib/systemd/system/" + fileName;
                        if ((new File(filePath)).exists()) {
                            String destFilePath = info.getInstallPath() + File.separator + fileName;
                            boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                            SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                        }
                    }

                    // open-gateway服务复制系统服务文件
                    if (info.getServerName().equals("weaver-open-gateway")) {
                        String port = info.getServerport();
                        // 系统服务文件名称
                        String fileName = "weaver-open-gateway_" + port + ".service";
                        String filePath = "/usr/lib/systemd/system/" + fileName;
                        if ((new File(filePath)).exists()) {
                            String destFilePath = info.getInstallPath() + File.separator + fileName;
                            boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                            SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                        }
                    }

                    // 判断是否打包过改服务
                    if (null != alreadyPackServer && alreadyPackServer.size() > 0) {
                        if (alreadyPackServer.contains(info.getServerName())) {
                            SystemMigrationLogger.info("已经打包过该服务，不重新打包" + info.getServerName());
                            continue;
                        }
                    }

                    String installPath = info.getInstallPath();

                    String ipPortServerName = info.getIpPortServerName();

                    if (installPath.contains("weaver-im-leveldb-install")) {
                        // 25 is the length of "weaver-im-leveldb-install", so
                        // "/opt/weaver-im-leveldb-install/sub" is cut back to
                        // "/opt/weaver-im-leveldb-install".
                        installPath = installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25);
                    }

                    if (info.getServerName().equals("nginx")) {
                        // Pointing nginx at its build folder makes zipMethod name the archive
                        // build.zip and lets zipForMigration try the shell zip.
                        installPath = installPath + File.separator + "build";
                    }

                    // The name is marked as seen before zipping, but any failure returns at once,
                    // so the mark only matters for later servers in this same call.
                    distinctSetInfo.add(info.getServerName());
                    boolean flag = zipMethod(installPath, migration_uuid, ipPortServerName);
                    if (!flag) {
                        SystemMigrationLogger.info("打包服务失败:" + (info.getIpPortServerName()) + "//停止对其他服务进行打包");
                        zipServerFlag = false;
                        return false;
                    }

                    // 已经打包的文件
                    alreadyPackServer.add(info.getServerName());
                }

            } else {
                // No server records for the IP is not an error. The method falls through, sets
                // zip_robot_path and returns true with no archives.
                SystemMigrationLogger.info("无法根据IP:" + ip + "获取到ServerInfo信息");
            }
        }


        if (zipServerFlag) {
            zip_robot_path = MIGRATION_DIR + File.separator + migration_uuid;
            return true;
        }

        return false;
    }

    // 数据备份文件夹
    public static String BAK_DB_IP_BAK = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + "BakDBSouce";

    /**
     * 备份服务配置文件
     *
     * @param installPath
     * @param serverName
     * @param dataStr
     */
    public boolean bakupReplaceConfig(String installPath, String serverName, String dataStr) {
        // Layout is BAK_DB_IP_BAK/dataStr/source/serverName for the copied files and
        // source/serverName.zip for the archive. Existing files of the same name are overwritten
        // by later runs.
        String parentPath = BAK_DB_IP_BAK + File.separator + dataStr;
        String dir = parentPath + File.separator + "source";
        // 创建需要压缩打包的文件夹
        if (new File(dir).exists() && new File(dir).isDirectory()) {
            SystemMigrationLogger.info("该路径下已经存在，不需要重新创建");
        } else {
            // 不存在重新创建该路径
            boolean createDir = new File(dir).mkdirs();
            if (!createDir) {
                SystemMigrationLogger.info("备份失败，原因是创建文件夹异常:" + dir);
                return false;
            }
        }

        // 找到路径
        String configPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
        String bakPath = dir + File.separator + serverName;

        // 创建bak路径,用来存放备份的路径
        new File(bakPath).mkdirs();

        // intunifyauth-backserver keeps its settings in application.properties, so only that file
        // is backed up for it. Every other service has each entry of config-center copied.
        if (serverName.contains("intunifyauth-backserver")) {
            // 配置文件是使用这个文件进行替换的
            String applicationPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";
            if (!new File(applicationPath).isFile()) {
                SystemMigrationLogger.info("找不到该文件:" + applicationPath);
                return false;
            }
            // 需要替换的配置启动文件
            boolean flag = FileUtil.copyFileUsingFileChannels(applicationPath, bakPath + File.separator + "application.properties");
            if (!flag) {
                SystemMigrationLogger.info("拷贝文件失败：" + applicationPath);
                return flag;
            }
        } else {
            // 备份配置文件，备份路径为
            // installPath/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/

            File dirConfig = new File(configPath);
            // isDirectory is tested first, so listFiles is never called on a non-directory, where
            // it would return null.
            if (!dirConfig.isDirectory() || dirConfig.listFiles().length < 1) {
                // 找不到对应的路径信息
                SystemMigrationLogger.info("备份文件失败，该路径下文件信息异常:" + configPath);
                return false;
            }

            // 需要替换的配置启动文件
            for (File file : dirConfig.listFiles()) {
                boolean flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), bakPath + File.separator + file.getName());
                if (!flag) {
                    SystemMigrationLogger.info("拷贝文件失败：" + file.getAbsolutePath());
                    return false;
                }
            }
        }


        // Zips only when something was copied. An empty backup folder falls through to false.
        if (new File(bakPath).isDirectory() && new File(bakPath).listFiles().length > 0) {
            // 需求备份的数量，打成压缩文件
            String zipName = dir + File.separator + serverName + ".zip";

            boolean flag = this.zipForMigration(bakPath, zipName, bakPath);
            // The isFile check is needed because zipForMigration returns true without writing
            // anything when bakPath contains "zookeeper", "kafka" or "elk".
            if (flag && new File(zipName).isFile()) {
                return true;
            }
            SystemMigrationLogger.info("打包文件夹失败:" + bakPath);
            return false;
        }
        return false;
    }

    /**
     * 备份单体环境的nacos
     *
     * @param sourceNacosPath Conf 路径
     * @return
     */
    public boolean zipStandAloneMethod(String sourceNacosPath, String migration_uuid, String servername) {

        if (!new File(sourceNacosPath).exists()) {
            SystemMigrationLogger.info("单体环境备份nacos失败，路径异常:" + sourceNacosPath);
            return false;
        }

        try {
            String zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData.zip");

            // The E10 server gets nacosData.zip, and any other name gets nacosData_<name>.zip, so
            // several Nacos copies can share one migration folder.
            if (!servername.equals("E10")) {
                zipName = MIGRATION_DIR + File.separator + migration_uuid + File.separator + "nacosData_" + servername + ".zip";
            }
            // 如果不存在这个文件夹则创建
            mkdirMigrationDir(migration_uuid);
            SystemMigrationLogger.info("代理节点开始调用打包sourceNacosPath：" + sourceNacosPath + "//zipName:" + zipName);
            // sourceNacosPath is also the exclusion base. A path containing "elk", "kafka" or
            // "zookeeper" returns true with no archive.
            boolean flag = this.zipForMigration(sourceNacosPath, zipName, sourceNacosPath);
            SystemMigrationLogger.info("打包文件:" + sourceNacosPath);
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份单体Nacos失败：" + e.getMessage());
        }
        return false;
    }


    /**
     * 收集Nacos中的配置信息
     *
     * @param sourcePath
     * @return
     */
    public String collectNacosConfigStandAnlone(String sourcePath) {
        File dirFile = new File(sourcePath);
        if (!dirFile.exists() || !dirFile.isDirectory() || dirFile.listFiles().length < 1) {
            SystemMigrationLogger.info("该路径不存在或者不是一个文件夹或者这个文件夹下面没有文件，不进行收集打包动作");
            return "";
        }

        // Uses one fixed name directly under MIGRATION_DIR, not a per-migration folder, so each
        // call overwrites the previous collection. MIGRATION_DIR must already exist.
        String zipName = MIGRATION_DIR + File.separator + "nacosCoolectForIp.zip";
        try {
            boolean flag = this.zipForMigration(sourcePath, zipName, sourcePath);
            if (flag) {
                return zipName;
            } else {
                SystemMigrationLogger.info("collectNacosConfigStandAnlone打包文件失败sourcePath:" + sourcePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包文件出现异常:" + e.toString());
        }

        return "";
    }

    /**
     * 备份
     *
     * @param installPath
     * @param migration_uuid
     * @param ipPortServerName
     * @return
     */
    public boolean zipMethod(String installPath, String migration_uuid, String ipPortServerName) {

        try {
            // Archives are named after ipPortServerName, so two calls with the same name in one
            // migration overwrite each other.
            String zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + ipPortServerName + ".zip");

            // nginx构建后的产物build
            if (installPath.contains("nginx")) {
                // Any install path with both "nginx" and "build" maps to build.zip, so two such
                // folders in one migration share the name.
                if (installPath.contains("build")) {
                    zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + "build.zip");
                }
            }

            // 如果不存在这个文件夹则创建
            mkdirMigrationDir(migration_uuid);

            // Exceptions from zipForMigration are already caught inside it, so the catch below
            // mainly covers failures in path building or folder creation.
            boolean flag = this.zipForMigration(installPath, zipName, installPath);
            SystemMigrationLogger.info("全系统迁移打包文件:" + flag + ",打包后文件名:" + zipName);
            return flag;

        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("全系统迁移打包文件出现异常:" + ipPortServerName);
            SystemMigrationLogger.info("全系统迁移打包文件失败服务:" + ipPortServerName);
            return false;
        }
    }


    /**
     * 备份路径信息
     */
    public static String MIGRATION_DIR = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration";

    /**
     * 400 * 1024 * 1024 = 419,430,400, which is computed in int and fits below 2^31 before being
     * widened to long.
     */
    private static final long MAX_SIZE_400M = 400 * 1024 * 1024;
    /**
     * 用来添加备份路径
     *
     * @param systemMigrationId 迁移ID
     * @return
     */
    public static synchronized String mkdirMigrationDir(String systemMigrationId) {
        // Synchronized so that concurrent callers do not both race the exists/mkdirs checks. If
        // MIGRATION_DIR exists as a plain file, nothing is created and the id is still returned,
        // which matches its input unchanged.
        if (!new File(MIGRATION_DIR).exists()) {
            new File(MIGRATION_DIR).mkdirs();
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        } else if (new File(MIGRATION_DIR).isDirectory()) {
            if (!new File(MIGRATION_DIR + File.separator + systemMigrationId).exists()) {
                new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
            }
        }
        return systemMigrationId;
    }

    /**
     * 打包JDK17的信息
     *
     * @param jdk17Path
     * @param migration_uuid
     * @return
     */
    public String packageJDK17(String jdk17Path, String migration_uuid) {
        // Does not create the per-migration folder, so mkdirMigrationDir (or another packing call)
        // must run first for the output stream to open.
        String zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + "jdk17.zip");
        boolean flag = this.zipForMigration(jdk17Path, zipName, jdk17Path);
        if (flag) {
            return zipName;
        }
        return "";
    }

    /**
     * nginx备份配置文件
     *
     * @param nginxConfigDir nginx配置文件夹
     * @param migration_uuid 迁移ID
     * @return
     */
    public String packageNginxConfigDir(String nginxConfigDir, String migration_uuid) {
        SystemMigrationLogger.info("nginxConfigDir:" + nginxConfigDir + "//migration_uuid:" + migration_uuid + "//MIGRATION_DIR:" + MIGRATION_DIR);

        // 判断这个路径是否存在 如果不存在需要创建这个路径
        if (!(new File(MIGRATION_DIR + File.separator + migration_uuid).exists())) {
            (new File(MIGRATION_DIR + File.separator + migration_uuid)).mkdirs();
        }

        // The folder was ensured just above, so unlike packageJDK17 this works as a first call for
        // a migration.
        String zipName = (MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip");
        boolean flag = this.zipForMigration(nginxConfigDir, zipName, nginxConfigDir);
        if (flag) {
            return zipName;
        }
        return "";
    }


    /**
     * 打包文件夹
     *
     * @param sourceFolder  要打包的源文件夹
     * @param zipFilePath   压缩文件路径：
     * @param installPath   安装路径
     */
    public boolean zipForMigration(String sourceFolder, String zipFilePath, String installPath) {
        // zookeeper/kafka/elk不处理
        if (installPath.contains("zookeeper") || installPath.contains("kafka") || installPath.contains("elk")) {
            // Returns success without writing any archive, so a caller that needs the file has to
            // check for it separately.
            SystemMigrationLogger.info("ELK类型不处理" + installPath);
            return true;
        }

        // 前端打包时若存在nginx/build目录则改为打包该目录
        if (zipFilePath.contains("front")) {
            // A front-end package is swapped to installPath/nginx/build when that folder exists.
            // For "/opt/e10-front", entries then start with "build/", while exclusions still
            // derive from installPath.
            if (new File(installPath + File.separator + "nginx" + File.separator + "build").exists()) {
                sourceFolder = installPath + File.separator + "nginx" + File.separator + "build";
            }
        }

        // nginx/slb的build特征：路径包含nginx或slb，且包含build
        // 使用Linux zip命令打包，失败则降级到Java打包
        if ((installPath.contains("nginx") && installPath.contains("build")) || (installPath.contains("slb") && installPath.contains("build"))) {
            // The shell route is skipped on Windows. If the shell zip fails, execution falls
            // through to the Java walker, which recreates the output file from scratch.
            if (!SystemUtils.IS_OS_WINDOWS) {
                boolean buildShellPackFlag = this.zipByLinuxCommand(sourceFolder, zipFilePath);
                if (buildShellPackFlag) {
                    SystemMigrationLogger.info("build打包成功，shell命令完成，正在进行其他服务打包，请等待...");
                    return true;
                }
            }
        }

        SystemMigrationLogger.info("开始备份:" + installPath + "路径下文件");
        try (FileOutputStream fos = new FileOutputStream(zipFilePath); ZipOutputStream zos = new ZipOutputStream(fos)) {
            File sourceFile = new File(sourceFolder);
            // Uses the instance getExcludePath, which trims a trailing separator, unlike the
            // static list used by zipForMigrationByMoveDir.
            compressFolderV2(sourceFile, sourceFile.getName(), zos, this.getExcludePath(installPath));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("备份文件出现异常:" + e.getMessage());
            return false;
        }
    }


    /**
     * 判断文件大小是否大于400M
     *
     * @param filePath 文件路径
     * @return true: 大于400M false: 不大于400M或文件不存在
     */
    public static boolean isFileOver400M(String filePath) {
        try {
            // A null or blank path returns false. File.length gives 0 for a missing file, so a
            // missing file also returns false.
            if (filePath == null || filePath.trim().isEmpty()) {
                return false;
            }

            File file = new File(filePath);
            long fileSize = file.length();

            // 400M = 400 * 1024 * 1024 字节
            return fileSize > MAX_SIZE_400M;
        } catch (Exception e) {
            e.printStackTrace();            return false;
        }
    }


    // 初始化需要排除的文件集合
    private Set<String> getExcludePathSet(String[] excludePaths) {
        // An empty set later makes isExcluded return false at once, including for the gateway.log
        // suffix rule.
        if (excludePaths == null || excludePaths.length == 0) {
            return Collections.emptySet();
        }
        // 转换为Set<String>并标准化路径
        return Arrays.stream(excludePaths)
                .map(path -> Paths.get(path).normalize().toString())
                .collect(Collectors.toSet());
    }

    // 递归打包V2
    public void compressFolderV2(File folder, String folderName, ZipOutputStream zos, String[] filesToExclude) throws IOException {
        Set<String> excludePathSet = getExcludePathSet(filesToExclude);
        // Exclusions are compared as strings, so the root and the exclusion entries must both be
        // absolute or both relative for any prefix to match.
        Path rootPath = folder.toPath().normalize();

        // 遍历文件树
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                String filePath = file.normalize().toString();

                // 1. 排除检查
                if (isExcluded(filePath, excludePathSet) || file.getFileName().toString().matches(".*(PreMigrate.tar.gz|\\.bin|\\.dump|hprof)")) {
                    return FileVisitResult.CONTINUE;
                }

                // 2. 过滤大文件bin目录下400M的文件
                if (attrs.size() > MAX_SIZE_400M && filePath.contains("bin") && !filePath.contains("e-monitor")) {
                    SystemMigrationLogger.info("跳过超大文件：" + file + "，大小：" + (attrs.size() / 1024 / 1024) + "MB");
                    return FileVisitResult.CONTINUE; // 跳过当前文件，继续遍历其他文件
                }

                // 3. 计算相对路径
                Path relativePath = rootPath.relativize(file);
                // With root "/opt/svc", folderName "svc" and file "/opt/svc/conf/a.yml", the entry
                // name is "svc/conf/a.yml". Zip entries always use forward slashes. Directories
                // never get entries of their own, so empty folders are not stored.
                String zipEntryName = folderName + "/" + relativePath.toString().replace(File.separatorChar, '/');

                // 4. 使用try-with-resources管理文件流
                try (InputStream fis = Files.newInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zos.putNextEntry(zipEntry);

                    byte[] buffer = new byte[8192];
                    int length;

                    while ((length = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry(); // 确保关闭当前 Zip Entry
                } catch (Exception e) {
                    // A read failure skips just this file; the walk continues and the overall pack
                    // still reports success.
                    SystemMigrationLogger.info("压缩文件失败：" + file + "///" + e.toString());
                    return FileVisitResult.CONTINUE; // 压缩失败跳过当前文件，继续遍历其他文件
                }

                return FileVisitResult.CONTINUE; // 继续遍历下一个文件
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String dirPath = dir.normalize().toString();
                // Skipping the whole subtree avoids reading excluded trees at all. If the root
                // itself is excluded, the archive ends up empty.
                if (isExcluded(dirPath, excludePathSet)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // 为读取失败添加文件路径日志
                SystemMigrationLogger.info("访问文件失败：" + file + "//" + exc.toString());
                // Returning CONTINUE keeps unreadable files, such as ones lacking permissions,
                // from aborting the whole walk.
                return FileVisitResult.CONTINUE; // 避免遍历终止
            }
        });
    }

    /**
     * A match is a plain string prefix. "/opt/e10/logs" excludes "/opt/e10/logs/a.log" and also
     * "/opt/e10/logs_old/x".
     */
    private boolean isExcluded(String path, Set<String> excludePathSet) {
        if (excludePathSet.isEmpty()) {
            return false;
        }
        for (String excludePath : excludePathSet) {
            if (path.startsWith(excludePath)) {
                return true;
            }
        }
        // 额外检查是否以gateway.log结尾
        return path.endsWith("gateway.log");
    }

    /**
     * Uses the same rules as isExcluded but takes an array: a prefix match returns true, and a str
     * ending in "gateway.log" returns true on the first element checked.
     */
    private boolean contains(String[] arr, String str) {
        if (null == arr || arr.length < 1) {
            return false;
        }
        for (String s : arr) {
            if (str.startsWith(s)) {
                return true;
            } else if (str.endsWith("gateway.log")) {
                return true;
            }
        }
        return false;
    }

}
