package weaver.monitor.robot.e10.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.hutool.core.util.ZipUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.systemMigration.service.RobotIpChangeService;
import weaver.monitor.robot.e10.systemMigration.service.ZipFolderService;
import weaver.monitor.rule.common.ui.services.secondev.secDep.JarDepencyAnalyzerWithLazy;

/**
 * e10插件的动作：健康检测、代理节点IP变更、系统迁移打包
 */
public class ActionECology {

    private static Logger logger = LogManager.getLogger(ActionECology.class.getName());

    /**
     * jstack定时任务记录：服务id列表、开始时间、jstack进程pid（均以服务id为key）
     */
    public static List<String> serverList = new CopyOnWriteArrayList<String>();
    public static Map<String, Long> staticTime = new ConcurrentHashMap<String, Long>();
    public static Map<String, Long> staticPid = new ConcurrentHashMap<String, Long>();

    private ActionECology() {
    }

    public static ActionECology getInstance() {
        return ActionECologyHolder.instance;
    }

    private static class ActionECologyHolder {
        private static ActionECology instance = new ActionECology();
    }

    /**
     * 机器人http健康检测：能走到插件即说明http服务与插件加载正常
     */
    public Map<String, Object> robotHttpHealthTest() {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("message", "success");
        return result;
    }

    /**
     * 代理节点IP变更：stage 为 backup / change / rollback
     *
     * @param changeIpMapStr "旧ip:新ip" 以逗号分隔
     */
    public Map<String, Object> robotIpChange(String stage, String bakId, String masterIp, String changeIpMapStr,
                                             String deployMode, String serverJson) {
        RobotIpChangeService service = new RobotIpChangeService();
        Map<String, String> changeIpMap = parseChangeIpMap(changeIpMapStr);
        Map<String, Object> data = new HashMap<>();
        data.put("logFile", RobotIpChangeService.getIpChangeLogFile());
        logger.info("robotIpChange stage={}, bakId={}", stage, bakId);
        if ("backup".equals(stage)) {
            String bakDir = service.backup(bakId, serverJson);
            if (bakDir == null) {
                return buildResult(0, "代理节点备份失败", data);
            }
            data.put("bakDir", bakDir);
            return buildResult(1, "success", data);
        }
        String res;
        if ("change".equals(stage)) {
            res = service.execute(bakId, masterIp, changeIpMap, deployMode, serverJson);
        } else if ("rollback".equals(stage)) {
            res = service.rollback(bakId, changeIpMap, serverJson);
        } else {
            return buildResult(0, "The stage : " + stage + " is not supported", null);
        }
        return buildResult("success".equals(res) ? 1 : 0, res, data);
    }

    private static Map<String, String> parseChangeIpMap(String changeIpMapStr) {
        Map<String, String> changeIpMap = new LinkedHashMap<String, String>();
        if (changeIpMapStr == null) {
            return changeIpMap;
        }
        for (String pair : changeIpMapStr.split(",")) {
            String[] arr = pair.split(":", 2);
            if (arr.length == 2 && arr[0].trim().length() > 0 && arr[1].trim().length() > 0) {
                changeIpMap.put(arr[0].trim(), arr[1].trim());
            }
        }
        return changeIpMap;
    }

    /**
     * 按IP打包本机服务，data 为打包目录
     */
    public Map<String, Object> migrationZipByIp(String ip, String migrationUuid, String xcRobotServerInstallStr, String imMigrationFlag) {
        ZipFolderService zipFolderService = new ZipFolderService();
        boolean flag = zipFolderService.zipFileByIp(ip, migrationUuid, xcRobotServerInstallStr, imMigrationFlag);
        if (flag) {
            return buildResult(1, "success", zipFolderService.zip_robot_path);
        }
        return buildResult(0, "打包服务失败", null);
    }

    public Map<String, Object> nginxPackageLogic(String installPath, String migrationUuid, String nginxZipName) {
        String zipName = new ZipFolderService().nginxPackageLogic(installPath, migrationUuid, nginxZipName);
        return buildPathResult(zipName);
    }

