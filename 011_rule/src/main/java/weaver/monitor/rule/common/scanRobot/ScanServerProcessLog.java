/*
 * Each scheduled round checks whether the E10_MICRO business-service processes recorded for every
 * machine are really running. process() first picks enabled, non-Windows machines with an IP.
 * buildTasks() turns each machine's enabled E10_MICRO services into one ps|awk command over their
 * positive pids. executeTasks() runs those commands remotely on a fixed pool, and fillMissing()
 * compares the second ps column with the expected pids. writeProcessLog() then builds the
 * schedule-log text and appends per-IP daily files. The running flag keeps rounds from
 * overlapping, and results list tasks without a command before the executed ones.
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * 业务服务进程信息日志（Linux / AIX）
 *
 * 采集流程：获取启用中的机器，根据机器 id 获取服务列表（ServerInfo），
 * 过滤出服务类型为 E10_MICRO 且启用的服务，根据这些服务中存在有效 pid 的服务生成 ps 命令，
 * 执行后比对 ps 输出，统计采集到与未采集到的服务。
 *
 * 1. 使用远程命令执行器获取命令输出
 * 2. 不同机器使用固定线程池并发采集
 * 3. Windows 环境及 Windows 机器不支持，跳过
 *
 * 输出分两部分：① 每台机器的采集概要（及详细内容）写入调度日志；② 单独记录每台机器的详细采集日志到
 * data/serverProcess/{ip}/{yyyyMMdd}.log（含采集到的命令结果与未采集服务信息）。
 */
public class ScanServerProcessLog extends CronScheduleRuleTemplate {

	/**
	 * Used as the schedule-log name, the summary-line prefix and the directory segment under the
	 * app data path.
	 */
	private static final String TAG = "serverProcess";
	private static final int LOG_KEEP_LINES = 1000;
	/** 日志目录；按 ip 分目录，文件按天分文件（如 data/serverProcess/ip/yyyyMMdd.log） */
	private static final String LOG_DIR = RuntimeUtil.getAppDataPath() + File.separator + TAG + File.separator;
	private static final String LOG_SUFFIX = ".log";
	/** 日志条目分隔：前缀 | ip=... | cmd=... */
	private static final String SEP = " | ";
	/** 调度日志概要行字段分隔 */
	private static final String SUMMARY_SEP = " ::";

	/** 时间格式化模式常量 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** 单次命令输出最大行数 */
	private static final int MAX_OUTPUT_LINES = 500;
	/** 业务服务服务类型：本规则只处理该类型的服务 */
	private static final String SERVER_TYPE_E10_MICRO = "E10_MICRO";
	/** serverinfo.enable 字段"启用"取值 */
	private static final String ENABLE_FLAG = "1";
	/** Windows 机器类型关键字（不支持 ps 命令，跳过） */
	private static final String WINDOWS_KEYWORD = "windows";
	/**
	 * Pieces joined by MissingItem.brief/detail and buildMissingLine; for example, service svc
	 * with pid 123 absent from ps gives brief svc(pid=123未命中) and detail svc(pid=123 未出现在 ps 输出).
	 */
	private static final String MISSING_NO_PID = "pid=空";
	private static final String MISSING_NOT_HIT_SUFFIX = "未命中";
	private static final String MISSING_NOT_HIT_DETAIL_SUFFIX = " 未出现在 ps 输出";
	private static final String MISSING_LINE_PREFIX = "----- 本轮未采集到的业务服务：";
	private static final String MISSING_LINE_SUFFIX = " -----";

	/** 防止上一轮未结束时重复执行 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	/** Windows 跳过仅记一次标记 */
	private final AtomicBoolean windowsSkipLogged = new AtomicBoolean(false);

