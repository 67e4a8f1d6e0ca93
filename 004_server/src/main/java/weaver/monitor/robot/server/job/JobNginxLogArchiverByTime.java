package weaver.monitor.robot.server.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.util.NginxLogArchiver;

/**
 * 按日期归档nginx日志：每天零点把前一天的日志归档
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobNginxLogArchiverByTime",
        jobGroupId = "e-monitor-robot-server",
        triggerId = "jobNginxLogArchiverByTime",
        triggerGroupId = "monitor-robot-server",
        type = ConstantSchedulerType.CRON,
        cron = "0 0 0 * * ?"
)
public class JobNginxLogArchiverByTime implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            new NginxLogArchiver().archiveByTime();
        } catch (Exception e) {
            logger.error("jobNginxLogArchiverByTime 执行异常: ", e);
        }
    }

    private static Logger logger = LogManager.getLogger(JobNginxLogArchiverByTime.class.getName());
}
