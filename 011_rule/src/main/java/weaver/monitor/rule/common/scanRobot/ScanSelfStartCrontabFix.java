/*
 * Checks the /etc/crontab file on each enabled non-Windows machine for root @reboot entries that
 * start the monitor and its restartLog.sh, and appends any that are missing. process rejects
 * disabled, unsupported or overlapping runs, then calls checkAndFix once per machine and shares
 * two per-run sets with it so each warning is logged once per machine. checkAndFix builds the
 * expected lines from the resolved directory and reads the file through a remote check command. It
 * compares the parsed @reboot entries and, only when something is missing and no blocking
 * condition applies, runs one remote shell fix command. The marker that command echoes decides
 * what gets logged.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * cron 自启动行巡检与补齐：检查各启用机器 /etc/crontab 中的 root @reboot 自启行，缺失时补齐。
 * <p>
 * 策略：
 * 1) 开关关闭 / XC / 非 Tomcat / Windows → 直接 no-op
 * 2) 文件存在但不可读 → 每台机器 warn 一次并跳过；缺失脚本已有非 root 用户的自启行 → warn 一次并跳过，
 *    避免补 root 同名行造成覆盖（/etc/crontab 第 2 列为运行用户）。
 * 3) 补齐：touch → 末尾无换行时先补换行 → awk 剔除已有的自启行
 *    （仅剔除含 startup.sh / start_all.sh / restartStatus.sh / restartLog.sh 的 @reboot 行）→ 追加标准 @reboot 行
 *    → 末尾换行自检。
 * 4) 主节点当前启动用户非 root 时无权限写 /etc/crontab，跳过主节点补齐（代理节点仍照常巡检）。
 */
public class ScanSelfStartCrontabFix extends CronScheduleRuleTemplate {

    private static final String ENABLE_KEY = "selfStartCrontabFix.enable";
    private static final String CRONTAB_FILE = "/etc/crontab";
    // awk 剔除规则：剔除已有的四类自启行
    private static final String NAME_FILTER_AWK = "!(/^[ \\t]*@reboot/ && (/startup\\.sh/ || /start_all\\.sh/ || /restartStatus\\.sh/ || /restartLog\\.sh/))";

    // 远程命令回显标记
    private static final String MARK_CHECK_OK = "EMONITOR_SELFSTART_FIX_OK";
    private static final String MARK_CHECK_WARN = "EMONITOR_SELFSTART_FIX_WARN:";
    /**
     * The check stage and the fix stage use separate unreadable markers, so warnNotReadableOnce
     * can report which stage hit the problem.
     */
    private static final String MARK_CHECK_SKIP_NOTREADABLE = "EMONITOR_SELFSTART_CHECK_SKIP_NOTREADABLE";
    private static final String MARK_SKIP_NOTREADABLE = "EMONITOR_SELFSTART_FIX_SKIP_NOTREADABLE";

    /**
     * Stays true for one whole process call, so a trigger that fires before the previous pass
     * finishes returns at once instead of running a second pass on the same crontab files.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Never reset, so the master-not-root notice is logged at most once for the lifetime of this
     * rule instance, unlike the per-run warning sets.
     */
    private final AtomicBoolean masterNotRootLogged = new AtomicBoolean(false);

