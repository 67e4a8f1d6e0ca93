/*
 * Samples the CPU time breakdown on a schedule and stores one CPU_DETAIL_INFO row per sampled host
 * through the mapper. In container deploys it first runs top inside each enabled machine's pod. It
 * then always samples the local host by running getCpuDetail.sh. Both outputs go through
 * parseCpuDetailLine and buildCpuDetailInfo, so the eight values keep the same order on both
 * paths. Only the local sample is also appended to a daily tab-separated log file.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.collect.CpuDetailInfo;
import weaver.monitor.rule.common.mapper.CpuDetailInfoMapper;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * CPU详细信息采集规则
 * <p>
 * 采集 CPU 详细使用情况，包括 US(用户态)、SY(内核态)、NI(nice)、ID(空闲)、WA(IO等待)、HI(硬中断)、SI(软中断)、ST(虚拟机偷取)
 * </p>
 */
public class CpuDetailCollectLocalRule extends CronScheduledExecutableTemplate {

	/**
	 * Looked up from the Spring context when the instance is constructed, not on each run.
	 */
	private CpuDetailInfoMapper cpuDetailInfoMapper = SpringContextUtil.getBean(CpuDetailInfoMapper.class);

	public static final String split = "\t";

	/**
	 * Static, so the CREATE TABLE attempt is shared by every instance. It is set to true even when
	 * the attempt throws, so the statement runs at most once per class load.
	 */
	private static boolean inited = false;

	private void init() {
		try {
			if (inited) {
				return;
			}
			JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
			// Any failure here is swallowed, including the error raised when the table already
			// exists.
			jdbcTemplate.execute("CREATE TABLE CPU_DETAIL_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, US FLOAT, SY FLOAT, NI FLOAT, ID_VAL FLOAT, WA FLOAT, HI FLOAT, SI FLOAT, ST FLOAT, IP VARCHAR(50))");
		} catch (Throwable e) {
		}
		inited = true;
	}

	@Override
	public void process() {
		try {
			init();
			if (ContainerUtil.isNewContainerDeploy()) {
				List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
				for (MachineInfo machineInfo : machineInfos) {
					// The try sits inside the loop, so a failing pod is skipped and the remaining
					// machines are still sampled.
					try {
						// The sed keeps only the "%Cpu" line and strips everything up to ": ",
						// leaving for example "1.2 us, 0.5 sy, 0.0 ni, 98.0 id, 0.3 wa, 0.0 hi,
						// 0.0 si, 0.0 st".
						String line = K8s.K8S_COMMON_TOOLS.doCommandInPod("top -bn1 | sed -n '/%Cpu/s/^.*: //p'", machineInfo.getMachineName(), 10000);
						if (StringUtils.isEmpty(line)) {
							continue;
						}

						float[] values = parseCpuDetailLine(line.trim());
						if (values == null) {
							continue;
						}

						String ip = machineInfo.getIp();
						CpuDetailInfo cpuDetailInfo = buildCpuDetailInfo(values, ip);
						cpuDetailInfoMapper.insert(cpuDetailInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The local sample runs in container deploys too, so those produce one row per pod
			// plus one for this host.
			float[] values = setCpuDetail();
			if (values != null) {
				String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
				CpuDetailInfo cpuDetailInfo = buildCpuDetailInfo(values, ip);
				cpuDetailInfoMapper.insert(cpuDetailInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("CPU详细信息统计异常", e.getMessage());
		}
	}

	/**
	 * Returns null on Windows, when the script is missing, or when its output is empty or cannot
	 * be parsed. On success it also appends the values to the daily log before returning them.
	 */
	private float[] setCpuDetail() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return null;
		}

		String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "getCpuDetail.sh");

		if (!new File(shellPath).exists()) {
			logger.error("get cpu detail result error , shellPath not exists : {} ", shellPath);
			return null;
		}
		List<String> cmds = new ArrayList<String>();
		cmds.add("sh");
		cmds.add(shellPath);

		String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 5000, "get cpu detail");

		if (StringUtils.isEmpty(line)) {
			return null;
		}

		float[] values = parseCpuDetailLine(line.trim());
		if (values == null) {
			return null;
		}

		wirteCpuDetailLog(values);

		return values;
	}

	/**
	 * Splits on commas and takes the first whitespace token of each segment. For example, "1.2 us,
	 * 0.5 sy, ..." gives 1.2 at index 0 and 0.5 at index 1. A segment with fewer than two tokens
	 * leaves its slot at 0, and segments after the eighth are ignored. A non-numeric token makes
	 * the whole line return null.
	 */
	private float[] parseCpuDetailLine(String line) {
		try {
			String[] segments = line.split(",");
			if (segments.length < 8) {
				logger.error("parseCpuDetailLine error, segments length < 8, line: {}", line);
				return null;
			}

			float[] values = new float[8];

			for (int i = 0; i < segments.length && i < 8; i++) {
				String segment = segments[i].trim();
				String[] parts = segment.split("\\s+");
				if (parts.length >= 2) {
					values[i] = Float.parseFloat(parts[0]);
				}
			}
			return values;
		} catch (Exception e) {
			logger.error("parseCpuDetailLine error, line: {}", line, e);
			return null;
		}
	}

	/**
	 * The index order must match the parser: 0 us, 1 sy, 2 ni, 3 idle (stored as idVal), 4 wa, 5
	 * hi, 6 si, 7 st.
	 */
	private CpuDetailInfo buildCpuDetailInfo(float[] values, String ip) {
		return CpuDetailInfo.builder()
				.infoTime(new Date())
				.us(values[0])
				.sy(values[1])
				.ni(values[2])
				.idVal(values[3])
				.wa(values[4])
				.hi(values[5])
				.si(values[6])
				.st(values[7])
				.ip(ip)
				.build();
	}

	/**
	 * Writes to data/cpuDetail/cpuDetail_yyyyMMdd.log, so each day starts a new file. The header
	 * row is written only by the call that creates the file.
	 */
	private void wirteCpuDetailLog(float[] values) {
		String dirPath = RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "cpuDetail" + File.separator;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String fileName = "cpuDetail_" + sdfDay.format(date) + ".log";
		String filePath = dirPath + fileName;

		StringBuilder sb = new StringBuilder();
		sb.append(sdfTime.format(date)).append(split);
		sb.append(values[0]).append(split);
		sb.append(values[1]).append(split);
		sb.append(values[2]).append(split);
		sb.append(values[3]).append(split);
		sb.append(values[4]).append(split);
		sb.append(values[5]).append(split);
		sb.append(values[6]).append(split);
		sb.append(values[7]).append("\r\n");

		StringBuilder content = null;

		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.error("wirteCpuDetailLog " + filePath + " error ", e);
				return;
			}
			content = new StringBuilder("INFO_TIME" + split + "US" + split + "SY" + split + "NI" + split + "ID_VAL" + split + "WA" + split + "HI" + split + "SI" + split + "ST\r\n");
			content.append(sb);
		} else {
			content = sb;
		}

		writeFile(filePath, content.toString());
	}

	/**
	 * Opens the file in append mode and writes UTF-8. Errors are logged and never rethrown, so a
	 * failed write does not stop the caller.
	 */
	private void writeFile(String filePath, String content) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(new File(filePath), true);
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(content);
			osw.flush();
		} catch (Exception e) {
			logger.error("write file : {} content : {} error ", filePath, content);
			logger.error("write file error :", e);
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
