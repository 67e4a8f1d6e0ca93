/*
 * Backs up, rewrites and restores the IP addresses held in a proxy node's own properties,
 * /etc/hosts and each listed service's configuration files. backup copies those files into a
 * directory keyed by bakId, execute rewrites the live copies from an old-to-new IP map, and
 * rollback copies the backed-up files back over them, so rollback only has something to restore
 * when it gets the same bakId and service list that backup used. The service list arrives as a
 * JSON array of name/path pairs, and substrings of each name choose which files are touched. IPs
 * in files are replaced byte by byte, only where the match stands alone, while /etc/hosts is
 * edited with sed through a shell helper. Every step appends to a local change log and to
 * SystemMigrationLogger.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 机器人代理节点 IP 变更服务
 *
 * <p>代理节点的备份 / 执行 / 回退实现：替换节点自身 properties、/etc/hosts
 * 以及各服务的配置中心、nginx conf.d、中间件配置中的 IP。</p>
 */
public class RobotIpChangeService {

    /**
     * These paths are resolved once, when the class loads, from the robot root path and the resin
     * home; nothing later in the class can change them.
     */
    private static final String ROBOT_APP_PATH = HelperRobot.getInstance().getRobotRootPath();
    private static final String ROBOT_PROP = ROBOT_APP_PATH + File.separator + "conf" + File.separator + "robot.properties";
    private static final String ROBOT_PER_PROP = ROBOT_APP_PATH + File.separator + "conf" + File.separator + "robot-per.properties";
    private static final String NETTY_PROP = ROBOT_APP_PATH + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "netty.properties";
    /**
     * This suffix is only used to name the /etc/hosts copy inside the backup directory, and backup
     * and rollback must build that name the same way.
     */
    private static final String BAK_SUFFIX = ".changeIpBak";
    private static final String IP_CHANGE_LOG_FILE = HelperRobot.getInstance().getRobotResinHome() + File.separator + "log" + File.separator + "changeIp.log";

    /**
     * IP 变更日志文件路径
     */
    public static String getIpChangeLogFile() {
        return IP_CHANGE_LOG_FILE;
    }

    /**
     * This is called on every log line. It falls back to the bare label when the inner-IP lookup
     * throws or returns a blank value, so a failed lookup never stops logging.
     */
    private static String localNodeLabel() {
        String ip = "";
        try {
            ip = IPUtil.getInnerIp();
        } catch (Exception e) {
            // ignore
        }
        return (ip == null || ip.trim().length() < 1) ? "代理节点" : ("代理节点 " + ip.trim());
    }

    /**
     * 日志：写入到代理节点本地 ip 变更日志文件 + {@link SystemMigrationLogger}。
     */
    private static void log(String content) {
        // Each message goes to both sinks, the shared migration logger first and then the
        // node-local change log file.
        SystemMigrationLogger.info(content);
        writeIpChangeLog("INFO", content);
    }

