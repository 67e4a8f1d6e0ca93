package weaver.monitor.rule.common.entity.cmd;

import lombok.Data;

/**
 * @Description 命令行对象
 */
@Data
public class CommandInfo {

    /**
     * cmd对象的md5
     */
    private String md5;

    /**
     * 命令行中的命令
     */
    private String cmd;

    /**
     * 当前命令所归属的环境
     */
    private String env;

    /**
     * 当前命令总计
     */
    private long totalCount;

    /**
     * 当天次数
     */
    private long todayCount;

    /**
     * 最后一次执行时间
     */
    private String lastExecuteTime;

    /**
     * 调用堆栈:完整的堆栈信息
     */
    private String stackTrace;
}
