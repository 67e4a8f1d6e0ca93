/*
 * Prepares the host and the local settings when Spring creates this component, all from the init
 * callback. Unless PlatformConfigHelper.isXC() is true, it writes two helper scripts under cmd,
 * adds an @reboot line for restartStatus.sh to /etc/crontab, and rewrites start_all.sh @reboot
 * lines to run under nohup in the background. Flags kept in SystemSetting (restart,
 * clearDirtyNginxDir, fixStartAllNohup, machine.key) make most steps run once. It then handles
 * front-end files in the master machine's directory and installs MySecurityManager. Only on first
 * start does it create the machine key and record it in configChangeTime.
 */
package weaver.monitor.core;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.parser.ParserConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.service.MonitorSecondPathCoreService;
import weaver.monitor.security.MySecurityManager;
import weaver.monitor.security.RSAUtil;
import weaver.monitor.util.DirtyFileUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * 初始化组件,初始化配置,检查文件是否存在，并没有检查文件的完整性
 * 
 */
@Component
@SuppressWarnings(value={"all"})
public class InitEnv {

	private static final Logger log = Logger.getLogger(InitEnv.class);
	
	// SystemSetting key whose presence shows that the first-start setup at the end of init has
	// already run.
	public static final String MACHINE_KEY = "machine.key";
	
	public static final String MACHINE_CHECK  = "machine.check";

	/** 标记 /etc/crontab 中 start_all.sh 自启行已补充 nohup &，避免重复写盘 */
	public static final String FIX_START_ALL_NOHUP = "fixStartAllNohup";

	private InitEnv() {}
	