    @Override
    public void process() {
        // The default is "true", so the rule runs unless the property holds some value other than
        // true (compared case-insensitively).
        if (!"true".equalsIgnoreCase(getProperty(ENABLE_KEY, "true"))) {
            return;
        }
        // XC / 非 Tomcat / Windows 环境不处理
        if (PlatformConfigHelper.isXC() || !PlatformConfigHelper.isTomcat() || SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        if (!this.running.compareAndSet(false, true)) {
            logger.info("自启动行巡检：上一轮未结束，跳过本轮");
            return;
        }
        try {
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            if (machineInfos == null || machineInfos.isEmpty()) {
                return;
            }
            // 本轮内按 machineId 去重告警
            Set<String> notReadableWarned = new HashSet<>();
            // Both sets are created fresh on every run, keyed by machineId, so a machine that
            // stays unreadable or non-root is warned again on the next run but only once within a
            // run.
            Set<String> nonRootSkipWarned = new HashSet<>();
            for (MachineInfo machineInfo : machineInfos) {
                try {
                    checkAndFix(machineInfo, notReadableWarned, nonRootSkipWarned);
                } catch (Throwable e) {
                    // 单台机器异常不影响其他机器
                    logger.error("自启动行巡检异常，machineId="
                            + (machineInfo == null ? "" : machineInfo.getId()), e);
                }
            }
        } catch (Throwable e) {
            logger.error("自启动行巡检任务执行异常", e);
        } finally {
            // Cleared in finally, so an exception or the early return for an empty machine list
            // still lets the next run start.
            this.running.set(false);
        }
    }

    private void checkAndFix(MachineInfo machineInfo, Set<String> notReadableWarned,
                             Set<String> nonRootSkipWarned) {
        if (machineInfo == null || StringUtils.isBlank(machineInfo.getId())) {
            return;
        }
        String machineId = machineInfo.getId();
        String ip = machineInfo.getIp();
        String machineType = machineInfo.getMachineType();
        // Any machine type containing "windows" in any case is skipped, while a null type counts
        // as non-Windows and is checked.
        if (machineType != null && machineType.toLowerCase().contains("windows")) {
            return;
        }
        boolean master = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        // master 用当前运行目录，非 master 用 monitorDir；缺失时回退 monitorDir
        String monitorDir = resolveMonitorDir(machineInfo, master);
        if (StringUtils.isBlank(monitorDir)) {
            logger.error("自启动行巡检跳过：monitorDir 为空，machineId=" + machineId + "，ip=" + ip);
            return;
        }
        // Each entry pairs the script name used for matching with the exact line to append, e.g.
        // an agent with monitorDir /opt/em gets "@reboot root nohup /opt/em/bin/startup.sh &" and
        // "@reboot root /opt/em/app/cmd/restartLog.sh".
        List<ExpectedLine> expectedLines = new ArrayList<>(2);
        if (master) {
            expectedLines.add(new ExpectedLine("start_all.sh",
                    "@reboot root nohup " + monitorDir + "/start_all.sh &"));
            String restartLogPath = resolveMasterRestartLogPath(monitorDir);
            expectedLines.add(new ExpectedLine("restartLog.sh", "@reboot root " + restartLogPath));
        } else {
            String startPath = monitorDir + "/bin/startup.sh";
            String restartLogPath = monitorDir + "/app/cmd/restartLog.sh";
            expectedLines.add(new ExpectedLine("startup.sh", "@reboot root nohup " + startPath + " &"));
            expectedLines.add(new ExpectedLine("restartLog.sh", "@reboot root " + restartLogPath));
        }

        // The result is the raw crontab contents or the single skip marker. A null or empty result
        // makes every expected line count as missing.
        List<String> lines = CommandUtil.executeRemoteCommand(machineId, buildCheckCommand());
        // 文件存在但不可读 → 告警一次并跳过，不动 /etc/crontab
        if (containsMarker(lines, MARK_CHECK_SKIP_NOTREADABLE)) {
            warnNotReadableOnce(notReadableWarned, machineId, ip, "读取");
            return;
        }
        List<ExpectedLine> missingLines = new ArrayList<>(expectedLines.size());
        List<String> missingDescriptions = new ArrayList<>(expectedLines.size());
        for (ExpectedLine expectedLine : expectedLines) {
            // Only a root @reboot line naming the script counts as present, so a commented or
            // non-root line leaves the script missing.
            if (!containsLine(lines, expectedLine)) {
                missingLines.add(expectedLine);
                missingDescriptions.add(expectedLine.crontabLine);
            }
        }
        if (missingLines.isEmpty()) {
            return; // 已齐，无需变更
        }

        // 任一缺失行的脚本已有非 root 用户自启行 → 整机跳过，避免补 root 同名行造成覆盖。
        // 遍历所有缺失行，而非只看第一条。
        for (ExpectedLine expectedLine : missingLines) {
            // A single non-root hit aborts the whole machine, so nothing is written even for other
            // missing scripts.
            String nonRootLine = findNonRootAutostartLine(lines, expectedLine.scriptName);
            if (nonRootLine != null) {
                warnNonRootSkipOnce(nonRootSkipWarned, machineId, ip, expectedLine.scriptName, nonRootLine);
                return;
            }
        }

        // 主节点非 root 启动时无权限写 /etc/crontab，跳过主节点补齐；代理节点照常处理
        List<String> output;
        // Tests the user.name of this JVM, so on the master the fix is skipped whenever this
        // process does not run as root.
        if (master && !"root".equals(System.getProperty("user.name"))) {
            if (this.masterNotRootLogged.compareAndSet(false, true)) {
                logger.info("自启动行巡检：主节点当前启动用户非 root，无权限写 /etc/crontab，跳过主节点补齐（代理节点仍照常巡检）");
            }
            return;
        } else {
            output = CommandUtil.executeRemoteCommand(machineId, buildFixCommand(expectedLines));
        }
        // Output lines are joined with spaces so one contains check finds a marker on whichever
        // line it landed.
        String outputText = output == null ? "" : String.join(" ", output);
        // 文件存在但不可读 → 告警一次，未写入
        if (outputText.contains(MARK_SKIP_NOTREADABLE)) {
            warnNotReadableOnce(notReadableWarned, machineId, ip, "补齐");
            return;
        }
        // The fix script echoes OK or WARN after writing, so a result with neither marker means
        // the command gave no usable output.
        if (outputText.contains(MARK_CHECK_OK)) {
            logger.info("自启动行已补齐：machineId=" + machineId + "，ip=" + ip + "，master=" + master
                    + "，补齐行=" + missingDescriptions + "，末尾换行自检通过");
        } else if (outputText.contains(MARK_CHECK_WARN)) {
            logger.error("自启动行已补齐但末尾换行自检异常：machineId=" + machineId + "，ip=" + ip
                    + "，补齐行=" + missingDescriptions + "，命令输出=" + outputText);
        } else {
            // 无回显，无法确认补齐结果
            logger.error("自启动行补齐命令无回显，无法确认结果：machineId=" + machineId + "，ip=" + ip
                    + "，补齐行=" + missingDescriptions);
        }
    }

    /**
     * 远程检查命令：输出 /etc/crontab 内容；「文件存在但不可读」时输出跳过标记。
     */
    private String buildCheckCommand() {
        // A missing file fails the -e test and falls through to cat, whose error is discarded, so
        // it yields no lines rather than a marker.
        return "F=" + CRONTAB_FILE + "; if [ -e $F ] && [ ! -r $F ]; then echo \""
                + MARK_CHECK_SKIP_NOTREADABLE + "\"; else cat $F 2>/dev/null; fi";
    }

    /**
     * 远程修复命令：不可读则输出跳过标记 → touch → 末尾无换行时补换行 → awk 剔除已有自启行 →
     * 追加 entries 中的自启行 → 末尾换行自检。
     */
    private String buildFixCommand(List<ExpectedLine> entries) {
        StringBuilder command = new StringBuilder();
        // 存在但不可读 → 输出跳过标记并退出；不存在时放行
        command.append("F=").append(CRONTAB_FILE)
                .append("; if [ -e $F ] && [ ! -r $F ]; then echo \"")
                .append(MARK_SKIP_NOTREADABLE).append("\"; exit 0; fi");
        // This lets the later awk and appends work when the file did not exist, because the
        // readability test above let a missing file through.
        command.append("; touch $F"); // 确保文件存在
        // 文件非空且末尾不是换行时，先补一个换行
        command.append("; [ -s $F ] && [ -n \"$(tail -c 1 $F)\" ] && echo \"\" >> $F");
        // awk 剔除已有自启行；经 tmp 用 cat 回写保持同一 inode，然后删除 $F.tmp
        command.append("; awk '").append(NAME_FILTER_AWK).append("' $F > $F.tmp && cat $F.tmp > $F; rm -f $F.tmp");
        for (ExpectedLine entry : entries) {
            // Each line is double-quoted for the shell so a path containing spaces stays one
            // printf argument, and printf '%s\n' writes it with exactly one trailing newline.
            command.append("; printf '%s\\n' \"").append(entry.crontabLine).append("\" >> $F");
        }
        // Adds one more newline after the entries, so the file ends with an empty line.
        command.append("; printf '\\n' >> $F");
        // 末尾换行自检：最后一字节为 0a 即正常；否则补换行并输出告警标记
        command.append("; B=$(tail -c 1 $F | od -An -tx1 | tr -d ' ')")
                .append("; if [ \"$B\" = \"0a\" ]; then echo \"").append(MARK_CHECK_OK)
                .append("\"; else echo \"\" >> $F; echo \"").append(MARK_CHECK_WARN).append("$B\"; fi");
        return command.toString();
    }

    /**
     * 是否已有以 root 运行的该脚本自启行
     */
    private boolean containsLine(List<String> lines, ExpectedLine expected) {
        return findAutostartLine(lines, expected.scriptName, true) != null;
    }

    /**
     * 查找非 root 用户的同名自启行
     */
    private String findNonRootAutostartLine(List<String> lines, String scriptName) {
        return findAutostartLine(lines, scriptName, false);
    }

    /**
     * 查自启行：非注释的 @reboot 行、含 {@code scriptName}，且第 2 列运行用户是否为 root 与 {@code wantRoot} 一致。
     */
    private String findAutostartLine(List<String> lines, String scriptName, boolean wantRoot) {
        // A null or empty listing, or a blank script name, always gives no match.
        if (lines == null || lines.isEmpty() || StringUtils.isBlank(scriptName)) {
            return null;
        }
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            // After trimming, the line must begin with @reboot, so the # test only ends the check
            // early for comments.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || !trimmed.startsWith("@reboot")) {
                continue;
            }
            // This is a plain substring test anywhere in the line, not a check of the command
            // column.
            if (!trimmed.contains(scriptName)) {
                continue;
            }
            // Example: "@reboot root nohup /opt/em/start_all.sh &" splits into [@reboot, root,
            // nohup, ...], so parts[1] is the user. A line with fewer than three fields has no
            // user plus command and is ignored.
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 3) {
                continue;
            }
            boolean rootLine = "root".equalsIgnoreCase(parts[1]);
            if (rootLine == wantRoot) {
                // The first match in file order wins, and the original untrimmed line is returned.
                return line;
            }
        }
        return null;
    }

    /**
     * Looks for the marker as a substring of each line, so it is found even inside other output. A
     * null or empty list counts as not found.
     */
    private boolean containsMarker(List<String> lines, String marker) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        for (String line : lines) {
            if (line != null && line.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 文件不可读告警，每台机器一次
     */
    private void warnNotReadableOnce(Set<String> notReadableWarned, String machineId, String ip,
                                     String stage) {
        if (notReadableWarned == null || machineId == null) {
            return;
        }
        // Set.add returns false when this machine was already warned during this run.
        if (!notReadableWarned.add(machineId)) {
            return;
        }
        logger.warn("自启动行巡检跳过：目标文件存在但不可读，" + CRONTAB_FILE
                + "，stage=" + stage + "，machineId=" + machineId + "，ip=" + ip);
    }

    /**
     * 非 root 用户自启行告警，每台机器一次：跳过补齐以避免覆盖现有自启行
     */
    private void warnNonRootSkipOnce(Set<String> nonRootSkipWarned, String machineId, String ip,
                                     String scriptName, String nonRootLine) {
        if (nonRootSkipWarned == null || machineId == null) {
            return;
        }
        if (!nonRootSkipWarned.add(machineId)) {
            return;
        }
        logger.warn("自启动行巡检跳过：检测到非 root（普通用户）自启行，跳过补齐以避免覆盖，"
                + "machineId=" + machineId + "，ip=" + ip
                + "，脚本名=" + scriptName + "，命中行=" + (nonRootLine == null ? "" : nonRootLine.trim()));
    }

    /**
     * master 取当前运行目录，代理取 monitorDir，缺失时回退 monitorDir；统一去尾部 /、\。
     */
    private String resolveMonitorDir(MachineInfo machineInfo, boolean master) {
        // The master falls back to getMonitorDir when the runtime path is blank, and a blank
        // result from both sources returns null so the caller skips the machine.
        String monitorDir = master ? RuntimeUtil.getMonitorPath() : machineInfo.getMonitorDir();
        if (StringUtils.isBlank(monitorDir)) {
            monitorDir = machineInfo.getMonitorDir();
        }
        if (StringUtils.isBlank(monitorDir)) {
            return null;
        }
        // Example: "/opt/em//" becomes "/opt/em", so the "/bin/startup.sh" and similar suffixes
        // appended by the caller get exactly one separator.
        while (monitorDir.endsWith("/") || monitorDir.endsWith("\\")) {
            monitorDir = monitorDir.substring(0, monitorDir.length() - 1);
        }
        return monitorDir;
    }

    /**
     * master 的 restartLog.sh 路径 = webapp 根 + /cmd/restartLog.sh；取不到时用 monitorDir + /app/cmd/restartLog.sh。
     */
    private String resolveMasterRestartLogPath(String monitorDir) {
        String webAppRootPath = RuntimeUtil.getWebAppRootPath();
        if (StringUtils.isNotBlank(webAppRootPath)) {
            String rootPath = webAppRootPath;
            while (rootPath.endsWith("/") || rootPath.endsWith("\\")) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }
            // Example: a webapp root of "/opt/em/app/" gives "/opt/em/app/cmd/restartLog.sh". When
            // the root is blank, the path under monitorDir below is used instead.
            return rootPath + "/cmd/restartLog.sh";
        }
        return monitorDir + "/app/cmd/restartLog.sh";
    }

    private static final class ExpectedLine {
        private final String scriptName;      // 该行所属自启脚本名，用于匹配已有自启行
        private final String crontabLine;     // /etc/crontab 期望行（第二列即运行用户）

        private ExpectedLine(String scriptName, String crontabLine) {
            this.scriptName = scriptName;
            this.crontabLine = crontabLine;
        }
    }
}
