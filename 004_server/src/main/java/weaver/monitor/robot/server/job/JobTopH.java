/*
 * A Quartz job that calls ActionServer.setTopH on a cron schedule whose seconds field 0/40 fires
 * at seconds 0 and 40 of each minute, so the gaps between runs alternate between 40 and 20
 * seconds; DisallowConcurrentExecution keeps two runs from overlapping.
 */
package weaver.monitor.robot.server.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.action.ActionServer;

/**
 * 定时设置TOP信息
 */
@AnnotationJob(jobId = "jobTopH", jobGroupId = "e-monitor-robot-server", triggerId = "jobTopH", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0/40 * * * * ?")
@DisallowConcurrentExecution
public class JobTopH implements Job {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// Exceptions are logged and swallowed, so no JobExecutionException ever reaches Quartz.
		try {
			ActionServer.getInstance().setTopH();
		} catch (Exception e) {
			logger.error("jobTopH 执行异常: ", e);
		}
	}

	private static Logger logger = LogManager.getLogger(JobTopH.class.getName());
}
