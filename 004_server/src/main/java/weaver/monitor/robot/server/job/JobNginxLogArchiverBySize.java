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
 * 按大小归档nginx日志：每10分钟归档超过大小上限的日志
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobNginxLogArchiverBySize",
        jobGroupId = "e-monitor-robot-server",
        triggerId = "jobNginxLogArchiverBySize",
        triggerGroupId = "monitor-robot-server",
        type = ConstantSchedulerType.CRON,
        cron = "0 0/10 * * * ?"
)
public class JobNginxLogArchiverBySize implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            new NginxLogArchiver().archiveBySize();
        } catch (Exception e) {
            logger.error("jobNginxLogArchiverBySize 执行异常: ", e);
        }
    }

    private static Logger logger = LogManager.getLogger(JobNginxLogArchiverBySize.class.getName());
}
