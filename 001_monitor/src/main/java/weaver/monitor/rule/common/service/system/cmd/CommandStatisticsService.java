/*
 * Builds a table of commands keyed by a 32-character MD5 from stack.log records, then fills in
 * each command's total count, today count and last execution time from ms-agent.log lines. Each
 * file is read incrementally from a saved byte cursor. Every public read takes reloadLock and runs
 * the stack.log pass before the ms-agent pass, because an agent line only updates an entry that a
 * stack record has already created. Calls that carry the IP of a non-master machine are forwarded
 * by reflection to the rule-base module. packing zips the raw log files of either the local or a
 * remote machine.
 */
package weaver.monitor.rule.common.service.system.cmd;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.cmd.CommandInfo;
import weaver.monitor.util.CommonUtil;
import weaver.monitor.vo.dto.PageResult;

/**
 * 命令统计服务
 * 从 stack.log 构建基础数据，并从 ms-agent.log 增量读取命令统计信息
 */
public class CommandStatisticsService {

    /**
     * Private, so the only instance is the one created by the holder class.
     */
    private CommandStatisticsService() {

    }

    /**
     * Lazy holder: HOLDER is created the first time getInstance touches this class, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class CommandStatisticsServiceHolder {
        private static final CommandStatisticsService HOLDER = new CommandStatisticsService();
    }

    public static CommandStatisticsService getInstance() {
        return CommandStatisticsService.CommandStatisticsServiceHolder.HOLDER;
    }

    /**
     * 日志文件路径
     */
    public static final Path AGENT_LOG_PATH = Paths.get(RuntimeUtil.getMonitorPath(), "logs/ms-agent.log");
    /**
     * Both log paths are resolved from the monitor path once, at class initialisation. The parent
     * of AGENT_LOG_PATH is also the directory scanned for rotated ms-agent.log files.
     */
    public static final Path STACK_LOG_PATH = Paths.get(RuntimeUtil.getMonitorPath(), "logs/stack.log");

    /**
     * 核心数据映射 key=md5, value=CommandInfo
     */
    private final Map<String, CommandInfo> commandMap = new ConcurrentHashMap<>();

    /**
     * 当前文件读取位置（字节偏移）
     */
    private volatile long agentLogPosition = 0;
    /**
     * Each cursor is a byte offset into its file. agentLogPosition is reset when ms-agent.log
     * shrinks, while stackLogPosition is only ever moved forward.
     */
    private volatile long stackLogPosition = 0;

    /**
     * ms-agent.log 中尚未写完的末行（跨次读取保留）
     */
    private final StringBuilder agentPartialLine = new StringBuilder();

    /**
     * 线程安全重载锁
     */
    private final Object reloadLock = new Object();

    /**
     * Names of rotated ms-agent.log* files already read in full. A name in this set is not read
     * again, even if a file of that name is later replaced.
     */
    private final Set<String> processedAgentLogFiles = ConcurrentHashMap.newKeySet();

    private static final Logger logger = Logger.getLogger(CommandStatisticsService.class);