	@Override
	public void process() {
		// 是否启用（仅当配置为 true 时执行，未配置默认为 true）
		if (!"true".equalsIgnoreCase(getProperty("serverProcess.enable", "true"))) {
			return;
		}

		// Windows 环境不支持，固定跳过（仅提示一次避免日志刷屏）
		if (SystemUtils.IS_OS_WINDOWS){
			// compareAndSet succeeds only on its first call for this instance, so the notice is
			// logged once, not every tick.
			if (windowsSkipLogged.compareAndSet(false,true)){
				logger.info("serverProcess 当前为 Windows 环境，本规则不支持，已跳过整轮采集（仅提示一次）");
			}
			return;
		}

		// The guards above return without touching the flag; from here on, every return passes
		// through the finally block, which releases it for the next round.
		if (!running.compareAndSet(false, true)) {
			logger.info("serverProcess 上一轮采集未结束，跳过本轮");
			return;
		}

		try {
			List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo();
			if (machines == null || machines.isEmpty()) {
				// With no machines, only this one line goes to the schedule log and no per-IP file
				// is touched.
				LogUtil.writeLog(TAG, "", TAG+SUMMARY_SEP+"开始采集 ::" + "未获取到任何启用中的机器，跳过本轮", LOG_KEEP_LINES);
				return;
			}

			// ⚠️Windows 不支持 ps 命令，跳过 Windows 机器
			List<MachineInfo> linuxMachines = new ArrayList<>();
			for (MachineInfo machine : machines) {
				// The IP is later used as a directory name and a log key, so null or blank-IP
				// machines are dropped silently.
				if (machine == null || StringUtils.isBlank(machine.getIp())) {
					continue;
				}
				if (isWindowsMachine(machine)) {
					logger.info("serverProcess 机器[{}]为 Windows 环境，本规则不支持，跳过", machine.getIp());
					continue;
				}
				linuxMachines.add(machine);
			}

			// 1. 构建每台机器的采集任务（根据本机 E10 服务的有效 pid 生成命令）
			List<MachineTask> tasks = buildTasks(linuxMachines);
			// Empty only when no machine has an enabled E10_MICRO service; machines whose services
			// all lack a pid still produce a task with a null command.
			if (tasks.isEmpty()) {
				LogUtil.writeLog(TAG, "", TAG+SUMMARY_SEP+"开始采集 ::本轮未采集到任何「E10 业务服务进程」采集任务，跳过", LOG_KEEP_LINES);
				logger.info("serverProcess 未获取到任何 E10 业务服务进程采集任务，本轮跳过");
				return;
			}

			// 2. 固定线程池并发采集并填充未采集信息
			List<MachineResult> results = executeTasks(tasks);

			// 3. 统一写入日志：概要与详细内容进调度日志，详细采集结果写到每个ip独立的目录文件中
			String processLog = writeProcessLog(results);
			LogUtil.writeLog(TAG, "", processLog, LOG_KEEP_LINES);

		} catch (Throwable t) {
			logger.error("serverProcess 业务服务进程信息采集异常", t);
			LogUtil.writeLog(TAG, "", TAG+SUMMARY_SEP+"采集异常 :: " + t.getMessage(), LOG_KEEP_LINES);
		} finally {
			running.set(false);
		}
	}

	/**
	 * 是否为 Windows 机器（machineType 包含 windows，不区分大小写）
	 * Windows 不支持 ps 命令，本规则直接跳过
	 */
	private boolean isWindowsMachine(MachineInfo machine) {
		// A null type counts as non-Windows; for example, "Windows Server 2019" lowered contains
		// "windows" and is skipped.
		return machine.getMachineType() != null && machine.getMachineType().toLowerCase().contains(WINDOWS_KEYWORD);
	}

