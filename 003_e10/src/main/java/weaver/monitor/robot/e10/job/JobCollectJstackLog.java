/*
 * At midnight each day, selects the servers whose type is E10_MICRO or ecology, leaving out
 * weaver-im. For each one it removes the server's entries from ActionECology's shared static
 * collections serverList and staticTime, kills the process whose PID is recorded in staticPid, and
 * then drops that PID. Windows uses a forced tree kill with taskkill, and other systems use kill
 * -9 through UtilShell. A failure on one server is logged and the loop continues with the next.
 */
package weaver.monitor.robot.e10.job;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * 每天零点清理各服务的jstack定时任务记录并终止对应进程
 *
 */
@AnnotationJob(
        jobId = "JobCollectJstackLog",
        jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobCollectJstackLog",
        triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON,
        cron = "0 0 0 * * ?" // 每天零点执行一次
)
public class JobCollectJstackLog implements Job {

    private static Logger logger = LogManager.getLogger(JobCollectJstackLog.class.getName());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        //1、根据服务器的类型确认下，當前服務器是否是需要查看的服務
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(serverInfo -> "E10_MICRO".equals(serverInfo.getServertype()) || "ecology".equals(serverInfo.getServertype()))
                .filter(serverInfo -> !serverInfo.getServerName().equals("weaver-im"))
                .collect(Collectors.toList());
        for(ServerInfo serverInfo:serverInfos){
            String serverId = serverInfo.getId();
            try {
                //2、将这些服务的定时任务记录都剔除掉
                ActionECology.serverList.remove(serverInfo.getId());
                ActionECology.staticTime.remove(serverId);
                
                // 终止记录的jstack定时任务进程
                Long serverPid = ActionECology.staticPid.get(serverId);
                if (serverPid != null && serverPid > 0) {
                	try {
                        // Windows系统使用taskkill命令
						if (SystemUtils.IS_OS_WINDOWS) {
							List<String> kill = new ArrayList<String>();
							kill.add("taskkill");
							kill.add("/T"); // 添加/T参数，终止进程树（子进程随父进程终止）
							kill.add("/F");
							kill.add("/PID");
							kill.add(String.valueOf(serverPid));
							ProcessBuilder processBuilder = new ProcessBuilder(kill).redirectErrorStream(true);
							// taskkill's output is drained and discarded, and its exit code is logged
							// once it finishes.
							Process process = processBuilder.start();
							// Stdout, with stderr merged, is read until EOF so that taskkill can
							// finish. The exit code from waitFor is then logged, and
							// try-with-resources closes all three streams.
							try (InputStream in = process.getInputStream();
									OutputStream out = process.getOutputStream();
									InputStream err = process.getErrorStream()) {
								byte[] buffer = new byte[1024];
								while (in.read(buffer) != -1) {
									// 丢弃taskkill输出
								}
								logger.info("终止进程 PID:{}, 结果码:{}", serverPid, process.waitFor());
							}
						} else {
							// Linux系统使用kill命令
							List<String> killCmd = new ArrayList<String>();
							killCmd.add("/bin/sh");
							killCmd.add("-c");
							// serverPid is a positive Long, so the shell string contains only
							// digits after "kill -9 ".
							killCmd.add("kill -9 " + serverPid);
							
							// The text UtilShell returns is only logged, and its contents do not
							// affect whether the PID is removed.
							String result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000L,"kill_jstack_process");
							logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
						}
                		// The PID is removed only when the kill command ran without throwing. On
                		// an exception it stays in staticPid.
                		ActionECology.staticPid.remove(serverId);
                	} catch (Exception e) {
                		logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                	}
                }
                
            } catch (Throwable throwable) {
                // Catching Throwable keeps the loop going for the remaining servers. Only
                // serverInfo is logged, not the error itself.
                logger.error("jstack线程日志打印错误,{}", serverInfo);
                // Pauses for 100 ms after a failure before the next server is handled.
                try {
                    // 发生异常时短暂暂停
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
