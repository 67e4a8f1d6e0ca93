package weaver.monitor.robot.server.job;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import oshi.software.os.OSProcess;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * arthas自动杀死：arthas 诊断进程（arthas-boot / arthas-client）运行超过 arthasMaxLiveMinutes
 * 分钟（默认 60）后被结束，arthasAutoKill 为 0 时不处理
 */
@DisallowConcurrentExecution
@AnnotationJob(
        jobId = "jobArthasKillServer",
        jobGroupId = "e-monitor-robot-server",
        triggerId = "jobArthasKillServer",
        triggerGroupId = "monitor-robot-server",
        type = ConstantSchedulerType.CRON,
        cron = "0 0/5 * * * ?"
)
public class JobArthasKillServer implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            if ("0".equals(String.valueOf(UtilProperties.getInstance().get("arthasAutoKill", "1")))) {
                return;
            }
            long maxLiveMillis = Long.parseLong(String.valueOf(UtilProperties.getInstance().get("arthasMaxLiveMinutes", "60"))) * 60 * 1000;
            long now = System.currentTimeMillis();
            for (OSProcess process : OshiScanHelper.getRealOperatingSystem().getProcesses()) {
                String commandLine = process.getCommandLine();
                if (commandLine == null || !(commandLine.contains("arthas-boot") || commandLine.contains("arthas-client"))) {
                    continue;
                }
                if (now - process.getStartTime() < maxLiveMillis) {
                    continue;
                }
                kill(process.getProcessID());
            }
        } catch (Exception e) {
            logger.error("jobArthasKillServer 执行异常: ", e);
        }
    }

    private void kill(int pid) throws Exception {
        List<String> cmds = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            cmds.add("taskkill");
            cmds.add("/T");
            cmds.add("/F");
            cmds.add("/PID");
            cmds.add(String.valueOf(pid));
            Process process = new ProcessBuilder(cmds).redirectErrorStream(true).start();
            logger.info("终止arthas进程 PID:{}, 结果:{}", pid, process.waitFor());
        } else {
            cmds.add("kill");
            cmds.add("-9");
            cmds.add(String.valueOf(pid));
            String result = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10000L, "kill_arthas_process");
            logger.info("终止arthas进程 PID:{}, 结果:{}", pid, result);
        }
    }

    private static Logger logger = LogManager.getLogger(JobArthasKillServer.class.getName());
}