	/**
	 * 根据服务信息为每台机器构建采集任务：基于 ServerInfo 过滤出 E10_MICRO 服务，
	 * 用这些服务中有效的 pid 生成 awk 过滤的 ps 命令。
	 * 本机过滤结果为空则跳过（不生成任务）。
	 */
	private List<MachineTask> buildTasks(List<MachineInfo> machines) {
		List<MachineTask> tasks = new ArrayList<>();
		ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
		for (MachineInfo machine : machines) {
			List<ServerInfo> servers;
			try {
				// A failing lookup skips only this machine; the remaining machines are still
				// scanned.
				servers = serverInfoManager.getServerInfosByMachineId(machine.getId());
			} catch (Exception e) {
				logger.error("serverProcess 获取机器[{}]上的服务列表失败", machine.getIp(), e);
				continue;
			}
			if (servers == null || servers.isEmpty()) {
				continue;
			}
			// 过滤出本机的 E10 业务服务（服务类型等于 E10_MICRO 且启用）
			List<ServerInfo> e10Servers = new ArrayList<>();
			for (ServerInfo server : servers) {
				if (server == null) {
					continue;
				}
				if (!SERVER_TYPE_E10_MICRO.equals(server.getServertype())) {
					continue;
				}
				// A null enable value counts as enabled; only a non-null value other than "1"
				// excludes the service.
				if (server.getEnable() != null && !ENABLE_FLAG.equals(server.getEnable())) {
					continue;
				}
				e10Servers.add(server);
			}
			if (e10Servers.isEmpty()) {
				logger.info("serverProcess 机器[{}]上没有启用中的E10业务服务，跳过", machine.getIp());
				continue;
			}
			// 收集合法 pid（跳过无 pid/0 的服务）
			List<ServerInfo> validServers = new ArrayList<>();
			for (ServerInfo server : e10Servers) {
				// Services with a null or non-positive pid stay out of the command but remain in
				// e10Servers, so fillMissing reports them as pid=空.
				if (server.getPid() != null && server.getPid() > 0) {
					validServers.add(server);
				}
			}
			// 仅当存在合法pid时才生成命令；pid缺失由“未采集服务”在采集后统一报告
			String command = validServers.isEmpty() ? null : buildCommand(validServers);
			tasks.add(new MachineTask(machine, e10Servers, command));
		}
		return tasks;
	}

	/**
	 * 根据服务 pid 生成 awk 过滤的 ps 命令：保留表头并过滤指定 pid（多 pid 用 `||` 拼接）。
	 * 命令模板：ps -ef | awk 'NR==1 || $2==pid1 || $2==pid2 ...'
	 */
	private String buildCommand(List<ServerInfo> servers) {
		// Row 1 of ps -ef is its header; keeping it makes the logged output readable and is
		// harmless because parseHitPids skips non-numeric pids.
		StringBuilder awkCondition = new StringBuilder("NR==1");//确保命令行首行始终显示
		for (ServerInfo server : servers) {
			// For pids 101 and 202 this yields ps -ef | awk 'NR==1 || $2==101 || $2==202'; the pid
			// is an Integer, so only digits enter the command.
			awkCondition.append(" || $2==").append(server.getPid());//$2 为第2列，即进程ID
		}
		return "ps -ef | awk '" + awkCondition + "'";
	}

	/**
	 * 固定线程池并发采集所有机器并填充未采集信息（采集到的结果直接返回，不单独保存文件）
	 */
	private List<MachineResult> executeTasks(List<MachineTask> tasks) {
		int threadCount = getIntProperty("serverProcess.threadCount", 4);
		long timeoutMs = getLongProperty("serverProcess.timeoutMs", 60000L);
		// 等待单个采集结果的超时秒数
		long waitSeconds = Math.max(1, timeoutMs / 1000) + 10;
		ExecutorService executor = ExecutorFactory.getFixedThreadPool("ServerProcessLog", threadCount);

		List<Future<MachineResult>> futures = new ArrayList<>();
		List<MachineResult> results = new ArrayList<>();
		// 无命令的任务直接构造结果（未生成ps命令：缺少有效合法pid）
		for (MachineTask task : tasks) {
			// A null command means no service had a valid pid; the result counts as a success
			// without output, and fillMissing lists every service as pid=空.
			if (task.command == null) {
				MachineResult noCommand = new MachineResult(task, true, null, null);
				fillMissing(noCommand);
				results.add(noCommand);
				continue;
			}
			futures.add(executor.submit(() -> executeTask(task)));
		}
		// 按提交顺序（与 futures 一一对应）处理异步结果
		List<MachineTask> executedTasks = new ArrayList<>();
		// Rebuilt in the same order as the submissions, so executedTasks index i matches futures
		// index i.
		for (MachineTask task : tasks) {
			if (task.command != null) {
				executedTasks.add(task);
			}
		}
		for (int i = 0; i < futures.size(); i++) {
			MachineTask task = executedTasks.get(i);
			MachineResult result;
			try {
				result = futures.get(i).get(waitSeconds, TimeUnit.SECONDS);
			} catch (Exception e) {
				// cancel(true) interrupts the worker still blocked on the remote command, and the
				// machine is then reported as failed with the exception message.
				futures.get(i).cancel(true);
				logger.error("serverProcess 采集机器[{}]进程信息超时或异常：{}", task.machine.getIp(), e.getMessage());
				result = MachineResult.fail(task, "采集超时或异常：" + e.getMessage());
			}
			// fillMissing runs on the calling thread after get() returns, so the mutable missing
			// list and successCount are never touched by two threads.
			fillMissing(result);
			results.add(result);
		}
		return results;
	}

