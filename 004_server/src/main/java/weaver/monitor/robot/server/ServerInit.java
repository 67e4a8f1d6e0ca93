/*
 * Registers the server-monitoring jobs with the shared scheduler when the plugin starts: init gets
 * the GuiceSchedulerRobot from the GuiceFactory singleton, adds one new instance of each of six
 * job classes, and then logs. clear only logs and does no scheduler work.
 */
package weaver.monitor.robot.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginInit;
import weaver.monitor.robot.server.job.JobArthasKillServer;
import weaver.monitor.robot.server.job.JobCheckServer;
import weaver.monitor.robot.server.job.JobCollectServer;
import weaver.monitor.robot.server.job.JobNginxLogArchiverBySize;
import weaver.monitor.robot.server.job.JobNginxLogArchiverByTime;
import weaver.monitor.robot.server.job.JobTopH;

/**
 * 服务器监控插件初始化
 */
public class ServerInit implements PluginInit {

	private static Logger logger = LogManager.getLogger(ServerInit.class.getName());

	@Override
	public void init() throws Exception {
		// 获取任务管理者
		GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
		// Jobs are added in this order; if any addJob throws, init stops there and the jobs after
		// it are never added.
		guiceSchedulerRobot.addJob(new JobCollectServer()); // 收集服务器信息
		guiceSchedulerRobot.addJob(new JobCheckServer()); // 检测服务器状态
		guiceSchedulerRobot.addJob(new JobTopH()); // 设置TOP
		guiceSchedulerRobot.addJob(new JobArthasKillServer()); // arthas自动杀死
		guiceSchedulerRobot.addJob(new JobNginxLogArchiverByTime());// 按日期归档nginx日志
		guiceSchedulerRobot.addJob(new JobNginxLogArchiverBySize());// 按大小归档nginx日志
		logger.info("Server plugin init...");
	}

	@Override
	public void clear() throws Exception {
		logger.info("Server plugin clear...");
	}
}