    public Map<String, Object> alreadyPackServer(String alreadyPackServerStr) {
        ZipFolderService.setAlreadyPackServer(alreadyPackServerStr == null ? "" : alreadyPackServerStr);
        return buildResult(1, "success", ZipFolderService.alreadyPackServer);
    }

    /**
     * 打包单体环境nacos，data 为压缩包路径
     */
    public Map<String, Object> migrationStandAloneNacos(String sourceNacosPath, String migrationUuid, String servername) {
        boolean flag = new ZipFolderService().zipStandAloneMethod(sourceNacosPath, migrationUuid, servername);
        if (!flag) {
            return buildResult(0, "打包nacos失败", "");
        }
        String zipName = ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid + File.separator
                + ("E10".equals(servername) ? "nacosData.zip" : "nacosData_" + servername + ".zip");
        return buildResult(1, "success", zipName);
    }

    public Map<String, Object> packageNginxConfigDir(String nginxConfigDir, String migrationUuid) {
        return buildPathResult(new ZipFolderService().packageNginxConfigDir(nginxConfigDir, migrationUuid));
    }

    public Map<String, Object> packageJDK17(String jdk17Path, String migrationUuid) {
        return buildPathResult(new ZipFolderService().packageJDK17(jdk17Path, migrationUuid));
    }

    /**
     * 备份服务配置文件，data 为压缩包路径
     */
    public Map<String, Object> bakupReplaceConfig(String installPath, String serverName, String dataStr) {
        boolean flag = new ZipFolderService().bakupReplaceConfig(installPath, serverName, dataStr);
        if (!flag) {
            return buildResult(0, "备份配置文件失败", "");
        }
        String zipName = ZipFolderService.BAK_DB_IP_BAK + File.separator + dataStr + File.separator + "source"
                + File.separator + serverName + ".zip";
        return buildResult(1, "success", zipName);
    }

    /**
     * 打包文件是否存在，存在时 data 为该路径，否则为空串
     */
    public Map<String, Object> checkZipFileExist(String checkFilePath) {
        if (checkFilePath != null && new File(checkFilePath).isFile()) {
            return buildResult(1, "success", checkFilePath);
        }
        return buildResult(0, "文件不存在", "");
    }

    /**
     * 主节点的 CREATE_JSTACK_TIMES（活跃连接数持续过高）：后台每隔 interval 秒对服务进程打印一次jstack，共 times 次，
     * 追加到 collect/monitor-robot-ecology/thread/服务id 下的文件（每次以jstack打印的时间行开头），并记入jstack定时任务记录；
     * data 为该文件
     */
    public Map<String, Object> createJstackTimes(String serverId, int times, int interval) throws IOException {
        ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
        if (serverInfo == null || serverInfo.getPid() == null) {
            return buildResult(0, "服务进程不存在: " + serverId, null);
        }
        File dir = new File(RuntimeUtil.getAppPath(), "collect/monitor-robot-ecology/thread/" + serverId);
        dir.mkdirs();
        File file = new File(dir, "jstack_" + serverInfo.getServerName() + "_" + serverInfo.getServerport() + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
        // 服务自身JDK的jstack，没有则用PATH上的
        String pid = String.valueOf(serverInfo.getPid());
        String script = "j=\"$(dirname \"$(readlink -f /proc/" + pid + "/exe)\")/jstack\"; [ -x \"$j\" ] || j=jstack; for i in $(seq " + times
                + "); do [ $i -gt 1 ] && sleep " + interval + "; \"$j\" -l " + pid + "; done";
        Process process = new ProcessBuilder("/bin/sh", "-c", script).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(file)).start();
        serverList.add(serverId);
        staticTime.put(serverId, System.currentTimeMillis());
        staticPid.put(serverId, process.pid());
        logger.info("jstack定时任务已启动, 服务:{}, 次数:{}, 间隔:{}s, 文件:{}", serverId, times, interval, file);
        return buildResult(1, "success", file.getAbsolutePath());
    }

