/*
 * Quartz job that gathers host data and passes it on. It builds a SystemInfo, sends it to the
 * server through SendMsgProcessor, then asks the shared ActionServer instance to record CPU,
 * memory, load, CPU detail and handle readings. On Linux it also hands SystemEventService's watch
 * to a named single-thread executor.
 */
package weaver.monitor.robot.server.job;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.SystemEventService;
import weaver.monitor.robot.server.action.SystemInfoService;
import weaver.monitor.robot.server.entity.SystemInfo;

/**
 * The cron expression fires every 10 seconds. DisallowConcurrentExecution stops Quartz from
 * starting another run while one is still working, so slow collections queue up rather than
 * overlap.
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobCollectServer",
        jobGroupId = "e-monitor-robot-server",
        triggerId = "jobCollectServer",
        triggerGroupId = "monitor-robot-server",
        type = ConstantSchedulerType.CRON,
        cron = "0/10 * * * * ?"
)
public class JobCollectServer implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("collect jobCollectServer info");

        // Failures in building or sending SystemInfo are printed and swallowed, so the
        // ActionServer readings below still run on every trigger.
        try {
            SystemInfo systemInfo = new SystemInfoService().getSystemInfo();
            SendMsgProcessor.getInstance().sendDataToServer("server", "SystemInfoPacketHandler", systemInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These setters are called in sequence on the singleton, and none of their failures is
        // caught here. An exception from one would skip the remaining calls and the Linux watch
        // step.
        ActionServer actionServer = ActionServer.getInstance();
        actionServer.setCpu();
        actionServer.setMem();
        actionServer.setLoadAvg();
        actionServer.setCpuDetail();
        actionServer.setServerHandle();

        // The watch task is submitted on every run, every 10 seconds, through ExecutorFactory
        // under the name "systemEventThread".
        if (SystemUtils.IS_OS_LINUX) {
            ExecutorService executorService = ExecutorFactory.getSingleThreadExecutor("systemEventThread");
            executorService.execute(() -> SystemEventService.getInstance().watch());
        }
    }

    private static Logger logger = LogManager.getLogger(JobCollectServer.class.getName());
}
