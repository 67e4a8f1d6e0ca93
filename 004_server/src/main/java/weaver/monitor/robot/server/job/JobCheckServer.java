package weaver.monitor.robot.server.job;

import org.apache.commons.lang3.SystemUtils;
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
 * 检测服务器状态：每分钟采集 IO、网络、线程、登录用户、端口占用和磁盘空间并上报
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobCheckServer",
        jobGroupId = "e-monitor-robot-server",
        triggerId = "jobCheckServer",
        triggerGroupId = "monitor-robot-server",
        type = ConstantSchedulerType.CRON,
        cron = "0 0/1 * * * ?"
)
public class JobCheckServer implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("check jobCheckServer info");
        ActionServer actionServer = ActionServer.getInstance();
        // Each part is caught on its own so one failing collection does not stop the others.
        run("io", actionServer::setIOInfo);
        run("threads", actionServer::setThreads);
        run("disk", actionServer::getDiskSpace);
        // The login user, port and network scripts exist only on Linux.
        if (!SystemUtils.IS_OS_WINDOWS) {
            run("net", actionServer::setNetInfo);
            run("loginUsers", actionServer::setLoginUsers);
            run("usePorts", actionServer::setUsePorts);
        }
    }

    private void run(String name, Runnable collect) {
        try {
            collect.run();
        } catch (Exception e) {
            logger.error("jobCheckServer {} error", name, e);
        }
    }

    private static Logger logger = LogManager.getLogger(JobCheckServer.class.getName());
}
