/*
 * Runs once at Spring startup. It sets UTF-8 system properties, turns on fastjson safe mode and,
 * unless PlatformConfigHelper.isXC() is true, makes /etc/crontab start a status script and the
 * resin startup.sh at reboot. It first writes restartStatus.sh and appends the two @reboot lines
 * unless systemSetting.properties already holds restart=1. It then runs four crontab repairs in a
 * fixed order: split merged @reboot lines, drop duplicates, normalise nohup and &, and rewrite
 * paths. Each repair is guarded by its own flag in systemSetting.properties, set to 1 once the
 * repair returns, and rewrites the crontab only when some line changed.
 */
package weaver.monitor.robot.core.config;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.parser.ParserConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilShell;

@Configuration
public class DockerConfig {


    @PostConstruct
    public void init() {
        System.out.println("开始初始化配置");
        System.setProperty("sun.jnu.encoding", "UTF-8");
        System.setProperty("file.encoding", "UTF-8");
        try {
            // Any exception is swallowed so a fastjson problem cannot stop the rest of
            // initialisation.
            ParserConfig.getGlobalInstance().setSafeMode(true); //设置安全模式
        } catch (Exception e) { //忽略异常
        }
        // On XC platforms none of the script or crontab work below runs.
        if (!PlatformConfigHelper.isXC()) {
            try {
                /**
                 * 查询并插入 restartStatus.sh 和 startup.sh 的 @reboot 记录到 /etc/crontab
                 */
                File containerFile = new File(RuntimeUtil.getAppConfPath(), "systemSetting.properties");
                // The script is created and chmod 755 is run before any crontab line pointing at
                // it is added.
                createRestartStatussh();
                String restart = null;
                // When the settings file exists, restart=1 means the @reboot lines were already
                // added, so they are appended only once.
                if (containerFile.exists()) {
                    String pros = containerFile.getAbsolutePath();
                    restart = PropUtil.getProperties(pros, "restart");
                    if (!"1".equals(restart)) {
                        File file = new File("/etc/crontab");
                        // restartStatus.sh
                        FileUtil.appendLines(Arrays.asList("@reboot root  " + RuntimeUtil.getAppPath() + "/cmd/restartStatus.sh",
                                        "@reboot root nohup " + MonitroConfig.init().resinHome + "/bin/startup.sh &", " "), file.getPath(),
                                StandardCharsets.UTF_8);
                        // The flag is set only after the append succeeds; if appendLines throws,
                        // the flag stays unset and the lines are tried again on the next start.
                        PropUtil.setProperties(pros, "restart", "1");
                    }
                } else {
                    // With no settings file, one is created holding only restart=1 and the lines
                    // are appended unconditionally; a failed write is only printed and the append
                    // still happens.
                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(containerFile.getAbsolutePath());
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write("restart=1");
                        bw.flush();
                        bw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File file = new File("/etc/crontab");
                    // These are the same three lines as above: the status script, startup.sh under
                    // nohup in the background, and a blank line.
                    FileUtil.appendLines(Arrays.asList("@reboot root  " + RuntimeUtil.getAppPath() + "/cmd/restartStatus.sh",
                                    "@reboot root nohup " + MonitroConfig.init().resinHome + "/bin/startup.sh &", " "), file.getPath(),
                            StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 拆分 /etc/crontab 中被合并到一行的 @reboot 记录
            File containerFile1 = new File(RuntimeUtil.getAppConfPath(), "systemSetting.properties");
            // The settings file is re-read here, since the block above may just have created it,
            // to check each repair's one-time flag.
            String splitConcatenatedReboot = PropUtil.getProperties(containerFile1.getAbsolutePath(), "splitConcatenatedReboot");
            // Order matters: splitting merged lines first lets the duplicate, nohup and path
            // passes see one @reboot record per line.
            if (!"1".equals(splitConcatenatedReboot)) {
                splitConcatenatedReboot();
                PropUtil.setProperties(containerFile1.getAbsolutePath(), "splitConcatenatedReboot", "1");
            }
            // 去除重复的 restartStatus.sh / startup.sh 记录
            String correctCrontabDuplicates = PropUtil.getProperties(containerFile1.getAbsolutePath(), "correctCrontabDuplicates");
            if (!"1".equals(correctCrontabDuplicates)) {
                // The flag is set even when the repair returned early or caught an error, so a
                // repair is not retried on later starts.
                correctCrontabDuplicates();
                PropUtil.setProperties(containerFile1.getAbsolutePath(), "correctCrontabDuplicates", "1");
            }
            // 规范化 startup.sh 记录的 nohup/& 格式
            String correctStartupNohup = PropUtil.getProperties(containerFile1.getAbsolutePath(), "correctStartupNohup");
            if (!"1".equals(correctStartupNohup)) {
                // Nohup normalisation runs before path correction, whose expected startup line is
                // already in "nohup ... &" form, so a normalised line with the right path compares
                // equal and is kept.
                correctStartupNohup();
                PropUtil.setProperties(containerFile1.getAbsolutePath(), "correctStartupNohup", "1");
            }
            // 修正 /etc/crontab 中的路径，确保与当前应用路径一致
            String correctCrontabAppPath = PropUtil.getProperties(containerFile1.getAbsolutePath(), "correctCrontabAppPath");
            if (!"1".equals(correctCrontabAppPath)) {
                correctCrontabAppPath();
                PropUtil.setProperties(containerFile1.getAbsolutePath(), "correctCrontabAppPath", "1");
            }
        }

    }

    /**
     * 拆分 /etc/crontab 中被合并到单行的多个 @reboot 记录，将其拆分为独立的记录
     */
    private void splitConcatenatedReboot() {
        try {
            // Each repair returns early when /etc/crontab is missing, leaving the file system
            // untouched.
            File crontabFile = new File("/etc/crontab");
            if (!crontabFile.exists()) {
                System.out.println("crontab文件不存在，跳过粘连行拆分");
                return;
            }

            // The whole file is read into memory; any failure is printed and leaves the file as it
            // was.
            List<String> lines = FileUtil.readLines(crontabFile, StandardCharsets.UTF_8);
            List<String> correctedLines = new ArrayList<>();
            boolean changed = false;

            for (String line : lines) {
                // The lookahead splits before each "@reboot" without consuming it, so "@reboot a
                // @reboot b" gives "@reboot a " and "@reboot b"; a piece that is only leading
                // whitespace is dropped below.
                String[] segs = line.split("(?=@reboot)");
                List<String> parts = new ArrayList<>();
                for (String seg : segs) {
                    if (!seg.trim().isEmpty()) {
                        parts.add(seg.trim());
                    }
                }
                // Only lines yielding two or more non-blank pieces are split; those pieces are
                // trimmed, while all other lines are kept verbatim.
                if (parts.size() > 1) {
                    changed = true;
                    System.out.println("拆分粘连行: " + line);
                    for (String part : parts) {
                        correctedLines.add(part);
                        System.out.println("  -> " + part);
                    }
                } else {
                    correctedLines.add(line);
                }
            }

            // The file is rewritten only when a line was split, and is otherwise left untouched.
            if (changed) {
                FileUtil.writeLines(correctedLines, crontabFile, StandardCharsets.UTF_8);
                System.out.println("crontab中粘连行已拆分");
            } else {
                System.out.println("未发现粘连的@reboot记录");
            }
        } catch (Exception e) {
            System.err.println("拆分粘连@reboot记录过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 修复 /etc/crontab 文件中 restartStatus.sh 和 startup.sh 记录的重复问题，各保留第一条（startup.sh 按整行判断重复）
     */
    private void correctCrontabDuplicates() {
        try {
            File crontabFile = new File("/etc/crontab");
            if (!crontabFile.exists()) {
                System.out.println("crontab文件不存在，跳过矫正");
                return;
            }

            List<String> lines = FileUtil.readLines(crontabFile, StandardCharsets.UTF_8);
            boolean restartKept = false;
            Set<String> startupKept = new HashSet<>();
            List<String> correctedLines = new ArrayList<>();
            int originalRestartCount = 0;
            int originalStartupCount = 0;

            for (String line : lines) {
                String trimmedLine = line.trim();
                // restartStatus.sh is tested first, so a line naming both scripts counts as
                // restartStatus.sh. Only @reboot lines count, so comments and other jobs naming
                // either script stay. The first in file order is kept; a startup.sh line is a
                // duplicate only of the same line, so another service's startup.sh stays.
                if (trimmedLine.startsWith("@reboot") && trimmedLine.contains("restartStatus.sh")) {
                    originalRestartCount++;
                    if (!restartKept) {
                        correctedLines.add(line);
                        restartKept = true;
                        System.out.println("保留 restartStatus.sh 记录: " + line);
                    } else {
                        System.out.println("跳过重复的 restartStatus.sh 记录: " + line);
                    }
                } else if (trimmedLine.startsWith("@reboot") && trimmedLine.contains("startup.sh")) {
                    originalStartupCount++;
                    // Set.add returns false for a trimmed line already seen, so two identical
                    // startup.sh lines that differ only in surrounding spaces count as duplicates.
                    if (startupKept.add(trimmedLine)) {
                        correctedLines.add(line);
                        System.out.println("保留 startup.sh 记录: " + line);
                    } else {
                        System.out.println("跳过重复的 startup.sh 记录: " + line);
                    }
                } else {
                    correctedLines.add(line);
                }
            }

            // The kept lines are recounted; since only duplicates are dropped, a count lower than
            // the original means a line was removed and the file must be written.
            int correctedRestartCount = 0;
            int correctedStartupCount = 0;
            for (String line : correctedLines) {
                if (line.trim().startsWith("@reboot") && line.contains("restartStatus.sh")) {
                    correctedRestartCount++;
                } else if (line.trim().startsWith("@reboot") && line.contains("startup.sh")) {
                    correctedStartupCount++;
                }
            }

            System.out.println("原文件中 restartStatus.sh 记录数: " + originalRestartCount);
            System.out.println("原文件中 startup.sh 记录数: " + originalStartupCount);
            System.out.println("矫正后 restartStatus.sh 记录数: " + correctedRestartCount);
            System.out.println("矫正后 startup.sh 记录数: " + correctedStartupCount);

            if (originalRestartCount > correctedRestartCount || originalStartupCount > correctedStartupCount) {
                System.out.println("发现重复记录，正在更新crontab...");
                FileUtil.writeLines(correctedLines, crontabFile, StandardCharsets.UTF_8);
                System.out.println("crontab已更新");
            } else {
                System.out.println("未发现重复记录，无需更新");
            }
        } catch (Exception e) {
            System.err.println("矫正crontab过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 规范化 startup.sh 的 @reboot 记录（确保使用 nohup 且后台执行）
     */
    private void correctStartupNohup() {
        try {
            File crontabFile = new File("/etc/crontab");
            if (!crontabFile.exists()) {
                System.out.println("crontab文件不存在，跳过startup.sh格式矫正");
                return;
            }

            List<String> lines = FileUtil.readLines(crontabFile, StandardCharsets.UTF_8);
            List<String> correctedLines = new ArrayList<>();
            boolean changed = false;

            for (String line : lines) {
                String trimmedLine = line.trim();
                // Only @reboot lines naming startup.sh are touched; others, including comments,
                // are kept as they are.
                if (!trimmedLine.startsWith("@reboot") || !trimmedLine.contains("startup.sh")) {
                    correctedLines.add(line);
                    continue;
                }

                // "nohup" anywhere in the line counts, and the trimmed line must end in "&"; a
                // line with both is kept with its original spacing.
                boolean hasNohup = trimmedLine.contains("nohup");
                boolean hasAmp = trimmedLine.endsWith("&");
                if (hasNohup && hasAmp) {
                    correctedLines.add(line);
                    continue;
                }

                // Rewritten lines are stored in trimmed form.
                String corrected = buildNohupLine(trimmedLine);
                correctedLines.add(corrected);
                changed = true;
                System.out.println("矫正startup.sh启动格式: " + line + " -> " + corrected);
            }

            if (changed) {
                FileUtil.writeLines(correctedLines, crontabFile, StandardCharsets.UTF_8);
                System.out.println("crontab中startup.sh格式已矫正");
            } else {
                System.out.println("未发现需要矫正的startup.sh格式");
            }
        } catch (Exception e) {
            System.err.println("矫正startup.sh格式过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 修正 /etc/crontab 中 restartStatus.sh 和 startup.sh 的 @reboot 记录，
     * 使其路径与当前应用路径（RuntimeUtil.getAppPath()）及 resinHome 一致
     */
    private void correctCrontabAppPath() {
        try {
            File crontabFile = new File("/etc/crontab");
            if (!crontabFile.exists()) {
                System.out.println("crontab文件不存在，跳过路径矫正");
                return;
            }

            String currentAppPath = RuntimeUtil.getAppPath();
            String currentResinHome = MonitroConfig.init().resinHome;
            String expectedRestartPath = currentAppPath + "/cmd/restartStatus.sh";
            String expectedStartupPath = currentResinHome + "/bin/startup.sh";

            // This is the same text that init appends, so a startup line written by init already
            // matches; init's restartStatus.sh line has two spaces after root, so this pass
            // rewrites it to the single-space form.
            String expectedStartupLine = "@reboot root nohup " + expectedStartupPath + " &";
            List<String> lines = FileUtil.readLines(crontabFile, StandardCharsets.UTF_8);
            List<String> correctedLines = new ArrayList<>();
            boolean changed = false;
            // Once this app's startup.sh line is there, other startup.sh lines belong to other
            // services and stay; otherwise only the first one is corrected.
            boolean startupCorrected = lines.stream().anyMatch(line -> line.trim().equals(expectedStartupLine));

            for (String line : lines) {
                String trimmedLine = line.trim();

                // Each @reboot line naming restartStatus.sh is checked, not only the first.
                if (trimmedLine.startsWith("@reboot") && trimmedLine.contains("restartStatus.sh")) {
                    String expectedLine = "@reboot root " + expectedRestartPath;
                    if (!trimmedLine.equals(expectedLine)) {
                        correctedLines.add(expectedLine);
                        changed = true;
                        System.out.println("矫正restartStatus.sh路径: " + line + " -> " + expectedLine);
                    } else {
                        correctedLines.add(line);
                    }
                } else if (!startupCorrected && trimmedLine.startsWith("@reboot") && trimmedLine.contains("startup.sh")) {
                    // Set before the comparison so later startup.sh lines fall to the else branch
                    // unchanged; for example, with resinHome /opt/resin, "@reboot root nohup
                    // /old/bin/startup.sh &" becomes "@reboot root nohup /opt/resin/bin/startup.sh
                    // &".
                    startupCorrected = true;
                    if (!trimmedLine.equals(expectedStartupLine)) {
                        correctedLines.add(expectedStartupLine);
                        changed = true;
                        System.out.println("矫正startup.sh路径: " + line + " -> " + expectedStartupLine);
                    } else {
                        correctedLines.add(line);
                    }
                } else {
                    correctedLines.add(line);
                }
            }

            if (changed) {
                FileUtil.writeLines(correctedLines, crontabFile, StandardCharsets.UTF_8);
                System.out.println("crontab中路径已矫正为当前应用路径");
            } else {
                System.out.println("crontab中路径无需矫正");
            }
        } catch (Exception e) {
            System.err.println("矫正crontab路径过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String buildNohupLine(String trimmedLine) {
        String[] tokens = trimmedLine.split("\\s+", 3);
        if (tokens.length < 3) {
            return trimmedLine;
        }
        String prefix = tokens[0] + " " + tokens[1];
        String command = tokens[2].trim();
        while (command.endsWith("&")) {
            command = command.substring(0, command.length() - 1).trim();
        }
        if (command.startsWith("nohup ")) {
            command = command.substring("nohup ".length()).trim();
        }
        return prefix + " nohup " + command + " &";
    }

    //写入restartStatus.sh 内容为echo 1 > /tmp/start.log
    private void createRestartStatussh() {
        // This is the same path that init writes into the @reboot line, under the app directory's
        // cmd folder.
        String filePath = RuntimeUtil.getAppPath() + File.separator +
                "cmd" + File.separator + "restartStatus.sh";
        boolean fileExists = checkFileExists(filePath);
        // An existing script is left as it is, but chmod 755 below runs on every call, even when
        // the write failed.
        if (!fileExists) {
            // 确保文件夹存在，如果不存在则创建
            ensureFolderExists(filePath);
            FileWriter fw = null;
            try {
                fw = new FileWriter(filePath);
                BufferedWriter bw = new BufferedWriter(fw);
                // When run, the script only writes 1 into /tmp/start.log.
                bw.write("echo 1 > /tmp/start.log");
                bw.flush();
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 设置文件权限为 755
        UtilShell.getInstance();
        UtilShell.doLinuxShellByJava("chmod 755 " + filePath);
    }

    public static boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        // A directory at that path counts as missing.
        return file.exists() && file.isFile();
    }

    public static void ensureFolderExists(String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // The mkdirs result is ignored; if the folder cannot be created, the FileWriter in the
        // caller fails and its exception is printed.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs(); // 创建文件夹，包括所有需要的父目录
        }
    }

}
