/*
 * Every 30 seconds on Windows hosts, reads the state of the firewall profiles through PowerShell,
 * checks whether two 360 processes are running, and sends a map of "1"/"0" flags to the server
 * under the handler name E10CheckDefenderHandler. The firewall path runs from execute to
 * getWindowsFirewallStateByPowerShell, which first parses CSV output from
 * executePowerShellCommandToList and falls back to parsing Format-List output when no CSV row
 * parses. A separate public path, checkWindowsDefenderFirewallStatus, reads netsh output instead
 * and builds a FirewallStatus through isProfileOn. On other operating systems nothing is collected
 * or sent.
 */
package weaver.monitor.robot.e10.job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.e10.util.Check360Process;

/**
 * 检测Windows防火墙及360进程状态并上报
 *
 */
@AnnotationJob(
        jobId = "JobCollectE10CheckDefender",
        jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobCollectE10CheckDefender",
        triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON,
		cron = "0/30 * * * * ?"
)
public class JobCollectE10CheckDefender implements Job {

    private static Logger logger = LogManager.getLogger(JobCollectE10CheckDefender.class.getName());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("collect jobCollectEcology info");
        // The keys are defender, 360Security and 360Antivirus, and each value is "1" or "0".
        Map<String, String> result = new HashMap<>();
        try {
			// On non-Windows hosts the job does nothing, and no message is sent.
			if (SystemUtils.IS_OS_WINDOWS) {
				Map<String, String> firewallStateMap = getWindowsFirewallStateByPowerShell();
				// 只有当专用和公用配置都开启时才算开启，否则都算关闭
				if ("开启".equals(firewallStateMap.get("Private")) && "开启".equals(firewallStateMap.get("Public"))) {
					// The Domain profile is ignored here, and a Private or Public state of "未知"
					// counts as off.
					result.put("defender", "1");
				} else {
					result.put("defender", "0");
				}
				// A separate try means a failing 360 check still lets the firewall flag be sent,
				// with both 360 flags forced to "0".
				try {
					// 检测安全卫士进程
					if (Check360Process.is360SecurityRunning()) {
						result.put("360Security", "1");
					} else {
						result.put("360Security", "0");
					}

					// 检测杀毒软件进程
					if (Check360Process.is360AntivirusRunning()) {
						result.put("360Antivirus", "1");
					} else {
						result.put("360Antivirus", "0");
					}

				} catch (Exception e) {
					logger.error("检测360进程时发生错误：" + e.getMessage(), e);
					result.put("360Security", "0");
					result.put("360Antivirus", "0");
				}
				// This send is reached even after the inner 360 catch, so every run on Windows
				// that gets this far reports all three keys.
				SendMsgProcessor.getInstance().sendDataToServer("server", "E10CheckDefenderHandler", result);
			}
        } catch (Exception e) {
            // An exception from the firewall check or from the send ends this run without a
            // report, and is written to stderr rather than to the logger.
            System.err.println("检测防火墙状态时发生错误：" + e.getMessage());
            e.printStackTrace();
        }

    }

	/**
	 * Runs the command with stderr merged into stdout, decodes the output as GBK, and returns the
	 * trimmed non-blank lines in order. On an I/O or interrupt failure it adds one line starting
	 * with "命令执行异常", which callers skip. The exit code is not read.
	 */
	private static List<String> executePowerShellCommandToList(String command) {
		List<String> outputLines = new ArrayList<>();
		try {
			ProcessBuilder pb = new ProcessBuilder(
				"powershell.exe",
				"-ExecutionPolicy", "Bypass", // 绕过执行策略
				"-NoProfile",                 // 不加载用户配置
				"-Command", command
			);
			pb.redirectErrorStream(true);
			Process process = pb.start();

			// 读取输出（按行保留，不合并）
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"))) {
				String line;
				while ((line = br.readLine()) != null) {
					String trimmedLine = line.trim();
					if (!trimmedLine.isEmpty()) {
						outputLines.add(trimmedLine);
					}
				}
			}
			// The output is read to the end before waiting, so the child cannot stall on a full
			// output pipe.
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			outputLines.add("命令执行异常：" + e.getMessage());
		}
		return outputLines;
	}

	/**
	 * 主检测方法 - 使用 PowerShell 检测防火墙状态
	 */
	private static Map<String, String> getWindowsFirewallStateByPowerShell() {
		// The defaults keep any profile missing from the output at "未知".
		Map<String, String> firewallStateMap = new HashMap<>();
		firewallStateMap.put("Domain", "未知");
		firewallStateMap.put("Private", "未知");
		firewallStateMap.put("Public", "未知");

		// 方案1：CSV格式（优先尝试）
		String psCsvCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | ConvertTo-Csv -NoTypeInformation";
		List<String> csvOutput = executePowerShellCommandToList(psCsvCommand);

		boolean isCsvSuccess = false;
		for (String line : csvOutput) {
			// 过滤掉CSV标题行和错误行
			if (line.startsWith("\"Name\"") || line.contains("命令执行异常")) {
				continue;
			}
			// For example, "\"Private\",\"True\"" becomes "Private,True", which gives the parts
			// ["Private", "True"] and the state "开启". A line that does not split into exactly two
			// fields, such as merged error text, is skipped.
			String[] parts = line.replace("\"", "").split(",");
			if (parts.length == 2) {
				String profileName = parts[0].trim();
				String enabled = parts[1].trim();
				String state = enabled.equalsIgnoreCase("True") ? "开启" :
					enabled.equalsIgnoreCase("False") ? "关闭" : "未知";
				firewallStateMap.put(profileName, state);
				// A single parsed row counts as success, so the Format-List fallback runs only
				// when no CSV row parsed at all.
				isCsvSuccess = true;
			}
		}

		// 方案2：如果CSV失败，用Format-List解析
		if (!isCsvSuccess) {
			String psListCommand = "Get-NetFirewallProfile -Name Domain,Private,Public | Select-Object Name, Enabled | Format-List";
			List<String> listOutput = executePowerShellCommandToList(psListCommand);
			String currentProfile = null;
			for (String line : listOutput) {
				// Format-List prints pairs such as "Name    : Private" then "Enabled : True". A
				// Name line sets the current profile, and the next Enabled line assigns that
				// profile's state and clears it. An Enabled line must begin exactly with "Enabled
				// :".
				if (line.matches("Name\\s*:.*")) {
					currentProfile = line.split(":", 2)[1].trim();
				} else if (line.startsWith("Enabled :") && currentProfile != null) {
					String enabled = line.split(":", 2)[1].trim();
					String state = enabled.equalsIgnoreCase("True") ? "开启" :
						enabled.equalsIgnoreCase("False") ? "关闭" : "未知";
					firewallStateMap.put(currentProfile, state);
					currentProfile = null;
				}
			}
		}

		// 调试输出
		System.out.println("\n【防火墙检测调试信息】");
		// Only the CSV attempt's raw lines are printed, to stdout, even when the fallback produced
		// the result.
		System.out.println("CSV命令输出：" + csvOutput);
		return firewallStateMap;
	}

    /**
     * Runs netsh through cmd.exe, decodes the output as UTF-8, and throws an IOException that
     * carries the exit code and output when the exit code is nonzero. Otherwise it records the
     * three profiles under the keys defenderDomain, defenderPrivate and defenderPublic.
     */
    public static FirewallStatus checkWindowsDefenderFirewallStatus() throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "netsh advfirewall show allprofiles");
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();
        try (InputStream inputStream = process.getInputStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("执行防火墙状态命令失败，退出码：" + exitCode + "，输出：" + output);
        }
        FirewallStatus status = new FirewallStatus();
        String outputStr = output.toString();
        status.addProfileStatus("defenderDomain", isProfileOn(outputStr, "Domain Profile"));
        status.addProfileStatus("defenderPrivate", isProfileOn(outputStr, "Private Profile"));
        status.addProfileStatus("defenderPublic", isProfileOn(outputStr, "Public Profile"));
        return status;
    }

    /**
     * Finds the first occurrence of the profile name, then the first "State" after it, and keeps
     * that line up to the line separator. It then removes all whitespace, lowercases the line and
     * looks for "on". For example, "State        ON" becomes "stateon", which gives true, and
     * "State OFF" becomes "stateoff", which gives false. A missing profile or a missing State
     * returns false.
     */
    private static boolean isProfileOn(String output, String profileName) {
        int profileStart = output.indexOf(profileName);
        if (profileStart == -1) return false;
        String profileContent = output.substring(profileStart);
        int stateLineStart = profileContent.indexOf("State");
        if (stateLineStart == -1) return false;
        String stateLine = profileContent.substring(stateLineStart);
        stateLine = stateLine.split(System.lineSeparator())[0];
        return stateLine.replaceAll("\\s+", "").toLowerCase().contains("on");
    }

    /**
     * Maps each profile key to whether that profile is on.
     */
    static class FirewallStatus {
        private Map<String, Boolean> profileStatus;
        public FirewallStatus() {
            this.profileStatus = new HashMap<>();
        }

        public void addProfileStatus(String profileName, boolean isOn) {
            profileStatus.put(profileName, isOn);
        }

        public boolean isAllOff() {
            // This also returns true when no profile was added, because noneMatch on an empty
            // collection is true.
            return profileStatus.values().stream().noneMatch(status -> status);
        }

        public Map<String, Boolean> getProfileStatus() {
            // Returns a copy, so callers cannot change the stored statuses.
            return new HashMap<>(profileStatus);
        }
    }
}