    /**
     * Zips stack.log and every file whose name starts with ms-agent.log into file. For a remote
     * machine the files are first copied under the web app root in system/<ip>/<timeStr>. For the
     * local or master machine, the files in the local logs directory are zipped in place.
     */
    public void packing(String ip, File file, String timeStr) {
        // 获取机器信息
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // A null ip, or the master monitor's ip, takes the local branch.
        if (ip != null && !MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            Path baseTargetPath = Paths.get(RuntimeUtil.getWebAppRootPath(), "system/" + ip + "/" + timeStr);
            if (!FileUtil.exist(baseTargetPath.getParent().toString())) {
                FileUtil.mkParentDirs(baseTargetPath);
            }
            // 拷贝远程 stack.log 到本地目标目录
            Path stackSrcPath = Paths.get(machineInfo.getMonitorDir(), "logs/stack.log");
            Path stackTargetPath = Paths.get(baseTargetPath.toString(), "stack.log");
            // RemoteFileUtil lives in the rule-base module, so it is called by class and method
            // name through reverseInvokeStaticMethod, with source path, target path and machine id
            // as arguments.
            CommonUtil.reverseInvokeStaticMethod("rule-base", "weaver.monitor.rule.common.util.RemoteFileUtil", "getFile", new Class[]{
                            String.class, String.class, String.class},
                    new Object[]{
                            stackSrcPath.toString(), stackTargetPath.toString(), machineInfo.getId()});
            // 扫描远程目录，获取所有 ms-agent.log ** 文件
            String remoteLogsDir = machineInfo.getMonitorDir() + "/logs";
            // fileList returns names in the remote logs directory, not paths, which is why each
            // name is joined back onto the monitor directory below.
            @SuppressWarnings("unchecked")
            List<String> remoteFiles = (List<String>) CommonUtil.reverseInvokeStaticMethod(
                    "rule-base",
                    "weaver.monitor.rule.common.util.RemoteFileUtil",
                    "fileList",new Class[]{String.class, String.class},
                    new Object[]{remoteLogsDir, machineInfo.getId()});
            // 准备本地压缩文件列表
            List<File> filesToZip = new ArrayList<>();
            // 拷贝到 stack.log 到 zip 列表，后续用于压缩
            filesToZip.add(stackTargetPath.toFile());
             // When the listing is null, only the copied stack.log is zipped.
             if (remoteFiles != null) {
                for (String remoteFileName : remoteFiles) {
                    // The prefix test keeps both the live ms-agent.log and its rotated siblings.
                    if (remoteFileName != null && remoteFileName.startsWith("ms-agent.log")) {
                        Path agentSrcPath = Paths.get(machineInfo.getMonitorDir(), "logs/" + remoteFileName);
                        Path agentTargetPath = Paths.get(baseTargetPath.toString(), remoteFileName);
                        // 拷贝文件
                        CommonUtil.reverseInvokeStaticMethod("rule-base", "weaver.monitor.rule.common.util.RemoteFileUtil", "getFile", new Class[]{
                                        String.class, String.class, String.class},
                                new Object[]{ agentSrcPath.toString(), agentTargetPath.toString(), machineInfo.getId()});
                        filesToZip.add(agentTargetPath.toFile());
                    }
                }
            }
            // 执行压缩
            ZipUtil.zip(file, false, filesToZip.toArray(new File[0]));
        } else {
            // 扫描本地 logs 目录下的所有 ms-agent.log** 文件
            List<File> agentLogFiles = getAllAgentLogFiles();

            // 构建要压缩的文件列表，加入原始 stack.log 文件
            List<File> filesToZip = new ArrayList<>();
            // The local branch zips the files where they are, including the live stack.log and
            // ms-agent.log.
            filesToZip.add(STACK_LOG_PATH.toFile()); // 添加原始 stack.log 文件
            filesToZip.addAll(agentLogFiles);

            ZipUtil.zip(file, false, filesToZip.toArray(new File[0]));
        }

    }

    /**
     * Non-master machines are answered by CommandBaseService.getOtherCommands in rule-base, and
     * the cast assumes that method returns a List of CommandInfo.
     */
    public List<CommandInfo> getAllCommands(String ip) {
        if (ip != null && !MachineInfoManager.getInstance().isMasterMonitor(
                MachineInfoManager.getInstance().getMachineIdByIp(ip))) {
            @SuppressWarnings("unchecked")
            List<CommandInfo> allCommands = (List<CommandInfo>) CommonUtil.reverseInvokeStaticMethod(
                    "rule-base",
                    "weaver.monitor.rule.common.system.cmd.CommandBaseService",
                    "getOtherCommands",
                    new Class[]{String.class},
                    new Object[]{ip});
            return allCommands;
        } else {
            return getAllCommands();
        }
    }

    public List<CommandInfo> getAllCommands() {
        // Both loaders change shared cursors and buffers, so they run only inside this lock.
        // stack.log goes first so that entries exist before agent lines update them.
        synchronized (reloadLock) {
            // 增量读取 stack.log（只读取新添加的内容）
            loadStackLogIncremental();
            // 增量读取新的 ms-agent.log（基于游标，只处理新日志）
            loadAgentLogIncremental();
            // A new list of the map's values. Later loads do not change its size, but the
            // CommandInfo objects in it are the same ones that later agent lines update.
            return new ArrayList<>(commandMap.values());
        }
    }

