/*
 * Checks whether a monitored Linux machine will restart the application after a reboot when it
 * runs as a non-root user, and warns with a fix command when it will not. getData resolves the
 * machine, reads the remote user with whoami, and greps /etc/crontab for @reboot lines for both
 * the start script and restartLog.sh. If either line is missing, it writes or refreshes
 * set_self_start.sh on the remote host through RemoteFileUtil and returns the warning text. The
 * systemd branch checks emonitor.service instead and writes set_self_start_service.sh. A null
 * result always means no warning, and caught exceptions are logged and also give null.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.system.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 *
 类SelfStartAlarm的实现描述：应用进程通常由非 root 用户启动，若 /etc/crontab 中未按当前运行用户配置自启动，机器重启后应用无法自动重启。
 这里监测操作系统的/etc/crontab中是否配置了应用的自启动脚本，未配置时生成配置脚本并告警
 */
public class SelfStartCheckWarning implements WarnData{

    /**
     * 日志处理
     */
    private static Logger logger = Logger.getLogger(SelfStartCheckWarning.class);

    /**
     * 自启动配置脚本版本号，写在脚本头注释 # VERSION=x 中
     */
    private static final String SCRIPT_VERSION = "6";


    /**
     * Runs the checks in order and stops at the first one that rules the machine out. The whoami
     * and grep calls run remotely through CommandUtil inside one try, so any failure there gives
     * null rather than a false warning.
     */
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // 信创环境跳过自启动配置检测
        if (!PlatformConfigHelper.isTomcat()) {
            logger.info("信创环境跳过自启动配置检测，machineId=" + conditions.get("machine_id"));
            return null;
        }

        //windows不处理
        if(SystemUtil.getOsInfo().isWindows()){
            return null;
        }

