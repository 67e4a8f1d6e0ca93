/*
 * Holds one command's MD5 key, text, environment, stack trace, run counts and last execution time
 * as a string. CommandStatisticsService fills and updates these fields.
 */
package weaver.monitor.robot.server.entity.system.cmd;

import lombok.Data;

/**
 * 命令执行统计信息
 */
@Data
public class CommandInfo {
    private String md5;
    private String cmd;
    private String env;

    private long totalCount;
    private long todayCount;
    private String lastExecuteTime;

    private String stackTrace;
}
