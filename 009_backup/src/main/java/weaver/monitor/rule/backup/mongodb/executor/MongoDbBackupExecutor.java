/*
 * Runs a MongoDB backup command on a remote server and turns its outcome into a
 * MongoDbBackupResult. executeBackup times the whole run and picks a path by deployment type:
 * container deployments first ask docker ps whether the container is up, while virtual-machine and
 * Windows deployments go straight to the command. Both paths read the output directory from the
 * command's -o argument, then send the command, with an exit-status echo appended, through a retry
 * loop. The returned lines are scanned for a marker that separates real output from the exit code,
 * and only an exit code of zero counts as success. Exceptions raised inside each step's try block
 * become failed results instead of propagating.
 */
package weaver.monitor.rule.backup.mongodb.executor;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB备份执行器
 * 负责执行MongoDB数据库备份
 * 
 */
public class MongoDbBackupExecutor {

    // 备份超时时间（分钟）
    private static final int BACKUP_TIMEOUT_MINUTES = 60;

    // 命令重试次数
    private static final int COMMAND_RETRY_COUNT = 3;

    /**
     * Marker echoed after the backup command so its exit status can be picked out of mixed remote
     * output; any line containing it is read as status, not as command output.
     */
    private static final String EXIT_CODE_MARKER = "__EM_MONGODB_BACKUP_EXIT_CODE__=";
    /**
     * Takes the first optionally signed integer after the marker, so a trailing carriage return or
     * spaces do not matter, e.g. "=1\r" gives 1.
     */
    private static final Pattern EXIT_CODE_PATTERN = Pattern.compile("(-?\\d+)");