    /**
     * The log file is opened in append mode on each call, and its parent directory is created when
     * missing. Failures are only printed, so a log write never aborts a backup, change or
     * rollback.
     */
    private static void writeIpChangeLog(String level, String content) {
        PrintWriter pw = null;
        try {
            File logFile = new File(IP_CHANGE_LOG_FILE);
            File parentDir = logFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            pw = new PrintWriter(new FileWriter(logFile, true));
            // A new SimpleDateFormat is built per call, because that class is not thread-safe and
            // must not be shared between callers.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            pw.println("### [" + time + "] [" + level + "] [节点:" + localNodeLabel() + "] " + content);
            pw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * 获取 IP 变更的备份目录。
     *
     * @param bakId 备份 id
     */
    public static String getBakDir(String bakId) {
        // Layout is MIGRATION_DIR/changeIpBak/<bakId>. Both backup and rollback derive the
        // directory here, so a rollback only finds files written under the identical bakId.
        return ZipFolderService.MIGRATION_DIR + File.separator + "changeIpBak" + File.separator + bakId;
    }

    /**
     * 备份机器人的配置与脚本。
     *
     * @param bakId      备份 id
     * @param serverJson JSONArray 的字符串，每个元素含 name、path
     * @return 备份目录，null 表示失败
     */
    public String backup(String bakId, String serverJson) {
        // The backup tree holds conf/ for the three node property files, hosts.changeIpBak, and
        // server/<safeName>/ with config-center, conf.d, middleware, das.properties, catalina
        // scripts, regist.sh and run.txt for each service.
        try {
            String bakDir = getBakDir(bakId);
            FileUtil.mkdir(bakDir);
            log("[IP变更] 代理节点开始备份，目录：" + bakDir);

            // 机器人自身的 properties + hosts
            copyIfExist(ROBOT_PROP, bakDir + File.separator + "conf" + File.separator + "robot.properties");
            copyIfExist(ROBOT_PER_PROP, bakDir + File.separator + "conf" + File.separator + "robot-per.properties");
            copyIfExist(NETTY_PROP, bakDir + File.separator + "conf" + File.separator + "netty.properties");
            // On Windows /etc/hosts is not backed up. The target path is wrapped in single quotes
            // with embedded quotes escaped, so spaces in the backup path survive the shell.
            if (!SystemUtils.IS_OS_WINDOWS) {
                execQuiet("cp -f /etc/hosts '" + shellEscape(bakDir + File.separator + "hosts" + BAK_SUFFIX) + "'");
            }

            // A blank or unparsable serverJson yields an empty list, so only the node's own files
            // and hosts get backed up.
            List<ServerEntry> servers = parseServerJson(serverJson);
            for (ServerEntry server : servers) {
                // safeName keeps the service name to one directory level, and rollback rebuilds
                // this exact path from the same name to find the files.
                String serverBak = bakDir + File.separator + "server" + File.separator + safeName(server.name) + File.separator;
                FileUtil.mkdir(serverBak);
                // 配置中心目录
                String configCenter = configCenterPath(server.path);
                if (new File(configCenter).isDirectory()) {
                    // The whole directory tree is copied with overwrite enabled, so repeating a
                    // backup under the same bakId replaces earlier copies.
                    FileUtil.copyContent(new File(configCenter), new File(serverBak + "config-center"), true);
                }
                // conf.d
                String confd = server.path + File.separator + "conf.d";
                if (new File(confd).isDirectory()) {
                    FileUtil.copyContent(new File(confd), new File(serverBak + "conf.d"), true);
                }
                // 中间件配置（tongweb.xml / domain.xml / external.vmoptions / catalina / das.properties / regist.sh / run.txt）
                String mw = middlewareConfigPath(server.path, server.name);
                if (mw != null && new File(mw).isFile()) {
                    FileUtil.copy(new File(mw), new File(serverBak + "middleware"), true);
                }
                String das = dasPropertiesPath(server.path);
                if (das != null && new File(das).isFile()) {
                    FileUtil.copy(new File(das), new File(serverBak + "das.properties"), true);
                }
                // Both catalina variants are copied when present, whatever the OS; rollback later
                // restores only the one matching the current OS.
                copyIfExist(server.path + File.separator + "bin" + File.separator + "catalina.sh",
                        serverBak + "catalina.sh");
                copyIfExist(server.path + File.separator + "bin" + File.separator + "catalina.bat",
                        serverBak + "catalina.bat");
                copyIfExist(server.path + File.separator + "script" + File.separator + "regist.sh",
                        serverBak + "regist.sh");
                copyIfExist(server.path + File.separator + "run.txt", serverBak + "run.txt");
            }
            log("[IP变更] 代理节点备份完成：" + bakDir);
            return bakDir;
        } catch (Exception e) {
            log("[IP变更] 代理节点备份失败：" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 执行机器人的 IP 变更。
     *
     * @param bakId      备份 id
     * @param masterIp   主节点 IP（仅记录日志）
     * @param changeIpMap ip 映射 {旧ip:新ip}
     * @param deployMode 部署模式
     * @param serverJson JSONArray 的字符串
     * @return "success" 表示成功，否则为失败原因
     */
    public String execute(String bakId, String masterIp, Map<String, String> changeIpMap, String deployMode, String serverJson) {
        // Errors are collected rather than thrown, so each later step still runs after an earlier
        // one fails. They are joined into the return value at the end.
        List<String> errors = new ArrayList<String>();
        // An empty or null map returns a message at once, before any file is read or changed.
        if (changeIpMap == null || changeIpMap.isEmpty()) {
            return "未获取到 IP 变更映射关系";
        }
        log("[IP变更] 代理节点开始执行，bakId=" + bakId + "，masterIp=" + masterIp + "，模式=" + deployMode + "，映射=" + changeIpMap);

        // 1. 替换机器人自身的 properties
        try {
            // replaceFileIpAll reports "success" for a missing file, so an absent property file
            // adds no error.
            String[] nodeProps = {ROBOT_PROP, ROBOT_PER_PROP, NETTY_PROP};
            for (String prop : nodeProps) {
                String res = replaceFileIpAll(prop, changeIpMap);
                if (!"success".equals(res)) {
                    errors.add(res);
                }
            }
            log("[IP变更] 已更新 robot.properties / robot-per.properties / netty.properties");
        } catch (Exception e) {
            errors.add("更新节点自身 properties 失败：" + e.toString());
        }

        // 2. 修改 hosts
        if (!SystemUtils.IS_OS_WINDOWS) {
            for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                try {
                    execQuiet("sed -i 's/\\(^\\|[^0-9.]\\)" + shellEscape(sedRegexEscape(entry.getKey())) + "\\([^0-9.]\\|$\\)/\\1"
                            + shellEscape(sedReplacementEscape(entry.getValue())) + "\\2/g' /etc/hosts");
                } catch (Exception e) {
                    errors.add("/etc/hosts 替换失败（" + entry.getKey() + "）：" + e.toString());
                }
            }
            log("[IP变更] 已更新 /etc/hosts");
        }

        // 3. 逐个服务改 ip
        List<ServerEntry> servers = parseServerJson(serverJson);
        for (ServerEntry server : servers) {
            try {
                // A name containing rabbitmq is handled wholly by changeRabbitMq, which only logs
                // its own problems. continue skips the generic config steps below.
                if (server.name.contains("rabbitmq")) {
                    changeRabbitMq(server.path, changeIpMap);
                    continue;
                }
                // For names containing nginx, only the conf.d directory is rewritten.
                if (server.name.contains("nginx")) {
                    String confd = server.path + File.separator + "conf.d";
                    if (new File(confd).isDirectory() && !failed(errors, replaceDirIpAll(confd, changeIpMap))) {
                        log("[IP变更] nginx conf.d 已替换：" + confd);
                    }
                    continue;
                }
                // The error count before this service's steps lets the completion line be logged
                // only when none of them added an error.
                int errorCount = errors.size();
                // 配置中心目录批量替换
                String configCenter = configCenterPath(server.path);
                if (new File(configCenter).isDirectory()) {
                    // replaceDirIpAll stops at the first file that fails, so files later in that
                    // tree stay unchanged.
                    failed(errors, replaceDirIpAll(configCenter, changeIpMap));
                }
                // gateway 注册脚本
                if (server.name.contains("gateway")) {
                    // regist.sh is rewritten only for services whose name contains gateway.
                    failed(errors, replaceFileIpAll(server.path + File.separator + "script" + File.separator + "regist.sh", changeIpMap));
                }
                // 中间件自身配置
                String mw = middlewareConfigPath(server.path, server.name);
                // The returned path may point to a missing file; replaceFileIpAll then logs a skip
                // and reports success.
                if (mw != null && !failed(errors, replaceFileIpAll(mw, changeIpMap))) {
                    log("[IP变更] 中间件配置已替换：" + mw);
                }
                String das = dasPropertiesPath(server.path);
                // dasPropertiesPath is non-null whenever the install path has a parent, so the
                // existence check is left to replaceFileIpAll.
                if (das != null) {
                    failed(errors, replaceFileIpAll(das, changeIpMap));
                }
                if (errors.size() == errorCount) {
                    log("[IP变更] 服务 " + server.name + " 处理完成");
                }
            } catch (Exception e) {
                errors.add("服务 " + server.name + " 处理失败：" + e.toString());
            }
        }

        // Errors come back joined even when other steps succeeded. Nothing is undone here, and
        // already rewritten files stay changed.
        if (!errors.isEmpty()) {
            return String.join("；", errors);
        }
        log("[IP变更] 代理节点执行完成");
        return "success";
    }

    /**
     * 回退机器人 IP 变更（用备份覆盖）。
     *
     * @param bakId      备份 id
     * @param changeIpMap ip 映射（未使用）
     * @param serverJson JSONArray 的字符串
     * @return "success" 表示成功，否则为失败原因
     */
    public String rollback(String bakId, Map<String, String> changeIpMap, String serverJson) {
        // Rollback refuses to run without the backup directory created by backup() for this bakId.
        String bakDir = getBakDir(bakId);
        if (!new File(bakDir).exists()) {
            return "代理节点找不到备份目录：" + bakDir;
        }
        List<String> errors = new ArrayList<String>();
        log("[IP变更] 代理节点开始回退，备份目录：" + bakDir);
        try {
            // restore skips any file that has no backup copy, so files absent at backup time keep
            // their current content.
            restore(bakDir + File.separator + "conf" + File.separator + "robot.properties", ROBOT_PROP);
            restore(bakDir + File.separator + "conf" + File.separator + "robot-per.properties", ROBOT_PER_PROP);
            restore(bakDir + File.separator + "conf" + File.separator + "netty.properties", NETTY_PROP);
            File hostsBak = new File(bakDir + File.separator + "hosts" + BAK_SUFFIX);
            // The hosts copy is restored only when it exists and the OS is not Windows, which
            // mirrors the condition used when it was written.
            if (hostsBak.exists() && !SystemUtils.IS_OS_WINDOWS) {
                execQuiet("cp -f '" + shellEscape(hostsBak.getAbsolutePath()) + "' /etc/hosts");
                log("[IP变更] 已还原 /etc/hosts");
            }

            List<ServerEntry> servers = parseServerJson(serverJson);
            for (ServerEntry server : servers) {
                String serverBak = bakDir + File.separator + "server" + File.separator + safeName(server.name) + File.separator;
                try {
                    // 配置中心
                    if (new File(serverBak + "config-center").isDirectory()) {
                        FileUtil.copyContent(new File(serverBak + "config-center"), new File(configCenterPath(server.path)), true);
                    }
                    // conf.d
                    if (new File(serverBak + "conf.d").isDirectory()) {
                        FileUtil.copyContent(new File(serverBak + "conf.d"), new File(server.path + File.separator + "conf.d"), true);
                    }
                    // 中间件
                    String mw = middlewareConfigPath(server.path, server.name);
                    if (mw != null) {
                        restore(serverBak + "middleware", mw);
                    }
                    String das = dasPropertiesPath(server.path);
                    if (das != null) {
                        restore(serverBak + "das.properties", das);
                    }
                    // Only the catalina script for the current OS is restored, even though backup
                    // copies both when present.
                    String catalina = server.path + File.separator + "bin" + File.separator
                            + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh");
                    restore(serverBak + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh"), catalina);
                    restore(serverBak + "regist.sh", server.path + File.separator + "script" + File.separator + "regist.sh");
                    String runTxt = server.path + File.separator + "run.txt";
                    restore(serverBak + "run.txt", runTxt);
                    // rabbitmq：与变更时一样按还原的 run.txt 重新创建容器
                    if (server.name.contains("rabbitmq") && new File(serverBak + "run.txt").isFile() && !SystemUtils.IS_OS_WINDOWS) {
                        // The semicolon makes the script run even when removing the container
                        // fails, for example when no container of that name exists.
                        execQuiet("docker rm -f rabbitmq; sh '" + shellEscape(runTxt) + "'");
                        log("[IP变更] rabbitmq 已按 run.txt 重启");
                    }
                } catch (Exception e) {
                    errors.add("服务 " + server.name + " 回退失败：" + e.toString());
                }
            }
            log("[IP变更] 代理节点回退完成");
        } catch (Exception e) {
            log("[IP变更] 代理节点回退失败：" + e.toString());
            e.printStackTrace();
            return "代理节点回退失败：" + e.toString();
        }
        return errors.isEmpty() ? "success" : String.join("；", errors);
    }

    /**
     * 从备份目录还原单个文件到目标位置，备份文件不存在时不处理。
     *
     * @param bakFile    备份文件路径
     * @param targetFile 目标文件路径
     */
    private static void restore(String bakFile, String targetFile) {
        // The backup must be a regular file; a directory or missing path is skipped silently and
        // is not logged as restored.
        File bak = new File(bakFile);
        if (!bak.exists() || !bak.isFile()) {
            return;
        }
        FileUtil.copy(bak, new File(targetFile), true);
        log("[IP变更] 已还原：" + targetFile);
    }

    /**
     * 将文件复制到备份目录对应位置（文件存在才复制）。
     *
     * @param src  源文件
     * @param dest 备份目标文件
     */
    private static void copyIfExist(String src, String dest) {
        // Only regular files are copied, and with overwrite enabled an existing backup copy is
        // replaced.
        File file = new File(src);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        FileUtil.copy(file, new File(dest), true);
    }

    /** 结果不是 "success" 时记入 errors，返回是否失败 */
    private static boolean failed(List<String> errors, String res) {
        // Any result other than the exact string "success" counts as an error message and is added
        // to the list.
        if ("success".equals(res)) {
            return false;
        }
        errors.add(res);
        return true;
    }

    /**
     * Both separator kinds become underscores, so a name like "a/b" stays a single folder "a_b"
     * under server/.
     */
    private static String safeName(String name) {
        return name == null ? "unknown" : name.replace("/", "_").replace("\\", "_");
    }

    /** 转义单引号，使文本可安全放入 shell 单引号字符串中 */
    private static String shellEscape(String text) {
        // Each quote becomes '\'' (close quote, escaped quote, reopen), so a'b becomes a'\''b
        // inside a single-quoted shell string. String.valueOf turns null into the text "null".
        return String.valueOf(text).replace("'", "'\\''");
    }

    /** 转义 sed 正则中的特殊字符，使文本按字面匹配 */
    private static String sedRegexEscape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '\n') {
                sb.append("\\n");
                continue;
            }
            if ("\\/.[]*^$".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** 转义 sed 替换文本中的特殊字符，使文本按字面写入 */
    private static String sedReplacementEscape(String text) {
        // "&" would insert the matched text and "/" would end the expression, so both are escaped
        // along with backslash and newline.
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '\\' || c == '/' || c == '&' || c == '\n') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 配置中心目录（ROOT/WEB-INF/classes/weaver/config/config-center）
     *
     * @param installPath 安装路径
     */
    private static String configCenterPath(String installPath) {
        // Returning "" makes the later new File("").isDirectory() checks false, so the
        // config-center steps are skipped for a blank path.
        if (installPath == null || installPath.length() < 1) {
            return "";
        }
        return installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
                + File.separator + "classes" + File.separator + "weaver" + File.separator + "config"
                + File.separator + "config-center";
    }

    /**
     * das.properties 路径（服务目录上一级 middleware/aas/nodes/...）
     */
    private static String dasPropertiesPath(String installPath) {
        // The path is built from the install path's parent; for /opt/x/svc it is
        // /opt/x/middleware/aas/nodes/localhost-mydomain/agent/das.properties.
        File parent = new File(installPath).getParentFile();
        if (parent == null) {
            return null;
        }
        return parent.getAbsolutePath() + File.separator + "middleware" + File.separator + "aas" + File.separator
                + "nodes" + File.separator + "localhost-mydomain" + File.separator + "agent" + File.separator + "das.properties";
    }

    /**
     * 根据平台/服务名称获取中间件自身的配置文件路径。
     *
     * @param installPath 服务安装路径
     * @param serverName  服务名称
     * @return 配置文件完整路径，不支持的中间件返回 null
     */
    private static String middlewareConfigPath(String installPath, String serverName) {
        if (installPath == null || installPath.length() < 1) {
            return null;
        }
        // 由服务安装路径的上一级目录派生中间件配置路径
        File parentFile = new File(installPath).getParentFile();
        if (parentFile == null) {
            return null;
        }
        String parent = parentFile.getAbsolutePath();
        // Names containing this fragment all map to the one fixed domain folder name; any other
        // name is used as is.
        String domainName = (serverName != null && serverName.contains("weaver-intunifyauth-backserver"))
                ? "weaver-intunifyauth-backserver-service" : serverName;
        // The platform checks run in this order and the first true one decides the file, so an
        // environment matching several checks gets the earliest.
        if (PlatformConfigHelper.isTongWeb()) {
            return parent + File.separator + "middleware" + File.separator + "domains" + File.separator + domainName
                    + File.separator + "bin" + File.separator + "external.vmoptions";
        } else if (PlatformConfigHelper.isTongWeb8()) {
            return parent + File.separator + "middleware" + File.separator + "domains" + File.separator + domainName
                    + File.separator + "conf" + File.separator + "tongweb.xml";
        } else if (PlatformConfigHelper.isAasV10()) {
            return parent + File.separator + "middleware" + File.separator + "aas" + File.separator + "domains"
                    + File.separator + "mydomain" + File.separator + "config" + File.separator + "domain.xml";
        } else if (PlatformConfigHelper.isINFORV10()) {
            return parent + File.separator + "middleware" + File.separator + "as" + File.separator + "domains"
                    + File.separator + "domain1" + File.separator + "config" + File.separator + "domain.xml";
        } else if (PlatformConfigHelper.isTomcat()) {
            // Unlike the other branches, this path lies inside the install path itself, choosing
            // the script by OS.
            return installPath + File.separator + "bin" + File.separator
                    + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh");
        } else {
            // For an unsupported platform, a skip is logged and null is returned, so callers leave
            // the middleware file alone.
            log("[IP变更] 当前中间件不支持直接改配置文件，跳过 JVM 参数修改：" + serverName);
        }
        return null;
    }

    /**
     * 处理 rabbitmq：追加 dockermq 的 hosts 记录，并按 run.txt 重新创建容器。
     */
    private void changeRabbitMq(String installPath, Map<String, String> changeIpMap) {
        try {
            StringBuilder hosts = new StringBuilder();
            for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                hosts.append(entry.getValue()).append(" dockermq").append(entry.getValue().replace(".", "")).append("\\n");
            }
            if (hosts.length() > 0 && !SystemUtils.IS_OS_WINDOWS) {
                for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                    String hostName = "dockermq" + entry.getValue().replace(".", "");
                    execQuiet("grep -qw '" + shellEscape(hostName) + "' /etc/hosts || printf '"
                            + shellEscape(entry.getValue() + " " + hostName + "\\n") + "' >> /etc/hosts");
                }
            }
            File runTxt = new File(installPath + File.separator + "run.txt");
            if (runTxt.isFile()) {
                // 将 run.txt 中旧的 dockermq 主机名换成新的后重新创建容器
                Map<String, String> hostNameMap = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        hostNameMap.put("dockermq" + entry.getKey().replace(".", ""), "dockermq" + entry.getValue().replace(".", ""));
                    }
                }
                replaceFileIpAll(runTxt.getAbsolutePath(), hostNameMap);
                // The old container is removed, and the edited run.txt is run through sh to create
                // it again.
                execQuiet("docker rm -f rabbitmq; sh '" + shellEscape(runTxt.getAbsolutePath()) + "'");
                log("[IP变更] rabbitmq 已按 run.txt 重启");
            }
        } catch (Exception e) {
            log("[IP变更] rabbitmq 处理异常：" + e.toString());
        }
    }

    /**
     * 替换文件中指定的 ip 为新的 ip。
     *
     * <p>基于 {@link FileUtil#readBytes}/{@link FileUtil#writeBytes} 按字节全文替换，
     * 不转码、不拆行，保留文件原有的编码与换行符。</p>
     *
     * @param filePath   文件路径
     * @param changeIpMap ip 映射 {旧ip:新ip}
     * @return "success" 表示成功，否则为失败原因
     */
    public static String replaceFileIpAll(String filePath, Map<String, String> changeIpMap) {
        // A blank path or an empty map is treated as success with nothing written.
        if (filePath == null || filePath.trim().length() < 1 || changeIpMap == null || changeIpMap.isEmpty()) {
            return "success";
        }
        File file = new File(filePath);
        // A missing file counts as success, so optional config files never fail the caller.
        if (!file.isFile()) {
            log("[IP变更] 文件不存在，跳过：" + filePath);
            return "success";
        }
        byte[] content;
        try {
            content = FileUtil.readBytes(file);
        } catch (Exception e) {
            log("[IP变更] 读取文件失败：" + filePath + "，" + e.toString());
            return "读取文件失败：" + filePath;
        }
        byte[] result = content;
        StringBuilder detail = new StringBuilder();
        for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
            String sourceIp = entry.getKey();
            String targetIp = entry.getValue();
            // Pairs with a null or blank side are skipped, and both sides are trimmed before being
            // encoded as UTF-8.
            if (sourceIp == null || targetIp == null || sourceIp.trim().length() < 1 || targetIp.trim().length() < 1) {
                continue;
            }
            byte[] sourceBytes = sourceIp.trim().getBytes(StandardCharsets.UTF_8);
            if (indexOfBytes(result, sourceBytes) < 0) {
                continue;
            }
            byte[] targetBytes = targetIp.trim().getBytes(StandardCharsets.UTF_8);
            result = replaceBytes(result, sourceBytes, targetBytes);
            detail.append(sourceIp).append("->").append(targetIp).append(" ");
        }
        // When no pair matched, the file is not written at all, so its bytes and timestamp stay
        // untouched.
        if (detail.length() == 0) {
            log("[IP变更] 文件不含待替换 IP，跳过：" + filePath);
            return "success";
        }
        try {
            FileUtil.writeBytes(result, file);
            log("[IP变更] 已替换 " + filePath + "：" + detail.toString().trim());
        } catch (Exception e) {
            log("[IP变更] 写回文件失败：" + filePath + "，" + e.toString());
            return "写入文件失败：" + filePath;
        }
        return "success";
    }