	/** 在指定机器上采集 ps 输出 */
	private MachineResult executeTask(MachineTask task) {
		try {
			List<String> lines = CommandUtil.executeRemoteCommand(task.machine.getId(), task.command);

			// 空结果视为采集成功但无输出
			if (lines == null || lines.isEmpty()) {
				return new MachineResult(task, true, null, null);
			}

			// Null lines are dropped and the rest joined with the platform separator and trimmed;
			// blank output becomes a success with null output, which makes every valid pid count
			// as not hit.
			String output = lines.stream().filter(Objects::nonNull)
					.collect(Collectors.joining(System.lineSeparator())).trim();
			if (StringUtils.isBlank(output)) {
				return new MachineResult(task, true, null, null);
			}
			return new MachineResult(task, true, output, null);
		} catch (Exception e) {
			logger.error("serverProcess 在机器[{}]上采集业务服务进程信息失败", task.machine.getIp(), e);
			return MachineResult.fail(task, "执行失败：" + e.getMessage());
		}
	}

	/** 比对 ps 输出（第二列为进程号）与服务 pid，记录命中数与未采集到的服务 */
	private void fillMissing(MachineResult result) {
		MachineTask task = result.task;
		// A failed result gets an empty hit set; the check at the success flag below then keeps
		// pid services out of both missing and successCount.
		Set<Integer> hitPids = result.success ? parseHitPids(result.output) : new HashSet<>();
		for (ServerInfo server : task.allServers) {
			Integer pid = server.getPid();
			// Services without a valid pid are reported whether or not the command succeeded.
			if (pid == null || pid <= 0) {
				result.missing.add(new MissingItem(server.getServerName(), null, true));
				continue;
			}
			if (!result.success) {
				// 采集失败时不逐个记录有 pid 的服务
				continue;
			}
			if (!hitPids.contains(pid)) {
				result.missing.add(new MissingItem(server.getServerName(), pid, false));
			} else {
				// successCount is therefore the number of expected pids that appeared in the
				// second ps column.
				result.successCount++;
			}
		}
	}