    /**
     * 主节点的 RESTART_STATUS（断电自启）：机器重启后 @reboot 行执行的 cmd/restartStatus.sh 写下 /tmp/start.log；
     * 取走该标记（与主节点取走 restart.log 一样只报一次），data 为机器是否刚重启
     */
    public Map<String, Object> restartStatus() {
        return buildResult(1, "success", new File("/tmp/start.log").delete());
    }

    /**
     * 主节点的 mergeNginxAndFrontFlag：nginx 的 build 是目录且多于一个文件时即已与 e10-front 合并（status 1）
     */
    public Map<String, Object> mergeNginxAndFrontFlag(String buildPath) {
        String[] files = new File(buildPath).list();
        if (files != null && files.length > 1) {
            return buildResult(1, "nginx和e10-front已合并", null);
        }
        return buildResult(0, "nginx和e10-front未合并", null);
    }

    /**
     * 主节点的 checkNacosAuthMigration：catalina.sh 中有 Dweaver.framework.configcenter.username 即 nacos 已开启鉴权（status 0）；
     * 文件不存在或没有该配置时未开启（status 1）
     */
    public Map<String, Object> checkNacosAuthMigration(String catalinaFilePath) {
        if (new File(catalinaFilePath).exists() && FileUtil.read(catalinaFilePath).contains("Dweaver.framework.configcenter.username")) {
            return buildResult(0, "nacos已开启鉴权", null);
        }
        return buildResult(1, "nacos未开启鉴权", null);
    }

    /**
     * 主节点的 collectImConfig：把本机的 imConfig.txt 与 fileConfig.properties（app/importantConfig 下，
     * imConfig.txt 不在时取 package/weaver-im-install/config 下的）复制到迁移目录，data 为该目录
     */
    public Map<String, Object> collectImConfig(String migrationUuid) {
        String root = RuntimeUtil.getAppPath() + File.separator;
        String configDir = root + "app" + File.separator + "importantConfig" + File.separator;
        if (!new File(configDir + "imConfig.txt").exists()) {
            configDir = root + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator;
        }
        if (!new File(configDir + "imConfig.txt").exists()) {
            return buildResult(0, "搜集异常，找不到该文件:" + configDir + "imConfig.txt", "");
        }
        String dataPath = ZipFolderService.MIGRATION_DIR + File.separator + ZipFolderService.mkdirMigrationDir(migrationUuid);
        boolean copyImFlag = FileUtil.copyFileUsingFileChannels(configDir + "imConfig.txt", dataPath + File.separator + "imConfig.txt");
        boolean fileConfigFlag = FileUtil.copyFileUsingFileChannels(configDir + "fileConfig.properties", dataPath + File.separator + "fileConfig.properties");
        logger.info("collectImConfig copyImFlag={}, fileConfigFlag={}", copyImFlag, fileConfigFlag);
        return buildResult(1, "success", dataPath);
    }

    /**
     * 主节点的 checkInstallPathDiskSpace 与节点复制的环境检查 checkEnvNodeCopy：建好安装目录（前者的磁盘空间随后由 getDiskSpace 量取）
     */
    public Map<String, Object> checkInstallPathDiskSpace(String installPath) {
        File dir = new File(installPath);
        if (dir.isDirectory() || dir.mkdirs()) {
            return buildResult(1, "success", installPath);
        }
        return buildResult(0, "创建路径失败:" + installPath, null);
    }

    /**
     * 主节点的 dockerMongoData：主节点传来的 installPath/mongodb.zip 解压到 installPath
     */
    public Map<String, Object> dockerMongoUnzip(String installPath) {
        ZipUtil.unzip(installPath + File.separator + "mongodb.zip", installPath);
        return buildResult(1, "success", "mongodb数据处理完成");
    }