	@PostConstruct
	private void init() {
		log.info("ParserConfig.getGlobalInstance().setSafeMode");
		try{
			// Turns on the global fastjson ParserConfig flag that disables autoType for all
			// parsing in the JVM; an exception here is ignored so startup continues.
			ParserConfig.getGlobalInstance().setSafeMode(true);
		}catch (Exception e){

		}
		if (!PlatformConfigHelper.isXC()) {
			try {
				log.info("服务器自启restartStatus.sh》>>>>>>" + RuntimeUtil.getWebAppRootPath());
				File containerFile = new File(RuntimeUtil.getWebAppRootPath(), "systemSetting.properties");
				// Both scripts are created before the crontab decision, so they exist even when no
				// crontab line is added.
				createRestartStatussh();
				// 生成脚本 cmd/restartLog.sh（向 restart.log 写 1）
				createRestartLogSh();


				String restart = null;
				if (containerFile.exists()) {
					// 读 systemSetting.properties 的 restart 字段决定是否添加自启
					restart = PropUtil.getProperties(containerFile.getAbsolutePath(), "restart");
					log.info("服务器自启restart>>>>>>" + restart);
					// Any value other than "1", including a missing field, appends the @reboot
					// line and then sets restart to 1.
					if (!"1".equals(restart)) {
						log.info("服务器自启restartStatus.sh" + restart);
						File file = new File("/etc/crontab"); //自启服务=root执行
						// Appends two lines to the end of /etc/crontab: the entry, then a line
						// holding one space. Nothing checks for an existing entry, so only the
						// restart flag prevents duplicates.
						FileUtil.appendLines(Arrays.asList("@reboot root "+ RuntimeUtil.getWebAppRootPath() +"/cmd/restartStatus.sh", " "), file.getPath(), StandardCharsets.UTF_8);
						SystemSetting.setProperty("restart", "1");
					}
				} else {
					// When the settings file is missing, it is created holding restart=1, and the
					// @reboot line is appended without checking any flag.
					FileWriter fw = null;
					try {
						fw = new FileWriter(containerFile.getAbsolutePath());
						BufferedWriter bw = new BufferedWriter(fw);
						bw.write("restart=1");
						bw.flush();
						bw.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					//添加开机自启动
					File file = new File("/etc/crontab"); //自启服务=root执行
					FileUtil.appendLines(Arrays.asList("@reboot root "+ RuntimeUtil.getWebAppRootPath() +"/cmd/restartStatus.sh", " "), file.getPath(), StandardCharsets.UTF_8);
					log.info("服务器自启restartStatus.sh  restart=1");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// crontab 中缺 nohup 的 start_all.sh 自启行补上 nohup &
			fixStartAllCrontabNohup();
		}
		// Read after the crontab step, so a 1 set just above triggers the one-time post-start work
		// in this same run. Setting it to 0 afterwards keeps that work from repeating until
		// restart is set to 1 again.
		String restart = SystemSetting.getProperty("restart");
		if("1".equals(restart)){
			log.info("启动后开始调用");
			// A separate flag, so the dirty directories are cleared at most once even if the
			// restart block runs several times.
			if(!"1".equals(SystemSetting.getProperty("clearDirtyNginxDir"))){
				DirtyFileUtils.clearDirtyDir();
				SystemSetting.setProperty("clearDirtyNginxDir", "1");
			}
			MonitorSecondPathCoreService monitorSecondPathCoreService =  new MonitorSecondPathCoreService();

			monitorSecondPathCoreService.initHistoryMonitorSecondPathByUpgrade();

			SystemSetting.setProperty("restart", "0"); //调用过的就不调用了
		}
		try{
			String monitorIndex = SystemSetting.getProperty("monitorIndex");     //启动时判断是否执行重命名操作
			if(!StringUtils.isEmpty(monitorIndex)){
				// A monitorIndex of 1 moves the bundled template.html over app/index.html inside
				// the master machine's monitor directory. Any failure here goes to the outer
				// catch, which only prints a message and skips the rest of this block.
				if("1".equals(monitorIndex)){
					MonitorInfo masterMonitor =  getMasterInfo();
					if(masterMonitor==null){
						throw new BaseException("500","运维平台基础数据有误请联系管理员");
					}
					List<String> cmdParam = new ArrayList<>();
					cmdParam.add("mv");
					cmdParam.add("-f");
					cmdParam.add("app/build/emonitor/template.html");
					cmdParam.add("app/index.html") ;
					UtilShell.getInstance().doLinuxShell(cmdParam,new File(masterMonitor.getMonitorDir()),"",60000,"");
				}
			}
			MonitorInfo masterMonitor =  getMasterInfo();
			String monitorDir = masterMonitor.getMonitorDir();
			String pathString=monitorDir+"/app/updateMaster";
			Path path = Paths.get(pathString);
			if (!Files.exists(path)) {   //文件夹不存在则创建
				try {
					Files.createDirectories(path);
					System.out.println("文件夹已创建！");
				} catch (IOException e) {
					System.err.println("无法创建文件夹：" + e.getMessage());
				}
			}else{
				File directory = new File(pathString);
				File[] files = directory.listFiles();
				if (files != null) {
					for (File file : files) {
						// Each .zip file directly in app/updateMaster gets "_1" appended, so a.zip
						// becomes a.zip_1, no longer ends with .zip and is skipped on later
						// starts; subdirectories are not examined.
						if (file.isFile() && file.getName().endsWith(".zip")) {
							// 构建新的文件名（同目录下）
							File renamedFile = new File(directory, file.getName() + "_1");
							if (file.renameTo(renamedFile)) {
								System.out.println("文件重命名成功");
							} else {
								System.out.println("文件重命名失败");
							}
						}
					}
				}
			}

		}catch (Exception e){
			System.out.println("二级路径前端处理失败");
		}
		// Installed on every start, before the machine-key check, so the remaining code and
		// everything after startup run under this security manager.
		System.setSecurityManager(new MySecurityManager());
		// A stored machine key means first-start setup already ran, so this early return also
		// skips the encoding properties at the end.
		if (SystemSetting.getRealProperty(InitEnv.MACHINE_KEY) != null) {
			return;
		}
		try {
			//设置机器标识，并记录配置变更时间
			SystemSetting.setProperty(InitEnv.MACHINE_KEY, UUID.randomUUID().toString());
			File log = new File(RuntimeUtil.getMonitorAppConf(), "configChangeTime");
			if (!log.exists()) {
				try {
					log.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			PropUtil.writeProperties(log.getAbsolutePath(), "time", TimeUtil.getCurrentTimeString());
			PropUtil.writeProperties(log.getAbsolutePath(), "path", SystemSetting.SETTING_FILE);
			PropUtil.writeProperties(log.getAbsolutePath(), "value", SystemSetting.getProperty(InitEnv.MACHINE_KEY));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("开始初始化配置");

		// 设置 JVM 编码为 UTF-8
		System.setProperty("sun.jnu.encoding", "UTF-8");
		System.setProperty("file.encoding", "UTF-8");

	}

	// Loads the monitoragent row with id '1' and joins machine_info on ip; with the left join, the
	// machine fields are null when no machine_info row matches. It returns the first row of page 1
	// (size 10), so an empty result makes get(0) throw.
	public MonitorInfo getMasterInfo() {
		StringBuffer sqlStr = new StringBuffer();

		// machineId and id both select m2.id, so the mapper fills machineId and serverId with the
		// same value.
		sqlStr.append("select  m2.id as machineId,m2.monitor_dir,m2.machine_name,m1.ip,m1.port,m2.id,m1.monitorstatus from monitoragent m1 left join machine_info m2 on m1.ip=m2.ip ");
		sqlStr.append(" where m1.id ='1' " );


		return JdbcTemplateUtil.queryListForPage(sqlStr.toString(), null,
				loadAvgInfoRowMapper, 1, 10).getContent().get(0);
	}



	// Builds a JSON object with c (company name), p (password) and t (current milliseconds), then
	// encrypts it with RSAUtil; appending "" turns a missing company name into the text "null".
	public String getInEncryptStringWithTime(String password) throws Exception {
		Map<String, String> map = new HashMap<>();
		map.put("c", MonitorConfig.getProperty("ecologyCompanyName") + "");
		map.put("p", password);
		map.put("t", new Long(System.currentTimeMillis()).toString());
		String json = JsonUtil.toJson(map);
		return RSAUtil.cEncryptWithBase64(json);
	}

	private RowMapper<MonitorInfo> loadAvgInfoRowMapper = new RowMapper<MonitorInfo>()
	{
		@Override
		public MonitorInfo mapRow(ResultSet rs , int i) throws SQLException {
			MonitorInfo machineInfo = new MonitorInfo();
			machineInfo.setIp(rs.getString("ip"));
			machineInfo.setMachineName(rs.getString("machine_name"));
			machineInfo.setPort(rs.getString("port"));
			machineInfo.setServerId(rs.getString("id"));
			// A null or empty monitorstatus maps to 3; a non-numeric value throws
			// NumberFormatException out of mapRow.
			machineInfo.setMonitorStatus(StringUtils.isNotEmpty(rs.getString("monitorstatus"))?Integer.parseInt(rs.getString("monitorstatus")):3);
			machineInfo.setMonitorDir(rs.getString("monitor_dir"));
			machineInfo.setMachineId(rs.getString("machineId"));
			return machineInfo;
		}
	};
	/**
	 * <p>Description: 判断文件是否存在</p>
	 * 
	 * @param filePath 文件路径
	 * @return 存在且为文件时返回 true
	 */
	public static boolean checkFileExists(String filePath) {
		File file = new File(filePath); 
		return file.exists() && file.isFile();
	}
	/**
	 * <p>Description: 确保文件的目录已经存在</p>
	 * 
	 * @param filePath
	 */
	public static void ensureFolderExists(String filePath) {
		File file = new File(filePath);
		  // 获取文件所在的目录
        File parentDir = file.getParentFile();
        // 判断目录是否存在,如果不存在,则试图创建目录的完整路径
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
	}

	/**
	 * 把 /etc/crontab 中 "@reboot root <path>/start_all.sh"（无 nohup）的自启行改成
	 * "@reboot root nohup <path>/start_all.sh &"。改写成功或已是正确形式后用 systemSetting 标记，避免重复处理。
	 * 只处理 start_all.sh 的 @reboot 行，不动其它行；无写权限时跳过。
	 */
	private void fixStartAllCrontabNohup() {
		try {
			// The flag is set only after a successful rewrite or when a correct line already
			// exists, so a crontab with no start_all.sh entry, or a failed write, is scanned again
			// on every start.
			if ("1".equals(SystemSetting.getProperty(FIX_START_ALL_NOHUP))) {
				return;
			}
			File crontab = new File("/etc/crontab");
			if (crontab.exists()) {
				List<String> lines = Files.readAllLines(crontab.toPath(), StandardCharsets.UTF_8);
				// 补 nohup 的目标行：@reboot root <path>start_all.sh（无 nohup、无后台符）
				Pattern plain = Pattern.compile("^(\\s*@reboot\\s+root\\s+)(\\S*start_all\\.sh)\\s*$");
				// 已正确后台化的行：@reboot root nohup <path>start_all.sh &
				Pattern wrapped = Pattern.compile("^\\s*@reboot\\s+root\\s+nohup\\s+\\S*start_all\\.sh\\s*&\\s*$");
				boolean changed = false;
				boolean alreadyWrapped = false;
				List<String> newLines = new ArrayList<>(lines.size());
				for (String line : lines) {
					// 一个物理行上可能粘连多条 "@reboot ..."，含 start_all.sh 的行先切成逐条 @reboot 条目再分别判断
					List<String> entries = line.contains("start_all.sh") ? splitRebootEntries(line) : Collections.singletonList(line);
					for (String entry : entries) {
						if (wrapped.matcher(entry).matches()) {
							alreadyWrapped = true;
							newLines.add(entry);
							continue;
						}
						Matcher m = plain.matcher(entry);
						if (m.matches()) {
							String fixed = m.group(1) + "nohup " + m.group(2) + " &";
							newLines.add(fixed);
							changed = true;
							log.info("crontab start_all.sh 自启行补充 nohup &：" + entry + "  ->  " + fixed);
						} else {
							newLines.add(entry);
						}
					}
				}
				// The file is rewritten only if at least one entry changed; otherwise /etc/crontab
				// is left untouched.
				if (changed) {
					try {
						Files.write(crontab.toPath(), newLines, StandardCharsets.UTF_8);
						SystemSetting.setProperty(FIX_START_ALL_NOHUP, "1");
						log.info("crontab start_all.sh 自启行改写完成");
					} catch (Exception writeEx) {
						// 写入失败时只打日志，不影响正常启动
						log.error("无权限写 /etc/crontab，跳过 start_all.sh 改写：" + writeEx.getMessage());
					}
				} else if (alreadyWrapped) {
					// 已经是正确的 nohup & 形式，只落标记避免下次再扫
					SystemSetting.setProperty(FIX_START_ALL_NOHUP, "1");
				}
			}
		} catch (Exception e) {
			log.error("fixStartAllCrontabNohup 处理失败：" + e.getMessage());
		}
	}

	/** 把一个可能粘了多条 @reboot 的物理行切成逐条 @reboot 条目（首条保留行首前缀，后续条目以 "@reboot" 起始） */
	private List<String> splitRebootEntries(String line) {
		// The zero-width lookahead keeps "@reboot" at the start of each piece: "  @reboot root
		// a.sh@reboot root b/start_all.sh" splits into "  ", "@reboot root a.sh" and "@reboot root
		// b/start_all.sh".
		String[] parts = line.split("(?=@reboot)");
		List<String> entries = new ArrayList<>();
		String pending = "";
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			// A piece without @reboot can only be the leading prefix; it is held in pending and
			// prepended to the next entry, so "  " rejoins "@reboot root a.sh". Text with no
			// @reboot at all comes back as a single entry.
			if (part.trim().startsWith("@reboot")) {
				entries.add(pending + part);
				pending = "";
			} else {
				pending = part;
			}
		}
		if (!pending.isEmpty()) {
			entries.add(pending);
		}
		return entries;
	}
	// Writes a one-line script that echoes 1 into /tmp/start.log; this is the script the @reboot
	// line added in init points to. An existing file is kept unchanged, but chmod 755 runs every
	// time.
	private void createRestartStatussh() {
		String filePath = RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator + "restartStatus.sh";
		boolean fileExists = checkFileExists(filePath);
		if(fileExists){
			log.info("服务器自启fileExists>>>>>>" + fileExists);
		} else{
			ensureFolderExists(filePath);
			FileWriter fw = null;
			try {
				fw = new FileWriter(filePath);//新建文件
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write("echo 1 > /tmp/start.log");
				bw.flush();
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UtilShell.getInstance();
		UtilShell.doLinuxShellByJava("chmod 755 " + filePath,0,null,null);
	}

	// 生成 cmd/restartLog.sh：向 restart.log 写入 1
	private void createRestartLogSh() {
		String filePath = RuntimeUtil.getWebAppRootPath() + File.separator + "cmd" + File.separator + "restartLog.sh";
		boolean fileExists = checkFileExists(filePath);
		if (fileExists) {
			// 已存在则不再覆盖
			log.info("断电自启restartLog.sh已存在，跳过生成>>>>>>" + filePath);
		} else {
			ensureFolderExists(filePath);
			FileWriter fw = null;
			try {
				fw = new FileWriter(filePath);
				BufferedWriter bw = new BufferedWriter(fw);
				// With web root /opt/app, the script body is "echo 1 > /opt/app/restart.log"; like
				// restartStatus.sh, it is made executable on every call.
				bw.write("echo 1 > " + RuntimeUtil.getWebAppRootPath() + "/restart.log");
				bw.flush();
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UtilShell.getInstance();
		UtilShell.doLinuxShellByJava("chmod 755 " + filePath, 0, null, null);
	}



}
