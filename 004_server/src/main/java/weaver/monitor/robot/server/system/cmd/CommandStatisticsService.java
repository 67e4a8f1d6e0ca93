/*
 * Builds an in-memory table of executed commands keyed by a 32-character MD5, read from two log
 * files in the monitor path's logs directory. stack.log records, separated by lines of "---",
 * create entries holding the command, environment and stack text. ms-agent.log lines then update
 * counts and last execution time, but only for MD5s already present. Each public query first
 * reads, under one lock, only the complete lines appended since the last saved byte offset (stack
 * log first), then returns the map's values, either whole or sorted and paged. A file that has
 * shrunk is treated as rotated and reread from the start.
 */
package weaver.monitor.robot.server.system.cmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.server.dto.PageResult;
import weaver.monitor.robot.server.entity.system.cmd.CommandInfo;

public class CommandStatisticsService {
    private CommandStatisticsService() {
    }

    /**
     * Holder idiom: the JVM creates the single instance lazily and thread-safely when getInstance
     * first touches this class.
     */
    private static class CommandStatisticsServiceHolder {
        private final static CommandStatisticsService HOLDER = new CommandStatisticsService();
    }

    public static CommandStatisticsService getInstance() {
        return CommandStatisticsServiceHolder.HOLDER;
    }

    private static final Path AGENT_LOG_PATH = Paths.get(RuntimeUtil.getMonitorPath(), "logs/ms-agent.log");
    private static final Path STACK_LOG_PATH = Paths.get(RuntimeUtil.getMonitorPath(), "logs/stack.log");

    // 命令集合：键为 MD5
    private final Map<String, CommandInfo> commandMap = new ConcurrentHashMap<>();

    // 日志文件读取位置（用于追踪已读取的偏移量）
    private volatile long agentLogPosition = 0L;
    private volatile long stackLogPosition = 0L;

    // 同步锁：保护增量加载
    private final Object reloadLock = new Object();

    /**
     * Stack log is loaded before agent log because agent lines only update entries that a stack
     * record has already created.
     */
    public List<CommandInfo> getAllCommands() {
        synchronized (reloadLock) {
            // 增量加载栈信息
            loadStackLogIncremental();
            // 增量加载执行统计
            loadAgentLogIncremental();

            return new ArrayList<>(commandMap.values());
        }
    }

    /**
     * 获取实时命令日志列表（从 agent.log）
     */
    public PageResult<CommandInfo> getRealTimeCmdLogs(int page, int pageSize) {
        // Out-of-range paging arguments are clamped rather than rejected: page at least 1,
        // pageSize between 1 and 100, defaulting to 10 when below 1.
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 10;
        if (pageSize > 100) pageSize = 100;

        synchronized (reloadLock) {
            // 增量加载日志（先加载栈信息，执行统计只更新已存在的 MD5）
            loadStackLogIncremental();
            loadAgentLogIncremental();

            List<CommandInfo> allCommands = new ArrayList<>(commandMap.values());

            List<CommandInfo> sortedCommands = sortByTimeDesc(allCommands);

            long total = sortedCommands.size();
            // Example: page 3, pageSize 10 gives fromIndex 20. With 25 commands, toIndex is 25 and
            // the page holds 5 entries. With 20 commands or fewer, the page is empty, but total is
            // still reported.
            int fromIndex = (page - 1) * pageSize;

            List<CommandInfo> pageList;
            if (fromIndex >= total) {
                pageList = Collections.emptyList();
            } else {
                int toIndex = Math.min(fromIndex + pageSize, (int) total);
                pageList = sortedCommands.subList(fromIndex, toIndex);
            }

            return new PageResult<>(total, page, pageSize, pageList);
        }
    }

    /**
     * 按最后执行的时间降序排序
     */
    private List<CommandInfo> sortByTimeDesc(List<CommandInfo> commands) {
        if (CollectionUtils.isEmpty(commands)) {
            return Collections.emptyList();
        }

        // Sorting compares the timestamp strings directly. The yyyy-MM-dd HH:mm:ss,SSS form orders
        // correctly as text, and entries never seen in the agent log keep "" and so come last
        // after reversal.
        return commands.stream()
                .sorted(Comparator
                        .comparing(CommandInfo::getLastExecuteTime)
                        .reversed())
                .collect(Collectors.toList());
    }