    /**
     * 获取分页的实时命令日志数据
     *
     * @param page     当前页码，从 1 开始
     * @param pageSize 每页记录数
     * @return 分页结果（数据按最后执行时间降序，最新在前）
     */
    public PageResult<CommandInfo> getRealTimeCmdLogs(String ip, int page, int pageSize) {
        // Same routing as getAllCommands(String): pages for a remote machine are built by
        // CommandBaseService.getOtherRealTimeCmdLogs.
        if (ip != null && !MachineInfoManager.getInstance().isMasterMonitor(
                MachineInfoManager.getInstance().getMachineIdByIp(ip))) {
            @SuppressWarnings("unchecked")
            PageResult<CommandInfo> allCommands = (PageResult<CommandInfo>) CommonUtil.reverseInvokeStaticMethod(
                    "rule-base",
                    "weaver.monitor.rule.common.system.cmd.CommandBaseService",
                    "getOtherRealTimeCmdLogs",
                    new Class[]{String.class, int.class, int.class},
                    new Object[]{ip, page, pageSize});
            return allCommands;
        } else {
            return getRealTimeCmdLogs(page, pageSize);
        }
    }

    /**
     * 获取分页的实时命令日志数据
     *
     * @param page     当前页码，从 1 开始
     * @param pageSize 每页记录数
     * @return 分页结果（数据按最后执行时间降序，最新在前）
     */
    public PageResult<CommandInfo> getRealTimeCmdLogs(int page, int pageSize) {

        // 1. 参数校验
        if (page < 1) {
            // Out-of-range input is corrected rather than rejected, and the corrected page and
            // pageSize are what the result reports.
            page = 1;
        }
        if (pageSize < 1) {
            // A pageSize of 0 or less falls back to 10, while anything above 100 is cut to 100.
            pageSize = 10;
        }
        if (pageSize > 100) {
            pageSize = 100; // 限制最大每页大小
        }

        // Both logs are reloaded first, so the page reflects lines written since the previous
        // call.
        synchronized (reloadLock) {
            // 2. 只读增量读取 ms-agent.log
            loadStackLogIncremental();
            loadAgentLogIncremental();

            // 3. 获取所有数据并按最后执行时间降序排序（最新在前）
            List<CommandInfo> allCommands = new ArrayList<>(commandMap.values());
            List<CommandInfo> sortedCommands = sortByTimeDesc(allCommands);

            long total = sortedCommands.size();

            // 4. 计算分页索引
            int fromIndex = (page - 1) * pageSize;
            List<CommandInfo> pageList;

            // Example: with 25 commands, page 3 and pageSize 10 give fromIndex 20 and toIndex
            // min(30, 25) = 25, so five items. Page 4 gives fromIndex 30, which is at least 25, so
            // the page is empty while total is still 25.
            if (fromIndex >= total) {
                // 页码超出范围，返回空列表
                pageList = Collections.emptyList();
            } else {
                int toIndex = Math.min(fromIndex + pageSize, (int) total);
                // subList is a view over sortedCommands, a list built for this call only.
                pageList = sortedCommands.subList(fromIndex, toIndex);
            }

            // 5. 构建并返回分页结果
            return new PageResult<>(total, page, pageSize, pageList);
        }
    }

    /**
     * 按最后执行时间降序排序（最新的在前）
     *
     * @param commands 待排序的列表
     * @return 排序后的列表
     */
    private List<CommandInfo> sortByTimeDesc(List<CommandInfo> commands) {
        // Timestamps have the fixed form yyyy-MM-dd HH:mm:ss,SSS, so comparing them as strings
        // orders them by time. reversed() puts the latest first and the empty string of
        // never-executed commands last.
        if (CollectionUtils.isEmpty(commands)) {
            return Collections.emptyList();
        }
        // 按 lastExecuteTime 字段降序排序
        return commands.stream().sorted(Comparator.comparing(CommandInfo::getLastExecuteTime).reversed()).collect(Collectors.toList());
    }