    /**
     * 主节点的 handlerBackServerApplication：统一认证后台的 application.properties 改为新的redis地址和端口，文件不存在时无需处理
     */
    public Map<String, Object> handlerBackServerApplication(String appProFilePath, String redisHost, String redisPort) {
        if (!new File(appProFilePath).exists()) {
            return buildResult(1, "找不到application.properties文件，不需要处理", null);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("cas.ticket.registry.redis.host", redisHost);
        map.put("cas.ticket.registry.redis.port", redisPort);
        boolean success = PropUtil.putSafeObjectProperties(appProFilePath, map);
        return buildResult(success ? 1 : 0, success ? "修改成功" : "修改失败", null);
    }

    /**
     * 主节点的 closeNacosAuth：nacos 的 application.properties 关闭鉴权（重启nacos由主节点做）
     */
    public Map<String, Object> closeNacosAuthByMigration(String appProFilePath) {
        if (!new File(appProFilePath).exists()) {
            return buildResult(0, "nacos配置文件不存在，无法关闭nacos的鉴权", null);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nacos.core.auth.caching.enabled", "false");
        map.put("nacos.core.auth.enabled", "false");
        boolean success = PropUtil.putSafeObjectProperties(appProFilePath, map);
        return buildResult(success ? 1 : 0, success ? "修改成功" : "修改失败", null);
    }

    /**
     * 主节点的 checkPortDistinct：catalina.sh 与 server.xml 按行去掉换行拼接后，按主节点同样的截取取出 rpc、tomcat、shutdown 端口
     * （rpc 带结尾空格，shutdown 带结尾引号，tomcat 带开头引号，与主节点的key一致才能比出冲突）；读不到的为 "0"
     */
    public Map<String, Object> migrationPortCheck(String installPath) {
        File catalina = new File(installPath + File.separator + "bin" + File.separator + "catalina.sh");
        File serverxml = new File(installPath + File.separator + "conf" + File.separator + "server.xml");
        String catalinaStr = catalina.isFile() ? String.join("", FileUtil.getLineContend(catalina, null)) : "";
        String serverxmlStr = serverxml.isFile() ? String.join("", FileUtil.getLineContend(serverxml, null)) : "";
        Map<String, Object> data = new HashMap<>();
        Matcher m = Pattern.compile("(Ddubbo.protocol.port=).*?(rpcport).*?(Dweaver)").matcher(catalinaStr);
        data.put("rpc", m.find() ? m.group().substring(m.group().lastIndexOf("=") + 1, m.group().lastIndexOf("-Dwea")) : "0");
        m = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN)").matcher(serverxmlStr);
        data.put("shutdown", m.find() ? m.group().substring(m.group().indexOf("=") + 2, m.group().indexOf("shutd") - 1) : "0");
        m = Pattern.compile("gt.*?(port=).*?(URIEncoding)").matcher(serverxmlStr);
        data.put("tomcatport", m.find() ? m.group().substring(m.group().indexOf("=") + 1, m.group().indexOf("URIEncoding") - 2) : "0");
        return buildResult(1, "success", data);
    }

    /**
     * 主节点的 ScanDbPingCheck 在本机执行的命令（ping），data 为命令输出
     */
    public Map<String, Object> doLinuxShell(String shell) {
        return buildResult(1, "success", UtilShell.doLinuxShellByJava(shell, 30 * 1000L));
    }

    /**
     * 主节点的 ScanLogClear：删除本机器人目录下的 async-profiler 库，data 为是否已删除
     */
    public Map<String, Object> deleteOs() {
        return buildResult(1, "success", FileUtil.del(new File(RuntimeUtil.getAppPath(),
                "app" + File.separator + "async-profiler" + File.separator + "lib" + File.separator + "libasyncProfiler.so")));
    }

    /**
     * 主节点导出版本时的 getDepList：secJarList 中的二开jar按文件名落到本机 libPath 下，存在的逐个做依赖分析；
     * data 为合并后的 jar包名 -> (类名 -> 方法签名列表)
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDepList(String libPath, String secJarList) throws IOException {
        JarDepencyAnalyzerWithLazy analyzer = new JarDepencyAnalyzerWithLazy();
        Map<String, JSONObject> data = new HashMap<>();
        for (String secJar : JSON.parseArray(secJarList, String.class)) {
            File jar = new File(libPath, new File(secJar).getName());
            if (jar.isFile()) {
                for (Map.Entry<String, JSONObject> dep : analyzer.analyzeJar(jar.getPath(), libPath, "", false).entrySet()) {
                    JSONObject classes = data.computeIfAbsent(dep.getKey(), k -> new JSONObject());
                    dep.getValue().forEach((className, methods) ->
                            ((Collection<Object>) classes.computeIfAbsent(className, k -> new LinkedHashSet<>())).addAll((List<?>) methods));
                }
            }
        }
        return buildResult(1, "success", data);
    }

    /**
     * 节点复制源端打包：网关先把系统服务文件复制进安装目录，再以目录名为根把 installPath 打包为
     * MIGRATION_DIR/节点复制目录名/服务名.zip，data 为压缩包路径
     */
    public Map<String, Object> nodeCopyMethod(String serverName, String nodeCopyFileDir, String installPath, String serverPort) {
        File unit = new File("/usr/lib/systemd/system/" + serverName + "_" + serverPort + ".service");
        if (("weaver-gateway".equals(serverName) || "weaver-open-gateway".equals(serverName)) && unit.exists()) {
            FileUtil.copyFileUsingFileChannels(unit.getPath(), installPath + File.separator + unit.getName());
        }
        String zipName = ZipFolderService.MIGRATION_DIR + File.separator + ZipFolderService.mkdirMigrationDir(new File(nodeCopyFileDir).getName())
                + File.separator + serverName + ".zip";
        return buildPathResult(new ZipFolderService().zipForMigrationByMoveDir(installPath, zipName, installPath) ? zipName : "");
    }

    /**
     * 节点复制传输前删除目标位置上已有的同名压缩包
     */
    public Map<String, Object> nodeCopyClearBeforeTrans(String checkFilePath) {
        File file = new File(checkFilePath);
        if (file.exists() && !file.delete()) {
            return buildResult(0, "删除文件失败:" + checkFilePath, null);
        }
        return buildResult(1, "success", checkFilePath);
    }

    /**
     * 节点复制目标端（同主节点的 masterHandle）：把压缩包解压到 installPath，新目录为 installPath/源目录名（weaver-im 为源目录），
     * 按新端口、新目录与本机IP改写启动文件，创建 logs 并赋755权限；data 为新目录，失败时为原因
     */
    public Map<String, Object> robotCopyNodeHandle(String installPath, String zipFileName, String serverPort, String javaPath, String serverName,
                                                   String soucePort, String sourceInstallPath, String sourceIp) {
        if (!new File(zipFileName).isFile()) {
            return buildResult(0, "节点复制失败", "找不到该文件" + zipFileName + ",请联系管理员");
        }
        String sourcePath = new File(sourceInstallPath).getPath();
        String nowPath = "weaver-im".equals(serverName) ? sourcePath : new File(installPath, new File(sourcePath).getName()).getPath();
        ZipUtil.unzip(zipFileName, installPath);
        if (!new File(nowPath).isDirectory()) {
            return buildResult(0, "节点复制失败", "无法获取解压后的文件信息:" + nowPath);
        }
        Map<String, String> ipMap = new LinkedHashMap<String, String>();
        ipMap.put("dubbo.protocol.host=" + sourceIp, "dubbo.protocol.host=" + IPUtil.getInnerIp());
        if (serverName.contains("gateway")) {
            // 网关：系统服务文件按新端口复制一份，与启停脚本一起改路径、端口与dubbo地址，再装入systemd
            File unit = new File(nowPath, serverName + "_" + soucePort + ".service");
            File nowUnit = new File(nowPath, serverName + "_" + serverPort + ".service");
            if (unit.isFile() && !unit.equals(nowUnit)) {
                FileUtil.copyFileUsingFileChannels(unit.getPath(), nowUnit.getPath());
            }
            for (String name : new String[]{"regist.sh", "start.sh", "stop.sh", nowUnit.getName()}) {
                String file = nowPath + File.separator + name;
                if (!new File(file).isFile()) {
                    if ("start.sh".equals(name) || "stop.sh".equals(name)) {
                        return buildResult(0, "节点复制失败", "该文件找不到，" + file + "，严重异常，请联系管理员");
                    }
                    continue;
                }
                ZipFolderService.replaceFileStr(file, sourcePath, nowPath);
                replacePort(file, soucePort, serverPort);
                RobotIpChangeService.replaceFileIpAll(file, ipMap);
            }
            if (nowUnit.isFile() && FileUtil.copyFileUsingFileChannels(nowUnit.getPath(), "/lib/systemd/system/" + nowUnit.getName())) {
                UtilShell.doLinuxShellByJava("systemctl daemon-reload", 60 * 1000L);
            }
        } else if (!serverName.contains("weaver-im")) {
            String catalina = nowPath + "/bin/catalina.sh";
            String serverXml = nowPath + "/conf/server.xml";
            if (!new File(catalina).isFile()) {
                return buildResult(0, "节点复制失败", "无法获取解压后的文件信息:" + catalina);
            }
            // dubbo端口在本机被占用时每次后移11，直到空闲
            Matcher dubbo = Pattern.compile("-Ddubbo\\.protocol\\.port=(\\d+)").matcher(FileUtil.read(catalina));
            if (dubbo.find()) {
                int port = Integer.parseInt(dubbo.group(1));
                int free = port;
                while (!UtilShell.doLinuxShellByJava("lsof -t -i :" + free + " 2>/dev/null", 30 * 1000L).isEmpty()) {
                    free += 11;
                }
                if (free != port) {
                    ZipFolderService.replaceRpc(free, catalina);
                }
            }
            ZipFolderService.replaceShutDown(-1, serverXml);
            ipMap.put("weaver.escheduler.executor.ip=" + sourceIp, "weaver.escheduler.executor.ip=" + IPUtil.getInnerIp());
            boolean replaced = replacePort(catalina, soucePort, serverPort)
                    && ZipFolderService.replaceFileStr(catalina, sourcePath, nowPath)
                    && "success".equals(RobotIpChangeService.replaceFileIpAll(catalina, ipMap));
            replacePort(serverXml, soucePort, serverPort);
            ZipFolderService.replaceFileStr(nowPath + "/bin/startup.sh", sourcePath, nowPath);
            if (!replaced) {
                return buildResult(0, "节点复制失败", "替换catalina.sh中的端口、路径或dubbo地址失败:" + catalina);
            }
            List<String> lines = FileUtil.readUtf8Lines(catalina);
            lines.removeIf(line -> line.trim().startsWith("export JAVA_HOME="));
            lines.add(!lines.isEmpty() && lines.get(0).startsWith("#!") ? 1 : 0, "export JAVA_HOME=" + javaPath);
            FileUtil.writeUtf8Lines(lines, catalina);
        }
        new File(nowPath, "logs").mkdirs();
        UtilShell.doLinuxShellByJava("chmod -R 755 '" + nowPath.replace("'", "'\\''") + "'", 60 * 1000L);
        return buildResult(1, "success", nowPath);
    }

    /**
     * 节点复制结束后把源服务目录改名为 installPath_bak_dataStr 移开；主节点按返回中的“重命名文件夹成功”判断
     */
    public Map<String, Object> renameServerInstallPath(String installPath, String dataStr) {
        File source = new File(installPath);
        File target = new File(source.getPath() + "_bak_" + dataStr);
        if (source.renameTo(target)) {
            return buildResult(1, "重命名文件夹成功", target.getPath());
        }
        return buildResult(0, "重命名文件夹失败:" + installPath, null);
    }

    private Map<String, Object> buildPathResult(String path) {
        if (path == null || path.length() < 1) {
            return buildResult(0, "打包失败", "");
        }
        return buildResult(1, "success", path);
    }

    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * 只替换独立出现的端口（前后不是数字或"点+数字"），不改动其它数字或地址中相同的数字
     */
    private static boolean replacePort(String filePath, String sourcePort, String targetPort) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.ISO_8859_1);
            text = text.replaceAll("(?<![\\d.])" + Pattern.quote(sourcePort) + "(?!\\d|\\.\\d)", Matcher.quoteReplacement(targetPort));
            Files.write(Paths.get(filePath), text.getBytes(StandardCharsets.ISO_8859_1));
            return true;
        } catch (Exception e) {
            logger.error("替换端口失败:" + filePath, e);
            return false;
        }
    }
}