	/** 解析 ps -ef 输出，提取第二列进程号集合（跳过表头/空行/非数字行） */
	private Set<Integer> parseHitPids(String output) {
		Set<Integer> pids = new HashSet<>();
		if (StringUtils.isBlank(output)) {
			return pids;
		}
		for (String line : output.split("\\r?\\n")) {
			if (StringUtils.isBlank(line)) {
				continue;
			}
			// ps -ef 列：UID PID PPID ...，第二列（索引1）为进程号
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 2) {
				continue;
			}
			try {
				pids.add(Integer.valueOf(fields[1]));
			} catch (NumberFormatException ignore) {
				// 非数字（如表头），跳过
			}
		}
		return pids;
	}

	/**
	 * 将采集结果按ip分目录写文件，并返回调度日志内容。
	 * - 调度日志：每台机器的「采集成功/失败」概要一行，以及详细内容。
	 * - 详细日志按ip+天分文件写入 data/serverProcess/{ip}/{yyyyMMdd}.log：
	 *   采集成功后，cmd命令结果正常记录外，“未采集到的业务服务”另起一行写出；
	 *   采集失败或既无输出又无未采集服务时跳过写入文件。
	 */
	private String writeProcessLog(List<MachineResult> results) {
		// DateUtil.today() gives yyyy-MM-dd, so removing the dashes yields a yyyyMMdd.log file
		// name per day.
		String dayFile = DateUtil.today().replace("-", "") + LOG_SUFFIX;
		StringBuilder allLog = new StringBuilder();

		boolean anyOutput = false;
		for (MachineResult result : results) {
			if (result.success && StringUtils.isNotBlank(result.output)) {
				anyOutput = true;
				break;
			}
		}
		// Printed once at the top when no successful machine returned any ps line at all.
		if (!anyOutput) {
			allLog.append(TAG).append(SUMMARY_SEP).append("采集结束").append(SUMMARY_SEP)
					.append("本轮命令均无输出（服务进程可能已退出）").append(System.lineSeparator());
		}

		for (MachineResult result : results) {
			allLog.append(buildSummaryLine(result));

			String segment = buildDetailSegment(result);
			if (StringUtils.isNotBlank(segment)) {
				// Each machine appends to its own IP directory. The same segment also goes into
				// the returned schedule-log text, so detail appears in both places.
				String logFile = LOG_DIR + result.task.machine.getIp() + File.separator + dayFile;
				FileUtil.mkParentDirs(logFile);
				FileUtil.appendString(segment, logFile, "UTF-8");
				allLog.append(segment);
			}
		}
		return allLog.toString();
	}

	/** 构建单机详细日志段（仅采集成功且有输出或有缺失时返回内容；缺失项在命令结果后另起一行写出） */
	private String buildDetailSegment(MachineResult result) {
		// Failed machines get only their summary line, with the reason, and nothing in the per-IP
		// file.
		if (!result.success) {
			// 采集失败仅在调度日志输出，不单独写文件
			return "";
		}
		String missingLine = buildMissingLine(result.missing);
		// A success with no output and nothing missing writes nothing to the file; its summary
		// line still appears.
		if (StringUtils.isBlank(result.output) && missingLine.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Header line holding the time, IP, every expected service with its pid, and the command,
		// or "-" when none was built.
		sb.append("===== ").append(formatNow()).append(SEP)
				.append("ip=").append(result.task.machine.getIp()).append(SEP)
				.append("services=").append(result.task.serviceBrief()).append(SEP)
				.append("cmd=").append(result.task.command == null ? "-" : result.task.command)
				.append(" =====").append(System.lineSeparator());
		if (StringUtils.isNotBlank(result.output)) {
			// The output is capped by limitLines before it is written, so a huge ps result cannot
			// flood the file.
			sb.append(limitLines(result.output)).append(System.lineSeparator());
		}
		sb.append(missingLine);
		return sb.toString();
	}

	/** 构建“本轮未采集到的业务服务”行 */
	private String buildMissingLine(List<MissingItem> missing) {
		if (missing == null || missing.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(MISSING_LINE_PREFIX);
		for (int i = 0; i < missing.size(); i++) {
			if (i > 0) {
				sb.append("、");
			}
			sb.append(missing.get(i).detail());
		}
		// Items are joined with 、 and the line ends with the platform separator, so it sits on its
		// own line after the command output.
		return sb.append(MISSING_LINE_SUFFIX).append(System.lineSeparator()).toString();
	}

	/** 构建单台机器的调度日志概要行：采集成功提供统计，采集失败提供失败原因 */
	private String buildSummaryLine(MachineResult result) {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG).append(SUMMARY_SEP).append("machine=").append(result.task.machine.getIp());
		if (!result.success) {
			// The failure reason comes from MachineResult.fail, either an execution error or a
			// timeout from executeTasks.
			sb.append(SUMMARY_SEP).append("采集失败").append(SUMMARY_SEP).append(result.message)
					.append(System.lineSeparator());
			return sb.toString();
		}
		// For 3 expected services with 2 found and 1 without a pid, this prints 采集成功=2 未采集=1
		// followed by the brief form of that service.
		sb.append(SUMMARY_SEP).append("采集成功=").append(result.successCount)
				.append(" 未采集=").append(result.missing.size())
				.append(SUMMARY_SEP).append("未采集服务=");
		if (result.missing.isEmpty()) {
			sb.append("无");
		} else {
			for (int i = 0; i < result.missing.size(); i++) {
				if (i > 0) {
					sb.append("、");
				}
				sb.append(result.missing.get(i).brief());
			}
		}
		sb.append(System.lineSeparator());
		return sb.toString();
	}

	/** 输出超过 MAX_OUTPUT_LINES 行时截断，保留前若干行 */
	private String limitLines(String output) {
		String[] lines = output.split("\\r?\\n");
		// Output within the limit is returned untouched, its original line separators included.
		if (lines.length <= MAX_OUTPUT_LINES) {
			return output;
		}
		StringBuilder sb = new StringBuilder();
		// For 600 lines, the first 500 are kept, followed by a note giving the total of 600.
		for (int i = 0; i < MAX_OUTPUT_LINES; i++) {
			sb.append(lines[i]).append(System.lineSeparator());
		}
		sb.append("... 输出超过").append(MAX_OUTPUT_LINES).append("行，已截断（共")
				.append(lines.length).append("行）");
		return sb.toString();
	}

	private String formatNow() {
		return DateUtil.format(new Date(), DATE_PATTERN);
	}

	/** 采集任务（按机器）：机器 + 本机全部 E10 业务服务（含无pid） + 生成的命令（若有可采pid） */
	private static class MachineTask {
		private final MachineInfo machine;
		private final List<ServerInfo> allServers;
		/**
		 * Null when none of allServers has a positive pid; executeTasks then builds the result
		 * directly instead of submitting the task.
		 */
		private final String command;

		MachineTask(MachineInfo machine, List<ServerInfo> allServers, String command) {
			this.machine = machine;
			this.allServers = allServers;
			this.command = command;
		}

		/** 详细日志里展示：ServerName(pid) 格式，pid 为空时显示“空” */
		String serviceBrief() {
			StringBuilder sb = new StringBuilder();
			for (ServerInfo server : allServers) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(server.getServerName()).append("(")
						.append(server.getPid() == null || server.getPid() <= 0 ? "空" : String.valueOf(server.getPid()))
						.append(")");
			}
			return sb.toString();
		}
	}

	/** 采集结果（按机器） */
	private static class MachineResult {
		private final MachineTask task;
		/**
		 * success with a null output is possible, meaning the command ran but printed nothing.
		 */
		private final boolean success;
		private final String output;
		/**
		 * Set only for failures, through fail(); successful results carry null here.
		 */
		private final String message;
		/** 未采集项：本轮未采集到的业务服务 */
		private final List<MissingItem> missing = new ArrayList<>();
		/** 单次采集成功的服务数 */
		private int successCount = 0;

		MachineResult(MachineTask task, boolean success, String output, String message) {
			this.task = task;
			this.success = success;
			this.output = output;
			this.message = message;
		}

		static MachineResult fail(MachineTask task, String message) {
			return new MachineResult(task, false, null, message);
		}
	}

	/** 未采集项：业务服务 + 缺失原因（pid空 / 未命中） */
	private static class MissingItem {
		private final String serverName;
		private final Integer pid;
		/**
		 * True means the service had no valid pid. It selects the pid=空 wording and makes pid
		 * null.
		 */
		private final boolean noPid;

		MissingItem(String serverName, Integer pid, boolean noPid) {
			this.serverName = serverName;
			this.pid = pid;
			this.noPid = noPid;
		}

		/** 详细日志格式：ServerName(pid=空) 或 ServerName(pid=123 未出现在 ps 输出) */
		String detail() {
			if (noPid) {
				return serverName + "(" + MISSING_NO_PID + ")";
			}
			return serverName + "(pid=" + pid + MISSING_NOT_HIT_DETAIL_SUFFIX + ")";
		}

		/** 调度概要格式：ServerName(pid=空) 或 ServerName(pid=123未命中) */
		String brief() {
			if (noPid) {
				return serverName + "(" + MISSING_NO_PID + ")";
			}
			return serverName + "(pid=" + pid + MISSING_NOT_HIT_SUFFIX + ")";
		}
	}
}