    /**
     * stack.log 中尚未读取完整的记录缓冲区（跨次读取保留）
     */
    private StringBuilder currentRecord = new StringBuilder();


    /**
     * 增量读取 stack.log（只读取新添加的内容）
     */
    private void loadStackLogIncremental() {
        // A missing stack.log makes this constructor throw. The catch below logs it and the cursor
        // stays where it was.
        try (RandomAccessFile raf = new RandomAccessFile(STACK_LOG_PATH.toFile(), "r")) {
            // Nothing is read unless the length exceeds the cursor.
            long fileSize = raf.length();

            // ==== 1. 无新增内容 ====
            if (fileSize <= stackLogPosition) {
                // 文件被清空或无新增内容
                return;
            }

            // ==== 2. 定位到上次读取位置 ====
            raf.seek(stackLogPosition);

            // 使用 InputStreamReader，避免默认 charset 问题
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(raf.getFD()), StandardCharsets.UTF_8))) {

                String line;
                // The reader wraps a stream on raf's file descriptor, so it starts at the seeked
                // offset, and closing it also closes that descriptor.
                while ((line = reader.readLine()) != null) {
                    // A line that is only --- after trimming ends a record. Repeated separators
                    // with an empty buffer produce nothing.
                    if ("---".equals(line.trim())) {
                        // ==== 3. 记录边界：处理完整记录 ====
                        if (currentRecord.length() > 0) {
                            // 补全分隔符，复用原有解析逻辑
                            String completeRecord = currentRecord.toString() + "\n---\n";
                            // Appending \n---\n gives parseStackRecord the marker it uses to end
                            // the STACK section.
                            parseStackRecord(completeRecord);
                            currentRecord.setLength(0); // 重置缓冲区
                        }
                    } else {
                        // ==== 4. 累积日志内容 ====
                        // 保留换行符（即使原行是空），以维持文本结构
                        if (currentRecord.length() > 0) {
                            // Lines are rejoined with \n, blank ones included, so a record keeps
                            // its line layout. Text after the last separator stays in
                            // currentRecord for the next call.
                            currentRecord.append('\n');
                        }
                        currentRecord.append(line);
                    }
                }

                // ==== 5. 更新游标位置 ====
                stackLogPosition = fileSize;

            }
        } catch (Exception e) {
            // Any failure, including a missing file, is only logged, and callers still get the map
            // as it was.
            logger.error("增量读取 stack.log 失败", e);
        }
    }

    /**
     * 扫描 logs 目录下所有 ms-agent.log** 文件
     */
    private List<File> getAllAgentLogFiles() {
        // The directory scanned is the parent of AGENT_LOG_PATH, which is the monitor's logs
        // directory.
        File logsDir = AGENT_LOG_PATH.getParent().toFile();
        if (!logsDir.exists() || !logsDir.isDirectory()) {
            return Collections.emptyList();
        }

        // listFiles returns null on an I/O error, which is handled the same as no match.
        File[] files = logsDir.listFiles((dir, name) -> name.startsWith("ms-agent.log"));
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        // 按文件名排序，确保处理顺序
        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        // Name order is plain string order, so ms-agent.log.10 comes before ms-agent.log.2.
        fileList.sort(Comparator.comparing(File::getName));
        return fileList;
    }

    /**
     * 全量读取历史 ms-agent.log 文件
     * 用于首次加载或处理 ms-agent.log** 文件
     */
    private void loadAgentLogFull(File file) {
        // Reads a whole file from the start with no cursor. It is used for the rotated files,
        // never for the live ms-agent.log.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that are non-empty but do not match AGENT_LOG_PATTERN are dropped inside
                // parseAgentLogLine.
                if (!line.isEmpty()) {
                    parseAgentLogLine(line);
                }
            }
        } catch (Exception e) {
            logger.error("读取历史 ms-agent 日志文件失败: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 增量读取 ms-agent.log（只处理新增的 Total/Today 统计行）
     */
    private void loadAgentLogIncremental() {
        // 扫描并处理所有 ms-agent.log** 历史文件（全量加载，但只一次）
        List<File> allAgentLogFiles = getAllAgentLogFiles();
        if (allAgentLogFiles.isEmpty()) {
            return; // 无日志文件，直接返回
        }

        // 获取当前 ms-agent.log 文件名
        String currentFileName = AGENT_LOG_PATH.getFileName().toString();

        // 1. 加载所有非当前文件的 ms-agent.log** 文件（如 ms-agent.log.1, ms-agent.log.2 等）
        for (File file : allAgentLogFiles) {
            // 确保不处理当前正在写入的文件，且未被处理过
            if (!file.getName().equals(currentFileName) && !processedAgentLogFiles.contains(file.getName())) {
                // Each rotated file is applied once, in name order, before the live file. Because
                // parseAgentLogLine overwrites values, the last matching line applied for an MD5
                // decides its counts.
                loadAgentLogFull(file);
                // 使用文件名标记为已处理
                processedAgentLogFiles.add(file.getName());
            }
        }

        // 2. 增量读取当前 ms-agent.log 文件（实时更新统计）
        File currentFile = new File(AGENT_LOG_PATH.toString());
        // With no live file yet, the rotated files above are the only source for this call.
        if (!currentFile.exists()) {
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(currentFile, "r")) {
            long fileSize = raf.length();
            // A current file smaller than the cursor (for example after rotation) is read again
            // from the start.
            if (fileSize < agentLogPosition) {
                // Shrinking is treated as a new file: the cursor and any held partial line are
                // dropped, and the file is read from the beginning.
                agentLogPosition = 0;
                agentPartialLine.setLength(0);
            }
            // Equal size means nothing has been appended since the last read.
            if (fileSize <= agentLogPosition) {
                return; // 无新增内容
            }

            raf.seek(agentLogPosition);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(raf.getFD()), StandardCharsets.UTF_8))) {
                String line;
                // prefix is the unfinished line kept from the previous call. It is joined to the
                // first line read, which continues it.
                String prefix = agentPartialLine.toString();
                String previous = null;
                // Parsing runs one line behind, so the final line is still held in previous when
                // the loop ends and can be checked for a newline.
                while ((line = reader.readLine()) != null) {
                    if (previous != null && !previous.isEmpty()) {
                        parseAgentLogLine(previous);
                    }
                    previous = prefix + line;
                    prefix = "";
                }
                // A last line without its newline is still being written. It is kept and
                // completed on the next read.
                long readEnd = raf.getFilePointer();
                // readEnd is where the shared descriptor stopped after the reader hit end of file,
                // so the byte before it shows whether the last line ended with \n. Example: with
                // cursor 0 and content A\nB, A is parsed in the loop, byte 2 is B, so B is kept
                // and the cursor becomes 3. After C\n is appended, the next call reads C, joins it
                // into BC, finds \n at byte 4 and parses BC.
                raf.seek(readEnd - 1);
                boolean lineComplete = raf.read() == '\n';
                // A \r\n ending also ends in \n, so Windows line endings count as complete.
                if (previous != null && lineComplete && !previous.isEmpty()) {
                    parseAgentLogLine(previous);
                }
                agentPartialLine.setLength(0);
                // An incomplete last line is neither parsed nor lost: it is stored to be prefixed
                // to the next read.
                if (previous != null && !lineComplete) {
                    agentPartialLine.append(previous);
                }
                // The cursor moves to readEnd rather than the earlier fileSize, so bytes appended
                // while reading are counted as read.
                agentLogPosition = readEnd;
            }
        } catch (Exception e) {
            logger.error("增量读取 ms-agent.log 失败", e);
        }
    }

    // 正则：时间戳 [线程名] 级别 [包名] [md5] cmd: [xxx] - env: [] - totalCount: [x] - todayCount: [y]
    private static final Pattern AGENT_LOG_PATTERN = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) \\[([^\\]]+)\\] .*? \\[([a-fA-F0-9]{32})\\] cmd:\\s*\\[(.*?)\\]\\s*-\\s*env:\\s*\\[(.*?)\\]\\s*-\\s*totalCount:\\s*\\[(\\d+)\\]\\s*-\\s*todayCount:\\s*\\[(\\d+)\\]");

    private void parseAgentLogLine(String line) {
        Matcher matcher = AGENT_LOG_PATTERN.matcher(line);
        // matches() needs the whole line to fit. Group 1 is the timestamp, 3 the 32-hex MD5, and 6
        // and 7 the total and today counts; groups 2, 4 and 5 are matched but unused. Any text
        // after todayCount's closing bracket makes the line fail.
        if (matcher.matches()) {
            String timestampStr = matcher.group(1);
            String md5 = matcher.group(3);
            long totalCount = Long.parseLong(matcher.group(6));
            long todayCount = Long.parseLong(matcher.group(7));

            // Only MD5s already created from stack.log are updated. A line for an unknown MD5 is
            // ignored and not kept for later.
            CommandInfo info = commandMap.get(md5);
            if (info != null) {
                // Counts are replaced, not added: the values on the line are taken as they stand.
                info.setTotalCount(totalCount);
                info.setTodayCount(todayCount);
                info.setLastExecuteTime(timestampStr);
            }
        }
    }

    private void parseStackRecord(String record) {
        // 提取 MD5（必选）
        int md5Start = record.indexOf("MD5: ");
        // Records without an MD5: label are skipped.
        if (md5Start == -1) {
            return;
        }

        int md5End = record.indexOf('\n', md5Start + 5);
        // The value runs from after the five-character label to the end of its line, then is
        // trimmed. Without a newline, it runs to the end of the record.
        String md5 = (md5End == -1) ? record.substring(md5Start + 5).trim() : record.substring(md5Start + 5, md5End).trim();
        // Anything but exactly 32 characters after trimming is rejected. The characters are not
        // checked to be hex here, unlike in AGENT_LOG_PATTERN.
        if (md5.length() != 32) {
            return;
        }

        // 提取 CMD
        int cmdStart = record.indexOf("CMD: ");
        // CMD, ENV and STACK are optional and default to an empty string. indexOf takes the first
        // occurrence of each label in the record.
        String cmd = "";
        if (cmdStart != -1) {
            int cmdEnd = record.indexOf('\n', cmdStart + 5);
            cmd = (cmdEnd == -1) ? record.substring(cmdStart + 5).trim() : record.substring(cmdStart + 5, cmdEnd).trim();
        }

        // 提取 ENV
        int envStart = record.indexOf("ENV: ");
        String env = "";
        if (envStart != -1) {
            int envEnd = record.indexOf('\n', envStart + 5);
            env = (envEnd == -1) ? record.substring(envStart + 5).trim() : record.substring(envStart + 5, envEnd).trim();
        }

        // 提取 STACK
        int stackStart = record.indexOf("STACK:\n");
        String stack = "";
        if (stackStart != -1) {
            int end = record.indexOf("\n---", stackStart);
            if (end == -1) {
                end = record.length();
            }
            // 7 is the length of STACK:\n. The section ends at the first \n--- after the label or
            // at the end of the record.
            stack = record.substring(stackStart + 7, end).trim();
        }

        // 初始化 CommandInfo（若不存在）
        final String finalCmd = cmd;
        final String finalEnv = env;
        final String finalStack = stack;
        // putIfAbsent keeps the first record seen for an MD5, so later records with the same MD5
        // change neither its text nor its counts. The double-brace form builds an anonymous
        // subclass of CommandInfo and runs the setters in its initialiser.
        commandMap.putIfAbsent(md5, new CommandInfo() {
            {
                setMd5(md5);
                setCmd(finalCmd);
                setEnv(finalEnv);
                setStackTrace(finalStack);
                setTotalCount(0L);
                setTodayCount(0L);
                // An empty string rather than null lets the comparator in sortByTimeDesc handle
                // entries that no agent line has reached yet.
                setLastExecuteTime(""); // 初始化最后执行时间
            }
        });
    }

    /**
     * 根据 MD5 获取命令信息
     */
    public CommandInfo getCommandByMd5(String md5) {
        // Reads the map without reloading, so it reflects only what the last getAllCommands or
        // getRealTimeCmdLogs call loaded. It returns null when the MD5 is not in the map.
        return commandMap.get(md5);
    }

}