    /**
     * Carries the lines of a stack record whose closing "---" has not yet been read, so a record
     * split across two loads is joined. It is only touched from within the locked public methods.
     */
    private StringBuilder currentRecord = new StringBuilder();

    /**
     * 增量加载 stack.log
     */
    private void loadStackLogIncremental() {
        try (RandomAccessFile raf = new RandomAccessFile(STACK_LOG_PATH.toFile(), "r")) {
            long fileSize = raf.length();
            // A length below the saved offset means the file was replaced or cut. The offset and
            // any half-built record are discarded so stale lines are not merged with new ones.
            if (fileSize < stackLogPosition) {
                // 文件被轮转或截断，从头读取
                stackLogPosition = 0L;
                currentRecord.setLength(0);
            }
            if (fileSize <= stackLogPosition) {
                return; // 无新内容
            }

            // 跳到上次读取的位置
            raf.seek(stackLogPosition);

            // 只读取 fileSize 之前的完整行，未写完的行留到下次读取
            List<String> lines = new ArrayList<>();
            // newPosition stops after the last '\n', so a line still being written is read again
            // in full on the next call.
            long newPosition = readCompleteLines(raf, fileSize, lines);

                for (String line : lines) {
                    // 如果当前行是单独的 "---" 分隔符 → 表示上一条记录结束
                    if ("---".equals(line.trim())) {
                        if (currentRecord.length() > 0) {
                            // The separator is appended back so parseStackRecord can find where
                            // the STACK section ends.
                            parseStackRecord(currentRecord.toString() + "\n---\n");
                            currentRecord.setLength(0);
                        }
                        continue;
                    }

                    // 拼接当前行（保留原始换行）
                    if (currentRecord.length() > 0) {
                        currentRecord.append('\n');
                    }
                    currentRecord.append(line);
                }

                // 更新读取位置
                stackLogPosition = newPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 增量加载 agent.log
     */
    private void loadAgentLogIncremental() {
        // Unlike the stack log, each agent line is self-contained, so no partial state is kept
        // between calls.
        try (RandomAccessFile raf = new RandomAccessFile(AGENT_LOG_PATH.toFile(), "r")) {
            long fileSize = raf.length();
            if (fileSize < agentLogPosition) {
                // 文件被轮转或截断，从头读取
                agentLogPosition = 0L;
            }
            if (fileSize <= agentLogPosition) {
                return;
            }

            raf.seek(agentLogPosition);

            // 只读取 fileSize 之前的完整行，未写完的行留到下次读取
            List<String> lines = new ArrayList<>();
            long newPosition = readCompleteLines(raf, fileSize, lines);

                for (String line : lines) {
                    if (!line.isEmpty()) {
                        parseAgentLogLine(line);
                    }
                }

                agentLogPosition = newPosition;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从当前位置读取到 end 为止以 '\n' 结尾的完整行，返回最后一个完整行之后的偏移量。
     */
    private static long readCompleteLines(RandomAccessFile raf, long end, List<String> lines) throws IOException {
        // Reads raw bytes and splits only on '\n', so multi-byte UTF-8 characters are never cut
        // before decoding, and a trailing '\r' is dropped. Example: from offset 0 with "ab\ncd"
        // and end 5, lines gets "ab" and 3 is returned, leaving "cd" for later.
        long consumed = raf.getFilePointer();
        long pos = consumed;
        ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (pos < end) {
            // Reads never pass end, so bytes appended after length() was taken wait for the next
            // call.
            int n = raf.read(buf, 0, (int) Math.min(buf.length, end - pos));
            if (n <= 0) break;
            for (int i = 0; i < n; i++) {
                if (buf[i] != '\n') {
                    lineBytes.write(buf[i]);
                    continue;
                }
                String line = new String(lineBytes.toByteArray(), StandardCharsets.UTF_8);
                lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                lineBytes.reset();
                consumed = pos + i + 1;
            }
            pos += n;
        }
        return consumed;
    }

    /**
     * Groups: 1 timestamp, 2 bracketed field, 3 the 32-hex MD5, 4 cmd, 5 env, 6 totalCount, 7
     * todayCount. Because matches() is used, the line must end right after the todayCount bracket.
     */
    private static final Pattern AGENT_LOG_PATTERN = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) \\[([^\\]]+)\\] .*? \\[([a-fA-F0-9]{32})\\] cmd:\\s*\\[(.*?)\\]\\s*-\\s*env:\\s*\\[(.*?)\\]\\s*-\\s*totalCount:\\s*\\[(\\d+)\\]\\s*-\\s*todayCount:\\s*\\[(\\d+)\\]");

    private void parseAgentLogLine(String line) {
        Matcher matcher = AGENT_LOG_PATTERN.matcher(line);
        if (matcher.matches()) {
            String timestampStr = matcher.group(1);
            String md5 = matcher.group(3);
            long totalCount = Long.parseLong(matcher.group(6));
            long todayCount = Long.parseLong(matcher.group(7));

            // Lines whose MD5 has no stack record are dropped for good, since the offset still
            // moves past them.
            CommandInfo info = commandMap.get(md5);
            if (info != null) {
                info.setTotalCount(totalCount);
                info.setTodayCount(todayCount);
                info.setLastExecuteTime(timestampStr);
            }
        }
    }

    /**
     * Takes the first "MD5: ", "CMD: " and "ENV: " labels, each value running from after the
     * five-character label to the next newline, trimmed. A record without a 32-character MD5 is
     * ignored. Missing CMD or ENV fields become "".
     */
    private void parseStackRecord(String record) {
        int md5Start = record.indexOf("MD5: ");
        if (md5Start == -1) return;
        int md5End = record.indexOf('\n', md5Start + 5);
        String md5 = (md5End == -1 ? record.substring(md5Start + 5) : record.substring(md5Start + 5, md5End)).trim();

        if (md5.length() != 32) return;

        int cmdStart = record.indexOf("CMD: ");
        String cmd = "";
        if (cmdStart != -1) {
            int cmdEnd = record.indexOf('\n', cmdStart + 5);
            cmd = (cmdEnd == -1 ? record.substring(cmdStart + 5) : record.substring(cmdStart + 5, cmdEnd)).trim();
        }

        int envStart = record.indexOf("ENV: ");
        String env = "";
        if (envStart != -1) {
            int envEnd = record.indexOf('\n', envStart + 5);
            env = (envEnd == -1 ? record.substring(envStart + 5) : record.substring(envStart + 5, envEnd)).trim();
        }

        int stackStart = record.indexOf("STACK:\n");
        String stack = "";
        if (stackStart != -1) {
            // Stack text runs from after "STACK:\n" up to the "\n---" that loadStackLogIncremental
            // appends to every record.
            int end = record.indexOf("\n---", stackStart);
            if (end == -1) end = record.length();
            stack = record.substring(stackStart + 7, end).trim();
        }

        final String finalCmd = cmd;
        final String finalEnv = env;
        final String finalStack = stack;

        // putIfAbsent keeps the first record seen for an MD5. Later records with the same MD5
        // never replace its command, environment or stack.
        commandMap.putIfAbsent(md5, new CommandInfo() {{
            setMd5(md5);
            setCmd(finalCmd);
            setEnv(finalEnv);
            setStackTrace(finalStack);
            setTotalCount(0L);
            setTodayCount(0L);
            setLastExecuteTime("");
        }});
    }

    /**
     * Does not trigger an incremental load, so the result reflects the last getAllCommands or
     * getRealTimeCmdLogs call. It returns null for an unknown MD5 and otherwise the live, mutable
     * entry from the map.
     */
    public CommandInfo getCommandByMd5(String md5) {
        return commandMap.get(md5);
    }
}
