package weaver.monitor.robot.e10;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.e10.job.JobCollectE10CheckDefender;
import weaver.monitor.robot.e10.job.JobCollectJstackLog;

/**
 * e10插件初始化
 */
public class E10Init {

	private static Logger logger = LogManager.getLogger(E10Init.class.getName());

	public void init() throws Exception {
		// 获取任务管理者
		GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
		guiceSchedulerRobot.addJob(new JobCollectE10CheckDefender()); // 防火墙及360检测
		guiceSchedulerRobot.addJob(new JobCollectJstackLog()); // 清理jstack定时任务记录
		logger.info("E10 plugin init...");
	}

	public void clear() throws Exception {
		logger.info("E10 plugin clear...");
	}
}