    /** 在 content 中查找 source 字节序列的首次出现位置，未找到返回 -1 */
    private static int indexOfBytes(byte[] content, byte[] source) {
        return indexOfBytesFrom(content, source, 0);
    }

    /** 在 content 中从 from 起查找 source 字节序列的首次出现位置，未找到返回 -1 */
    private static int indexOfBytesFrom(byte[] content, byte[] source, int from) {
        // An empty source returns -1, which keeps replaceBytes from matching at every position.
        if (content == null || source == null || source.length == 0 || content.length < source.length) {
            return -1;
        }
        int max = content.length - source.length;
        // This is a plain byte-by-byte scan; a negative start is clamped to 0, and max keeps i + j
        // inside the array.
        for (int i = Math.max(from, 0); i <= max; i++) {
            boolean match = true;
            for (int j = 0; j < source.length; j++) {
                if (content[i + j] != source[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /** 判断 pos 处是否为 IP 边界（越界或非数字、非点号） */
    private static boolean isIpBoundary(byte[] content, int pos) {
        // Positions outside the content count as boundaries, so an IP at the very start or end of
        // a file can match.
        if (pos < 0 || pos >= content.length) {
            return true;
        }
        byte b = content[pos];
        // Bytes are signed, so the bytes of multi-byte UTF-8 chars are negative and count as
        // boundaries.
        return b != '.' && (b < '0' || b > '9');
    }

    /** 将 content 中所有独立出现（前后非数字、非点号）的 source 替换为 target，其余字节原样保留（不转码） */
    private static byte[] replaceBytes(byte[] content, byte[] source, byte[] target) {
        if (content == null || source == null || source.length == 0) {
            return content;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
        int from = 0;
        while (true) {
            int idx = indexOfBytesFrom(content, source, from);
            if (idx < 0) {
                out.write(content, from, content.length - from);
                break;
            }
            out.write(content, from, idx - from);
            if (!isIpBoundary(content, idx - 1) || !isIpBoundary(content, idx + source.length)) {
                out.write(content[idx]);
                from = idx + 1;
                continue;
            }
            out.write(target, 0, target.length);
            from = idx + source.length;
        }
        return out.toByteArray();
    }

    /**
     * 将指定目录下所有文件的 ip 全部替换（递归）。
     *
     * @param dirPath    目录路径
     * @param changeIpMap ip 映射
     * @return "success" 表示成功，否则为失败原因
     */
    public static String replaceDirIpAll(String dirPath, Map<String, String> changeIpMap) {
        // A null path becomes new File(""), which is not a directory, so it is logged as skipped
        // and reported as success.
        File dir = new File(dirPath == null ? "" : dirPath);
        if (!dir.isDirectory()) {
            log("[IP变更] 目录不存在，跳过：" + dirPath);
            return "success";
        }
        // listFiles returns null on an I/O error, and that case is treated like an empty
        // directory.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are handled first-failure-wins; files already rewritten before
                // the failure keep their changes.
                if (file.isDirectory()) {
                    String subRes = replaceDirIpAll(file.getAbsolutePath(), changeIpMap);
                    if (!"success".equals(subRes)) {
                        return subRes;
                    }
                } else if (isTextFile(file)) {
                    String res = replaceFileIpAll(file.getAbsolutePath(), changeIpMap);
                    if (!"success".equals(res)) {
                        return res;
                    }
                }
            }
        }
        log("[IP变更] 目录替换完成：" + dirPath);
        return "success";
    }

    /**
     * 按 changeIpMap 在目录下逐个文件替换 ip（递归）。
     *
     * @param dirPath    目录路径
     * @param changeIpMap ip 映射
     * @param reverse    是否反向（true 时将 value 替换为 key）
     * @return 替换过的文件数量
     */
    private static int replaceIpInDir(String dirPath, Map<String, String> changeIpMap, boolean reverse) {
        int changed = 0;
        File dir = new File(dirPath);
        if (!dir.isDirectory() || changeIpMap == null) {
            return changed;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return changed;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                changed += replaceIpInDir(file.getAbsolutePath(), changeIpMap, reverse);
                continue;
            }
            if (!isTextFile(file)) {
                continue;
            }
            String content;
            try {
                content = FileUtil.readUtf8String(file);
            } catch (Exception e) {
                continue;
            }
            String result = content;
            for (Map.Entry<String, String> entry : changeIpMap.entrySet()) {
                String source = reverse ? entry.getValue() : entry.getKey();
                String target = reverse ? entry.getKey() : entry.getValue();
                if (result.contains(source)) {
                    result = result.replace(source, target);
                }
            }
            if (!result.equals(content)) {
                FileUtil.writeUtf8String(result, file);
                changed++;
            }
        }
        return changed;
    }

    /**
     * 判断是否为文本文件（排除二进制/大文件类型）。
     *
     * @param file 文件
     * @return 是否为可处理的文本文件
     */
    private static boolean isTextFile(File file) {
        // Lower-casing the name means ".JAR" and ".Log" are excluded as well as their lower-case
        // forms.
        String name = file.getName().toLowerCase();
        return !name.endsWith(".log") && !name.endsWith(".jar") && !name.endsWith(".war")
                && !name.endsWith(".zip") && !name.endsWith(".gz") && !name.endsWith(".class")
                && !name.endsWith(".png") && !name.endsWith(".jpg");
    }

    /**
     * 执行 linux 命令（记录日志）。
     *
     * @param cmd 命令
     * @return 命令输出
     */
    private static String execQuiet(String cmd) {
        // The full command is logged before it runs, and that log line includes the escaped paths
        // and IPs.
        log("[IP变更] 执行命令：" + cmd);
        return UtilShell.doLinuxShellByJava(cmd);
    }

    /**
     * 解析服务列表 JSONArray，只保留 name 与 path 都存在的项。
     *
     * @param serverJson JSONArray 的字符串
     * @return 服务列表
     */
    private static List<ServerEntry> parseServerJson(String serverJson) {
        // A blank input returns an empty list. If parsing fails part-way, the entries collected so
        // far are still returned.
        List<ServerEntry> list = new ArrayList<ServerEntry>();
        if (serverJson == null || serverJson.trim().length() < 1) {
            return list;
        }
        try {
            JSONArray array = JSON.parseArray(serverJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ServerEntry entry = new ServerEntry();
                entry.name = obj.getString("name");
                entry.path = obj.getString("path");
                // Entries missing name or path are dropped, so the loops in backup, execute and
                // rollback can use both fields without null checks.
                if (entry.name != null && entry.path != null) {
                    list.add(entry);
                }
            }
        } catch (Exception e) {
            log("[IP变更] 解析服务列表失败：" + e.toString() + "，原始内容：" + serverJson);
        }
        return list;
    }

    /**
     * This is a mutable holder filled by parseServerJson, with the service name and its install
     * directory.
     */
    private static class ServerEntry {
        String name;
        String path;
    }
}
