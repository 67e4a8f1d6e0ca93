/*
 * A scheduled rule that, until a completion setting is stored, visits every enabled machine and
 * removes a legacy systemd unit file at a fixed path, disabling the service first and reloading
 * systemd. process goes through the machines and catches failures per machine, then stores the
 * setting as 1. removeLegacySystemdService sends one shell command, and the marker it echoes
 * (absent, no permission, removed) decides what, if anything, is logged.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * 清理各机器上存量的 systemd 自启动服务 emonitor.service，完成后写标记不再执行。
 */
public class ScanSendServiceFile extends CronScheduleRuleTemplate {
	private static final String SET_ROBOT_START = "setRobotStart"; //自启动脚本下发处理标志  处理完毕赋值1
	private static final String UNINSTALL_LEGACY_SYSTEMD = "uninstallLegacySystemd"; //存量 systemd 自启动服务清理完成标记 值1
	private static final String DONE = "1"; //标志 已处理完毕
	private static final String LEGACY_SERVICE_FILE = "/etc/systemd/system/emonitor.service";
	private static final String MARK_ABSENT = "EMONITOR_ABSENT";
	private static final String MARK_NO_PERMISSION = "EMONITOR_NO_PERMISSION";
	private static final String MARK_REMOVED = "EMONITOR_REMOVED";

	@Override
	public void process() {
		try {
			// 已处理完毕（标记 1）则不再扫描存量服务
			if (DONE.equals(SystemSetting.getProperty(UNINSTALL_LEGACY_SYSTEMD))) {
				return;
			}
			List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
			// 本轮处理完即写完成标记，单台机器的异常只记日志
			if (machineInfos != null && !machineInfos.isEmpty()) {
				for (MachineInfo machineInfo : machineInfos) {
					try {
						removeLegacySystemdService(machineInfo);
					} catch (Exception e) {
						LogUtil.writeLog(UNINSTALL_LEGACY_SYSTEMD, "", "清理存量自启动服务异常，machineId="
								+ (machineInfo == null ? "" : machineInfo.getId())
								+ "，err=" + e.getClass().getSimpleName() + ":" + e.getMessage());
					}
				}
			}
			// Written even when the list is null or empty, or when some machines threw or lacked
			// permission, so later runs skip the cleanup entirely. Only an exception outside the
			// per-machine loop prevents this write.
			SystemSetting.setProperty(UNINSTALL_LEGACY_SYSTEMD, DONE);
		} catch (Exception e) {
			LogUtil.writeErrorLog(UNINSTALL_LEGACY_SYSTEMD, "清理存量自启动服务任务执行异常", e);
		}
	}

	// 远程 disable 并删除存量自启动服务，只处理精确路径 /etc/systemd/system/emonitor.service
	private void removeLegacySystemdService(MachineInfo machineInfo) {
		if (machineInfo == null || StringUtils.isBlank(machineInfo.getId())) {
			return;
		}
		String machineId = machineInfo.getId();
		String ip = machineInfo.getIp();
		boolean master = MachineInfoManager.getInstance().isMasterMonitor(machineId);
		// 主节点仅在 Tomcat 环境下处理
		if (master && !PlatformConfigHelper.isTomcat()) {
			return;
		}
		String machineType = machineInfo.getMachineType();
		if (machineType != null && machineType.toLowerCase().contains("windows")) {
			return; // Windows 机器跳过
		}
		String roleTag = master ? "主节点 " : "";

		List<String> lines = CommandUtil.executeRemoteCommand(machineId, buildUninstallCommand());
		// Lines are joined with newlines and searched by substring, so a marker is found anywhere
		// in the output, while null output becomes empty and logs nothing.
		String output = lines == null ? "" : String.join("\n", lines);
		// NO_PERMISSION is tested before REMOVED. The command echoes only one marker, so at most
		// one message is logged per machine.
		if (output.contains(MARK_NO_PERMISSION)) {
			// 文件存在但当前用户不可写，提示手工处理
			LogUtil.writeLog(UNINSTALL_LEGACY_SYSTEMD, "", roleTag + ip
					+ "存在存量 systemd 自启动服务，但当前运行用户无权限删除"
					+ (master ? "（主节点 JVM 正常以 root 运行，属现场权限异常，请检查文件属主/挂载属性）"
							: "") + "，"
					+ "请手工执行：systemctl disable emonitor.service && rm -f " + LEGACY_SERVICE_FILE
					+ " && systemctl daemon-reload");
			return;
		}
		if (output.contains(MARK_REMOVED)) {
			LogUtil.writeLog(UNINSTALL_LEGACY_SYSTEMD, "", roleTag + ip
					+ "已清理存量 systemd 自启动服务 emonitor.service");
			return;
		}
		// MARK_ABSENT 或无回显时不记日志
	}

	// 单行命令：文件不存在输出 ABSENT；不可写输出 NO_PERMISSION；否则 disable、删除、daemon-reload 后输出 REMOVED
	private String buildUninstallCommand() {
		// The -f test sends a missing file or a non-regular path to ABSENT, and nothing else runs.
		// The -w test is evaluated for the user of the remote session. Output from systemctl is
		// discarded, and REMOVED is echoed once the steps have run.
		return "F=" + LEGACY_SERVICE_FILE
				+ "; if [ ! -f \"$F\" ]; then echo " + MARK_ABSENT
				+ "; elif [ ! -w \"$F\" ]; then echo " + MARK_NO_PERMISSION
				+ "; else systemctl disable emonitor.service >/dev/null 2>&1; rm -f \"$F\""
				+ "; systemctl daemon-reload >/dev/null 2>&1; echo " + MARK_REMOVED + "; fi";
	}

	private void sendServiceFileToAll() {
		try {
			//文件已经处理过了 无需再次推送
			String robotStartValue = SystemSetting.getProperty(SET_ROBOT_START);
			if (DONE.equals(robotStartValue)) {
				return;
			}
			String userName = System.getProperty("user.name");
			if (!"root".equals(userName)) {
				LogUtil.writeLog(SET_ROBOT_START, "", "当前服务启动用户为" + userName + "，非root用户，跳过自启动脚本下发");
				return;
			}
			List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
			if (allMachinInfo == null || allMachinInfo.isEmpty()) {
				return;
			}
			HashMap<String, Boolean> results = new HashMap<>();
			boolean hasFail = false;
			for (MachineInfo machineInfo : allMachinInfo) {
				if (machineInfo.getIsMaster() != null && machineInfo.getIsMaster()) {
					continue;
				}
				String ip = machineInfo.getIp();
				try {
					Boolean sent = MiddlewareContext.sendServiceFile(ip);
					results.put(ip, sent);
					if (sent == null || !sent) {
						hasFail = true;
					}
				} catch (Exception e) {
					hasFail = true;
					results.put(ip, false);
					LogUtil.writeErrorLog(SET_ROBOT_START, "服务器" + ip + "自启动脚本下发异常", e);
				}
			}
			if (hasFail) {
				LogUtil.writeLog(SET_ROBOT_START, "", "自启动脚本下发完成，存在失败的服务器，结果：" + results);
			} else {
				LogUtil.writeLog(SET_ROBOT_START, "", "自启动脚本下发完成，全部成功，共" + allMachinInfo.size() + "台，结果：" + results);
				SystemSetting.setProperty(SET_ROBOT_START, DONE);
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog(SET_ROBOT_START, "自启动脚本下发任务执行异常", e);
		}
	}

}
