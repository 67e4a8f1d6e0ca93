package weaver.monitor.robot.core.job;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.ScanAppRule;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * One service discovery cycle of ScanAppRule every minute.
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobScanApp",
        jobGroupId = "e-monitor-robot-core",
        triggerId = "jobScanApp",
        triggerGroupId = "monitor-robot-core",
        type = ConstantSchedulerType.CRON,
        cron = "0 0/1 * * * ?"
)
public class JobScanApp implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        new ScanAppRule().process();
    }
}