        String machineId = (String) conditions.get("machine_id");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            return null;
        }

        //windows不处理
        if(machineInfo.getMachineType() != null && machineInfo.getMachineType().toLowerCase().contains("windows")){
            return null;
        }

        // 中间件环境走 systemd 自启动处理
        if (!PlatformConfigHelper.isTomcat()) {
            return handleMiddlewareSelfStart(machineId, machineInfo);
        }

        try {
            // 获取当前运行的用户名
            List<String> userLines = CommandUtil.executeRemoteCommand(machineId, "whoami");
            if (userLines == null || userLines.isEmpty()) {
                return null;
            }
            // Only the first output line of whoami is used, trimmed of the trailing newline, and
            // it becomes the user matched in crontab lines and written into the generated script.
            String userName = userLines.get(0).trim();
            if ("root".equals(userName)) {
                // root用户一定可以系统自启动，所以不需要进行检测
                return null;
            }

            // 是否为主节点
            boolean master = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            // 用户输入 monitor_dir 可能携带末尾 '/'，这里统一规范化，避免拼出 //bin/startup.sh
            String monitorDir = normalizeMonitorDir(machineInfo.getMonitorDir());
            // normalizeMonitorDir gives null for a blank directory or one made only of slashes,
            // and without a base path no script paths can be built.
            if (monitorDir == null) {
                return null;
            }


            // The master node starts everything with start_all.sh at the directory root, while
            // agents use bin/startup.sh. For example, a monitor_dir of "/opt/em/" becomes
            // "/opt/em" and then "/opt/em/bin/startup.sh".
            String startScript = master
                    ? (monitorDir + "/start_all.sh")
                    : (monitorDir + "/bin/startup.sh");

            // restartLogScript：当前用户的 restartLog.sh 绝对路径（主节点与代理同一段逻辑，路径随 monitorDir 变化），写到 crontab @reboot 行中
            String restartLogScript = monitorDir + "/app/cmd/restartLog.sh";

            // 先判断 /etc/crontab 中当前用户是否已经在运行对应的 @reboot 启动脚本，以及是否已经存在当前用户的 restartLog.sh @reboot 行。
            // 说明：仅“当前用户的 restartLog.sh @reboot 行”纳入判定——否则其他用户残留的正确行会让 logLineConfigured 恒为 true。
            // 注意：crontab 行内可能出现 // 双斜杠，因此判定时将 // 归一为 /，避免误判未配置。
            String command = "grep '@reboot' /etc/crontab 2>/dev/null";
            // grep prints nothing when no @reboot line exists. Null or empty output leaves both
            // flags false, which leads to a warning.
            List<String> lines = CommandUtil.executeRemoteCommand(machineId, command);
            boolean correct = false;
            boolean logLineConfigured = false;
            boolean wrongUser = false;
            if (lines != null) {
                for (String line : lines) {
                    if (line == null) {
                        continue;
                    }
                    // Collapsing runs of slashes lets "/opt//em/bin/startup.sh" in crontab match
                    // "/opt/em/bin/startup.sh". startScript itself never contains "//" because
                    // monitorDir was normalized.
                    String normalizedLine = line.replaceAll("/{2,}", "/");
                    // /etc/crontab 行格式为 "@reboot 用户 命令"，用户取第二个字段
                    String[] fields = normalizedLine.trim().split("\\s+");
                    boolean userField = fields.length > 1 && userName.equals(fields[1]);
                    // 启动脚本行：必须包含正确路径，且行内必须带当前用户名（否则视为用户配错）
                    if (normalizedLine.contains("@reboot") && normalizedLine.contains(startScript)) {
                        // The user name must equal the crontab user field, the field after
                        // @reboot.
                        if (userField) {
                            correct = true;
                        } else {
                            // wrongUser only changes the wording of the warning. A later matching
                            // line for the right user sets correct but does not clear this flag.
                            wrongUser = true;
                        }
                    }
                    // restartLog.sh @reboot 行：必须同时带当前用户才算配置正确
                    if (normalizedLine.contains("@reboot")
                            && normalizedLine.contains(restartLogScript)
                            && userField) {
                        // Matching this line does not depend on the start-script line, so both
                        // must be found in the loop.
                        logLineConfigured = true;
                    }
                }
            }

            // 任一项不满足（启动行未命中/用户错/restartLog 行未命中）都视为未通过
            if (correct && logLineConfigured) {
                // Both lines must be present for the check to pass. A correct start line with no
                // restartLog line still leads to a warning and a regenerated script.
                return null;
            }

            // 本次为什么没通过自检（便于区分“路径未命中”与“用户错误”两类原因）
            logger.info("自启动配置检测未通过："
                    + "machineId=" + machineId
                    + "，monitorDir=" + monitorDir
                    + "，startScript=" + startScript
                    + "，userName=" + userName
                    + "，crontab中@reboot行数=" + (lines == null ? 0 : lines.size())
                    + "，restartLog行命中=" + (logLineConfigured ? "是" : "否"));

            // 自启动统一通过 crontab 的 @reboot 实现（由本规则告警引导管理员手工执行一次即可常驻生效）。
            // 这里自动生成/复用一个“手工执行用”的 bash 脚本，写入 startScript 启动行与 restartLog 行。

            String scriptDir = monitorDir + "/app/cmd";
            // Both script files use fixed names under app/cmd, so each run targets the same remote
            // file. In the script, each crontab line is wrapped by shellQuote so its spaces and
            // "&" stay literal in the bash assignment. The awk filter removes every crontab line
            // that mentions any of the four script names under this monitorDir, whatever the
            // user, before the two new lines are appended.
            String scriptPath = scriptDir + "/set_self_start.sh";

            // 脚本仅写入 crontab @reboot 行（启动脚本 + 当前用户的 restartLog 脚本），写入前删除同名脚本的旧行，crontab 不可读时修回 644 权限。
            String scriptContent = ""
                    + "#!/bin/bash\n"
                    + "# VERSION=6\n" // 脚本版本号：用于判断远程脚本是否为当前版本
                    + "# 自动配置/修正开机自启动脚本（动态生成，依据当前运行用户）\n"
                    + "# 核心逻辑：先保证文件末尾是干净换行 -> 再删旧行 -> 最后写新行\n"
                    + "CRONTAB_FILE=/etc/crontab\n"
                    + "AUTOSTART_LINE=" + shellQuote("@reboot " + userName + " nohup " + startScript + " &") + "\n"
                    + "# 当前用户的 restartLog.sh 断电自启标记行（主节点与代理同一段逻辑，路径随 monitorDir 变化）\n"
                    + "RESTART_LOG_LINE=" + shellQuote("@reboot " + userName + " " + restartLogScript) + "\n"
                    + "# 删旧行口径：仅删除含本应用目录（斜杠归一后）的脚本名整行（主节点 start_all.sh / 代理 startup.sh / 旧 restartStatus.sh / 新 restartLog.sh），\n"
                    + "# 其它应用的同名脚本行原样保留——本应用同一脚本名在文件里最多留一行，重复执行天然幂等\n"
                    + "# crontab 被收权（如 chmod 600）时普通用户读不了，先修回常规 644，避免后续 sed/append 静默失败\n"
                    + "[ -r \"$CRONTAB_FILE\" ] || chmod 644 \"$CRONTAB_FILE\"\n"
                    + "# 确保目标文件存在\n"
                    + "touch \"$CRONTAB_FILE\"\n"
                    + "# 【关键】先无条件给文件末尾补一个换行，保证后续操作都在新行上进行\n"
                    + "# 判断末尾是否为换行符：取到空值(-z 为真)说明已有换行；非空说明没换行，需补\n"
                    + "if [ -s \"$CRONTAB_FILE\" ] && [ -n \"$(tail -c 1 \"$CRONTAB_FILE\")\" ]; then\n"
                    + "    echo \"\" >> \"$CRONTAB_FILE\"\n"
                    + "fi\n"
                    + "# 删除本应用目录下四类自启脚本的整行（含历史 // 双斜杠行与重复行），其它行内容与顺序原样保留；\n"
                    + "# awk 只做过滤，语义恒为 exit 0（不会因“全部行被过滤”让管道/退出码判断误判），写回用 cat 保留 inode/权限/属主\n"
                    + "TMP=\"$CRONTAB_FILE.emonitor.$$\"\n"
                    + "awk -v D=" + shellQuote(monitorDir) + " 'BEGIN { gsub(/\\/+/, \"/\", D) } { l = $0; gsub(/\\/+/, \"/\", l) } index(l, D \"/\") && (/startup\\.sh/ || /start_all\\.sh/ || /restartStatus\\.sh/ || /restartLog\\.sh/) { next } { print }' \"$CRONTAB_FILE\" > \"$TMP\" && cat \"$TMP\" > \"$CRONTAB_FILE\" && rm -f \"$TMP\"\n"
                    + "# 此时文件末尾必为换行符，直接追加新行，printf 保证行尾带 \\n\n"
                    + "printf '%s\\n' \"$AUTOSTART_LINE\" >> \"$CRONTAB_FILE\"\n"
                    + "printf '%s\\n' \"$RESTART_LOG_LINE\" >> \"$CRONTAB_FILE\"\n"
                    + "echo \"已配置自启动：$AUTOSTART_LINE\"\n"
                    + "echo \"已配置自启动：$RESTART_LOG_LINE\"\n"
                    + "# 【关键】再追加一个空行，使文件末尾以空行结束（cat 查看时最末留一空白行）\n"
                    + "printf '\\n' >> \"$CRONTAB_FILE\"\n"
                    + "# 【自检】验证文件末尾是否为换行符 0a\n"
                    + "LAST_BYTE=$(tail -c 1 \"$CRONTAB_FILE\" | od -An -tx1 | tr -d ' ')\n"
                    + "if [ \"$LAST_BYTE\" = \"0a\" ]; then\n"
                    + "    echo \"校验通过：文件末尾换行符正常 (0a)\"\n"
                    + "else\n"
                    + "    echo \"校验警告：文件末尾字节为 [$LAST_BYTE]，尝试强制修复...\"\n"
                    + "    echo \"\" >> \"$CRONTAB_FILE\"\n"
                    + "fi\n";

            // The "# VERSION=6" header in the script text must match SCRIPT_VERSION. Otherwise
            // isScriptCurrentVersion never finds it, and the script is backed up and rewritten on
            // every run.
            try {
                // 确保脚本目录存在，然后在脚本不存在时直接生成脚本
                RemoteFileUtil.createDir(machineId, scriptDir);
                // A missing script is written directly, with no version check and no backup.
                if(!RemoteFileUtil.existsForMachineId(scriptPath, machineId)){
                    // 不存在则生成
                    RemoteFileUtil.writeToFile(
                            scriptPath
                            , scriptContent
                            , machineId
                    );
                }else{
                    // 已存在：仅当远程脚本不是当前版本时，才进行备份+覆盖
                    boolean curVersion = isScriptCurrentVersion(scriptPath, machineId);
                    // A script that already has the current version marker is left as it is.
                    if (curVersion) {
                        logger.info("自启动配置脚本已存在且为当前版本，跳过生成：scriptPath=" + scriptPath + ", machineId=" + machineId);
                    } else {
                        // The yyyyMMddHHmmss suffix gives each backup a separate name down to the
                        // second, and cp -p keeps the old file's mode and timestamps.
                        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                        String backupPath = scriptPath + ".bak." + dateStr;
                        // The cp output is ignored, so the rewrite below goes ahead even if the
                        // backup failed.
                        CommandUtil.executeRemoteCommand(machineId, "cp -p " + shellQuote(scriptPath) + " " + shellQuote(backupPath));
                        logger.info("自启动配置脚本为旧版本，已备份并重写覆盖：backupPath=" + backupPath + ", machineId=" + machineId);

                        RemoteFileUtil.writeToFile(
                                scriptPath
                                , scriptContent
                                , machineId
                        );
                    }
                }
            } catch (Exception e) {
                // A failure to write the script is only logged. The warning is still returned,
                // pointing at a script that may not exist.
                logger.error("生成自启动配置脚本失败，machineId=" + machineId, e);
            }

            // 兜底：无论脚本是新生成还是复用旧版本，都确保其具备可执行权限。
            try {
                // chmod runs after the write attempt whatever its outcome, so a reused script from
                // an earlier version also ends up executable.
                CommandUtil.executeRemoteCommand(machineId, "chmod 755 " + shellQuote(scriptPath));
            } catch (Exception e) {
                logger.warn("set_self_start.sh 补执行权限失败（不影响告警与脚本内容）：scriptPath=" + scriptPath + ", machineId=" + machineId, e);
            }

            // 告警文案：用户错误提示“修正”；其它（未命中）提示“配置”。
            String tip = "当前启动用户:" + userName + "," + (wrongUser ? ("请以root权限在此服务器执行命令修正开机自启: bash " + scriptPath) : ("请以root权限在此服务器执行命令配置开机自启: bash " + scriptPath));


            // The warning is a single text value naming the user and the exact bash command to run
            // as root.
            return WarnRawDataList.newWarnRawDataList(tip);
        } catch (Exception e) {
            // Any remote-command failure in the main check ends with no warning rather than a
            // wrong one.
            logger.error("自启动配置检测异常，machineId=" + machineId, e);
            return null;
        }
    }

    /**
     * 判断远程脚本是否为当前版本（用于避免重复告警时重复生成脚本）。
     *
     * <p>版本标记写在脚本头注释中：<code># VERSION=x</code>。
     * 当本类的 {@link #SCRIPT_VERSION} 升级时，会认定旧版本脚本需要升级（备份后重写覆盖）。</p>
     */
    private static boolean isScriptCurrentVersion(String scriptPath, String machineId) {
        try {
            // grep -q only sets an exit status, so the two echo markers turn that status into
            // output that can be read from the returned lines.
            String cmd = "grep -q '# VERSION=" + SCRIPT_VERSION + "' " + shellQuote(scriptPath)
                    + " && echo EMONITOR_SCRIPT_VERSION_OK || echo EMONITOR_SCRIPT_VERSION_OLD";
            List<String> out = CommandUtil.executeRemoteCommand(machineId, cmd);
            // No output counts as an old version, which leads to a backup and a rewrite rather
            // than keeping a script that may be stale.
            if (out == null) {
                return false;
            }
            for (String line : out) {
                if (line != null && line.contains("EMONITOR_SCRIPT_VERSION_OK")) {
                    return true;
                }
            }
            // A marker string other than the OK one, such as the OLD marker, returns false.
            return false;
        } catch (Exception e) {
            // 读取失败不影响主流程：按“非当前版本”处理（会走备份+覆盖）
            logger.info("自启动配置脚本版本探测异常，按旧版本处理：scriptPath=" + scriptPath + ", machineId=" + machineId);
            // If the probe fails, the script is treated as old, so the caller rewrites it.
            return false;
        }
    }


    /**
     * 将字符串包装为 shell 单引号字面量
     */
    private static String shellQuote(String value) {
        // Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so a value like
        // it's becomes 'it'\''s'. A null value becomes an empty quoted literal.
        return "'" + (value == null ? "" : value).replace("'", "'\\''") + "'";
    }

    /**
     * 规范化 monitor_dir：去除末尾 '/'，避免拼出 //bin/... 或 //xxx.sh
     */
    private static String normalizeMonitorDir(String monitorDir) {
        // Leading and trailing whitespace is trimmed before slashes are stripped, so " /opt/em// "
        // becomes "/opt/em".
        String dir = monitorDir == null ? "" : monitorDir.trim();
        // Both '/' and '\' are removed repeatedly, so any number of trailing separators is
        // stripped.
        while (dir.endsWith("/") || dir.endsWith("\\")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // A value of "/" strips down to nothing and returns null, so the filesystem root is never
        // used as monitorDir.
        return dir.isEmpty() ? null : dir;
    }

    // ==================== 中间件自启动逻辑（systemd） ====================

    /**
     * 代理节点检测 emonitor.service 是否已 enabled；未 enabled 时生成 systemd 自启动配置脚本并告警。
     */
    private WarnRawDataList handleMiddlewareSelfStart(String machineId, MachineInfo machineInfo) {
        // Checks the systemd unit rather than crontab. It returns null for the master node, for
        // root, for a blank monitor_dir, and when the unit is already enabled.
        try {
            // 主节点跳过
            if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
                return null;
            }

            // 获取当前运行的用户名
            List<String> userLines = CommandUtil.executeRemoteCommand(machineId, "whoami");
            if (userLines == null || userLines.isEmpty()) {
                return null;
            }
            String userName = userLines.get(0).trim();

            // root 用户无需配置自启动
            if ("root".equals(userName)) {
                return null;
            }

            // monitor_dir
            String monitorDir = machineInfo.getMonitorDir();
            // Only a blank directory is rejected. Unlike the crontab path, the value is used as
            // given, without trimming or removing slashes.
            if(monitorDir == null || monitorDir.trim().isEmpty()){
                return null;
            }

            // 检测 emonitor.service 是否已 enabled
            List<String> enabledLines = CommandUtil.executeRemoteCommand(machineId, "systemctl is-enabled emonitor.service 2>/dev/null");
            // systemctl is-enabled prints states such as "enabled" or "disabled". With stderr
            // discarded, a unit that is not installed gives no matching line, so enabled stays
            // false.
            boolean enabled = false;
            if(enabledLines != null) {
                for (String line : enabledLines) {
                    if (line != null && line.trim().equals("enabled")) {
                        enabled = true;
                        break;
                    }
                }
            }
            if (enabled) {
                return null;
            }

            // 未 enabled：生成手工执行用的 systemd 自启动配置脚本
            String ip = machineInfo.getIp();
            // The service file is expected in a folder for each IP under
            // package/self_start_script. The generated script exits with status 1 if that file is
            // absent.
            String serviceFileDir = monitorDir + "/package/self_start_script/" + ip;
            String serviceFilePath = serviceFileDir + "/emonitor.service";
            String scriptDir = monitorDir + "/app/cmd";
            String scriptPath = scriptDir + "/set_self_start_service.sh";

            String scriptContent = ""
                    + "#!/bin/bash\n"
                    + "# 自动配置运维平台代理节点开机自启（systemd）\n"
                    + "# 自启动服务文件由主节点下发至代理的 package/self_start_script/<ip>/ 目录下\n"
                    + "SERVICE_DIR=" + shellQuote(serviceFileDir) + "\n"
                    + "SERVICE_FILE=" + shellQuote(serviceFilePath) + "\n"
                    + "if [ ! -f \"$SERVICE_FILE\" ]; then\n"
                    + "    echo \"自启动服务文件不存在：$SERVICE_FILE\"\n"
                    + "    exit 1\n"
                    + "fi\n"
                    + "# 复制服务文件到 systemd 目录\n"
                    + "cp -f \"$SERVICE_FILE\" /etc/systemd/system/\n"
                    + "# 重新加载 systemd 配置\n"
                    + "systemctl daemon-reload\n"
                    + "# 设置开机自启\n"
                    + "systemctl enable emonitor.service\n"
                    + "echo \"已配置代理节点开机自启：emonitor.service\"\n";

            try {
                // 确保脚本目录存在，脚本不存在时生成
                RemoteFileUtil.createDir(machineId, scriptDir);
                // Unlike the crontab script, this one has no version marker, so an existing file
                // is never rewritten.
                if(!RemoteFileUtil.existsForMachineId(scriptPath, machineId)){
                    RemoteFileUtil.writeToFile(
                            scriptPath
                            , scriptContent
                            , machineId
                    );
                }else{
                    logger.info("代理自启动配置脚本已存在，跳过生成：scriptPath=" + scriptPath + ", machineId=" + machineId);
                }
            } catch (Exception e) {
                logger.error("生成代理自启动配置脚本失败，machineId=" + machineId, e);
            }

            // The warning is returned even if writing the script failed, and in that case only the
            // error log shows it.
            return WarnRawDataList.newWarnRawDataList("当前启动用户:" + userName + ",请以root权限在此服务器执行命令配置开机自启: bash " + scriptPath);
        } catch (Exception e) {
            // A remote-command failure here gives no warning, the same as in the crontab path.
            logger.error("代理自启动配置检测异常，machineId=" + machineId, e);
            return null;
        }
    }

}