    /**
     * 执行备份
     * 
     * @param serverInfo  服务器信息
     * @param backupCommand 备份命令信息
     * @param backupFileName 备份文件名
     * @return 备份结果
     */
    public MongoDbBackupResult executeBackup(ServerInfo serverInfo,
                                             MongoDbDeploymentDetector.BackupCommand backupCommand,
                                             String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始执行备份，部署类型：%s",
            serverInfo.getMachineInfo().getIp(), backupCommand.getDeploymentType().getDescription()));

        // Taken before validation, so the recorded time covers the container check and every retry
        // attempt, including the 10-second waits between them.
        long startTime = System.currentTimeMillis();

        try {
            // 验证备份命令
            if (StringUtils.isBlank(backupCommand.getCommand())) {
                // Returns before the timing step below, so a blank command yields a failed result
                // without an execution time set.
                return MongoDbBackupResult.createFailedResult("备份命令为空，无法执行备份",
                    backupCommand.getDeploymentType());
            }

            // 根据部署类型执行对应的备份逻辑
            MongoDbBackupResult result;
            // Each branch returns a result whose path and deployment type are already filled in;
            // the default branch handles any other enum constant.
            switch (backupCommand.getDeploymentType()) {
                case CONTAINER:
                    result = executeContainerBackup(serverInfo, backupCommand, backupFileName);
                    break;
                case VIRTUAL_MACHINE:
                case WINDOWS_MACHINE:
                    result = executeVirtualMachineBackup(serverInfo, backupCommand, backupFileName);
                    break;
                default:
                    result = MongoDbBackupResult.createFailedResult("未知的部署类型：" + backupCommand.getDeploymentType(),
                        backupCommand.getDeploymentType());
                    break;
            }
            
            // 设置执行时间
            long executionTime = System.currentTimeMillis() - startTime;
            // Kept in milliseconds on the result; the log below uses whole seconds, e.g. 95,400 ms
            // is logged as 95.
            result.setExecutionTimeMs(executionTime);
            
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行完成，耗时：%d秒，结果：%s", 
                serverInfo.getMachineInfo().getIp(), executionTime / 1000,
                result.isSuccess() ? "成功" : "失败"));
            
            return result;
            
        } catch (Exception e) {
            // Timed here too, so results from thrown errors still carry their duration.
            long executionTime = System.currentTimeMillis() - startTime;
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行异常：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            
            MongoDbBackupResult result = MongoDbBackupResult.createFailedResult("备份执行异常：" + e.getMessage(), 
                backupCommand.getDeploymentType());
            result.setExecutionTimeMs(executionTime);
            return result;
        }
    }
    
    /**
     * 执行容器备份
     * 
     * @param serverInfo 服务器信息
     * @param backupCommand 备份命令信息
     * @param backupFileName 备份文件名
     * @return 备份结果
     */
    private MongoDbBackupResult executeContainerBackup(ServerInfo serverInfo,
                                                       MongoDbDeploymentDetector.BackupCommand backupCommand,
                                                       String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行容器备份",
            serverInfo.getMachineInfo().getIp()));
        
        try {
            // 检查容器状态
            if (!checkContainerStatus(serverInfo, backupCommand.getContainerName())) {
                return MongoDbBackupResult.createFailedResult(String.format(
                    "MongoDB容器[%s]未运行", backupCommand.getContainerName()),
                    backupCommand.getDeploymentType());
            }
            
            // 从备份命令中提取备份路径，不修改原命令
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());
            
            // 直接执行原始备份命令
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand);
            
            // 设置备份路径
            result.setBackupPath(fullBackupPath);
            // The retry method builds its results with a null deployment type and no path, so both
            // are set here after the run.
            result.setDeploymentType(backupCommand.getDeploymentType());
            
            return result;
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器备份异常：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult("容器备份异常：" + e.getMessage(), 
                backupCommand.getDeploymentType());
        }
    }
    
    /**
     * 执行虚拟机备份
     * 
     * @param serverInfo 服务器信息
     * @param backupCommand 备份命令信息
     * @param backupFileName 备份文件名
     * @return 备份结果
     */
    private MongoDbBackupResult executeVirtualMachineBackup(ServerInfo serverInfo,
                                                            MongoDbDeploymentDetector.BackupCommand backupCommand,
                                                            String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行虚拟机备份",
            serverInfo.getMachineInfo().getIp()));
        
        try {
            // 从备份命令中提取备份路径，不修改原命令
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());
            
            // 直接执行原始备份命令
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand);
            
            // 设置备份路径
            result.setBackupPath(fullBackupPath);
            result.setDeploymentType(backupCommand.getDeploymentType());
            
            return result;
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]虚拟机备份异常：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult("虚拟机备份异常：" + e.getMessage(), 
                backupCommand.getDeploymentType());
        }
    }

    
    /**
     * 检查容器状态
     * 
     * @param serverInfo    服务器信息
     * @param containerName 容器名称
     * @return 容器是否运行中
     */
    private boolean checkContainerStatus(ServerInfo serverInfo, String containerName) {
        try {
            // The container name is inserted unquoted into the filter; docker's name filter also
            // matches containers whose names merely contain it, so several status lines may come
            // back and are joined.
            String command = String.format("docker ps --filter name=%s --format '{{.Status}}'", containerName);
            List<String> resultList = CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
            String result = String.join("\n", resultList);
            
            // Counts as running if any returned status contains "up" in any case, e.g. "Up 3
            // hours"; empty output means no matching container.
            boolean isRunning = StringUtils.isNotBlank(result) && result.toLowerCase().contains("up");
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器[%s]状态检查：%s", 
                serverInfo.getMachineInfo().getIp(), containerName, isRunning ? "运行中" : "未运行"));
            
            return isRunning;
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检查容器状态失败：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // A failed status query is treated the same as a stopped container.
            return false;
        }
    }
    
    /**
     * 从备份命令中提取备份路径
     * 
     * @param command 原始备份命令
     * @return 备份路径
     */
    private String extractBackupPathFromCommand(String command) {
        // 查找 -o 参数，支持多种引号格式
        int oIndex = command.indexOf(" -o ");
        
        // Only "-o" with a space on both sides is found, so forms like "-o/path" or "--out" fall
        // back to the default path.
        if (oIndex == -1) {
            return "/tmp/mongodb_backup"; // 默认路径
        }
        
        // 从 -o 参数开始提取路径
        String afterO = command.substring(oIndex + 4);
        
        // 使用正则表达式提取路径，支持双引号和反斜杠双引号格式
        String pathPattern = "\\s*(?:\"([^\"]*)\"|\\\\\"([^\"]*)\\\\\"|([^\\s]+))";
        // Three alternatives: a double-quoted path, a path wrapped in backslash-escaped quotes, or
        // a bare token; e.g. after -o "/data/bk 1" --gzip the first group gives /data/bk 1.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(pathPattern);
        java.util.regex.Matcher matcher = pattern.matcher(afterO);
        
        if (matcher.find()) {
            // Quoted forms are checked first so spaces inside quotes stay part of the path; for
            // \"/x\" the second group gives /x.
            if (matcher.group(1) != null) {
                // 双引号格式 " 路径 "
                return matcher.group(1);
            } else if (matcher.group(2) != null) {
                // 反斜杠双引号格式 \" 路径 \"
                return matcher.group(2);
            } else if (matcher.group(3) != null) {
                // 无引号格式
                return matcher.group(3);
            }
        }
        
        // 如果正则匹配失败，回退到简单方法
        String trimmed = afterO.trim();
        // If only whitespace follows -o the regex finds nothing, and these steps fall through to
        // return an empty path.
        if (trimmed.startsWith("\"")) {
            int endQuote = trimmed.indexOf("\"", 1);
            if (endQuote != -1) {
                return trimmed.substring(1, endQuote);
            }
        }
        
        // 最后回退到查找第一个空格
        int spaceIndex = trimmed.indexOf(' ');
        if (spaceIndex != -1) {
            return trimmed.substring(0, spaceIndex);
        }
        
        // With no space left in the text, the whole trimmed remainder is the path.
        return trimmed;
    }
    
    /**
     * 调整备份命令，将 -o 参数后的路径替换为完整路径
     * 
     * @param originalCommand 原始备份命令
     * @param fullBackupPath 完整备份路径
     * @return 调整后的备份命令
     */
    private String adjustBackupCommand(String originalCommand, String fullBackupPath) {
        // 按空白拆分命令，替换 -o 参数后的值
        String[] parts = originalCommand.split("\\s+");
        // Splits on runs of whitespace, so spacing collapses to single spaces and a quoted path
        // containing spaces is split, with only its first piece replaced; e.g. "a  -o /x b"
        // becomes "a -o /full b".
        StringBuilder adjustedCommand = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // A trailing "-o" with no value after it is copied unchanged.
            if ("-o".equals(parts[i]) && i + 1 < parts.length) {
                adjustedCommand.append("-o ").append(fullBackupPath).append(" ");
                // Skips the old value so it is not copied after the new path.
                i++;
            } else {
                adjustedCommand.append(parts[i]).append(" ");
            }
        }
        // Removes the trailing space left by the last appended part.
        return adjustedCommand.toString().trim();
    }

    /**
     * 执行备份命令（支持重试机制）
     *
     * @param serverInfo 服务器信息
     * @param backupCommand 备份命令信息
     * @return 备份结果
     */
    private MongoDbBackupResult executeBackupCommandWithRetry(ServerInfo serverInfo,
                                                              MongoDbDeploymentDetector.BackupCommand backupCommand) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行备份命令（支持%d次重试）",
            serverInfo.getMachineInfo().getIp(), COMMAND_RETRY_COUNT));
        
        String command = backupCommand.getCommand();
        // The probe is appended once; every attempt sends the same command text.
        String commandWithExitCode = appendExitCodeProbe(command, backupCommand.getDeploymentType());
        Exception lastException = null;
        CommandOutputStatus lastCommandStatus = null;
        
        // Up to three attempts; the loop ends early on success, on the last failed exit code, or
        // when interrupted.
        for (int attempt = 1; attempt <= COMMAND_RETRY_COUNT; attempt++) {
            try {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次尝试执行备份", 
                    serverInfo.getMachineInfo().getIp(), attempt));
                
                List<String> resultList = CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), commandWithExitCode);
                // Keeps the latest parsed status so the summary after the loop can report real
                // output rather than only an exception message.
                CommandOutputStatus commandStatus = parseCommandOutput(resultList);
                lastCommandStatus = commandStatus;
                String result = commandStatus.getOutputText();
                
                if (commandStatus.isSuccess()) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行成功", 
                        serverInfo.getMachineInfo().getIp()));
                    // Path and deployment type are left for the caller to fill in.
                    return MongoDbBackupResult.createSuccessResult("备份执行成功", null);
                } else {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行失败，退出码：%s，输出：%s", 
                        serverInfo.getMachineInfo().getIp(),
                        commandStatus.getExitCodeDescription(),
                        StringUtils.isBlank(result) ? "无输出" : result));
                    // A non-zero or missing exit code moves straight to the next attempt without
                    // waiting; only the third such failure returns from here.
                    if (attempt == COMMAND_RETRY_COUNT) {
                        return MongoDbBackupResult.createFailedResult(commandStatus.buildFailureMessage(), null);
                    }
                }
                
            } catch (Exception e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次备份尝试失败：%s", 
                    serverInfo.getMachineInfo().getIp(), attempt, e.getMessage()));
                
                // Only attempts that threw wait 10 seconds before the next try; no wait follows
                // the last attempt.
                if (attempt < COMMAND_RETRY_COUNT) {
                    try {
                        TimeUnit.SECONDS.sleep(10); // 重试间隔10秒
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying, falling through to the
                        // summary below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // A parsed status wins over any exception; e.g. if attempt 1 exits with 1 and attempts 2
        // and 3 throw, attempt 1's exit code and output are reported.
        if (lastCommandStatus != null) {
            return MongoDbBackupResult.createFailedResult(lastCommandStatus.buildFailureMessage(), null);
        }
        return MongoDbBackupResult.createFailedResult("备份命令执行失败（已重试" + COMMAND_RETRY_COUNT + "次）：" +
            (lastException != null ? lastException.getMessage() : "未知错误"), null);
    }
    
    /**
     * On Windows the && / || pair only tells success from failure, so any failing exit code, such
     * as 5, is reported as 1. Elsewhere the shell's $? after ";" echoes the command's real status
     * even when it fails.
     */
    String appendExitCodeProbe(String command, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        if (deploymentType == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
            return command + " && echo " + EXIT_CODE_MARKER + "0 || echo " + EXIT_CODE_MARKER + "1";
        }
        return command + "; echo " + EXIT_CODE_MARKER + "$?";
    }
    
    /**
     * Lines without the marker become output joined by newlines; if several marker lines appear,
     * the last one's code wins, and with none the exit code stays null, which counts as failure.
     */
    CommandOutputStatus parseCommandOutput(List<String> outputLines) {
        StringBuilder output = new StringBuilder();
        Integer exitCode = null;
        if (outputLines != null) {
            for (String line : outputLines) {
                if (line == null) {
                    continue;
                }
                int markerIndex = line.indexOf(EXIT_CODE_MARKER);
                if (markerIndex >= 0) {
                    // Keeps text printed on the same line before the marker when the command's
                    // output had no trailing newline, e.g. "done__EM…=0" adds "done" to the output
                    // and sets code 0.
                    String beforeMarker = line.substring(0, markerIndex).trim();
                    if (StringUtils.isNotBlank(beforeMarker)) {
                        appendOutputLine(output, beforeMarker);
                    }
                    String exitCodeText = line.substring(markerIndex + EXIT_CODE_MARKER.length());
                    Matcher matcher = EXIT_CODE_PATTERN.matcher(exitCodeText);
                    if (matcher.find()) {
                        // A digit run too large for an int makes parseInt throw, which the retry
                        // loop counts as a failed attempt.
                        exitCode = Integer.parseInt(matcher.group(1));
                    }
                    continue;
                }
                appendOutputLine(output, line);
            }
        }
        return new CommandOutputStatus(exitCode, output.toString());
    }
    
    private void appendOutputLine(StringBuilder output, String line) {
        // Adds a separator only between lines, so the text has no leading newline.
        if (output.length() > 0) {
            output.append('\n');
        }
        output.append(line);
    }
    
    /**
     * Holds one attempt's parsed exit code (null when no marker was seen) and its output text with
     * the marker lines removed.
     */
    static class CommandOutputStatus {
        private final Integer exitCode;
        private final String outputText;
        
        CommandOutputStatus(Integer exitCode, String outputText) {
            this.exitCode = exitCode;
            this.outputText = outputText;
        }
        
        boolean isSuccess() {
            // A missing exit code counts as failure, as does any non-zero value.
            return exitCode != null && exitCode == 0;
        }
        
        String getExitCodeDescription() {
            return exitCode == null ? "未获取到" : String.valueOf(exitCode);
        }
        
        String getOutputText() {
            return outputText;
        }
        
        /**
         * Used for the final failed result, so it carries both the exit code or "未获取到" and the
         * output, or "无输出" when the output is blank.
         */
        String buildFailureMessage() {
            return String.format("备份命令执行失败，退出码：%s，输出：%s",
                getExitCodeDescription(),
                StringUtils.isBlank(outputText) ? "无输出" : outputText);
        }
    }
}
