package weaver.monitor.robot.upgrade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.upgrade.microup.UpProcessManager;

/**
 * 升级插件初始化：插件没有定时任务，卸载时丢弃本机的升级进程
 */
public class UpgradeInit {

	private static Logger logger = LogManager.getLogger(UpgradeInit.class.getName());

	public void init() throws Exception {
		logger.info("Upgrade plugin init...");
	}

	public void clear() throws Exception {
		UpProcessManager.upProcessMap.clear();
		logger.info("Upgrade plugin clear...");
	}
}
