/*
 * Scheduled rule that finds rule package directories, checks their rule.properties and hands each
 * one to RuleRecorder for loading. init runs after injection: it checks the scan and scanned
 * directories named in configuration, creates them if needed, and builds the file filters that
 * process relies on, so process depends on it having run. In PROP mode each package directory is
 * first moved into the scanned directory under a free name and then loaded from there. In DEV mode
 * the directories come from EnvRuleLoader and are loaded in place. Scheduling values such as
 * interval, delay, timeout and priority come from core.scanRule.* properties.
 */
package weaver.monitor.rule.scan;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.controller.UIController;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleDependency;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.env.EnvRuleLoader;
import weaver.monitor.env.MonitorProperties;
import weaver.monitor.exception.MonitorException;
import weaver.monitor.exception.MonitorScanException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.SimpleScheduleExecutable;

@Component
public class ScannerRule implements SimpleScheduleExecutable{

	
	private Logger log = Logger.getLogger(ScannerRule.class);
	
	/**
	 * prefix for rule dir.
	 * example: rule-communication
	 */
	public static final String RULE_PREFIX = "rule-";
	
	public static final String PROPERTIES_SUFFIX = ".properties";
	
	private RuleRecorder ruleRecorder = RuleRecorder.getInstance(); 
	
	
	/**
	 * Directory watched for new rule packages, set in init from core.scanRule.scanPath.
	 */
	private File scannDir;
	
	/**
	 * Destination for processed packages. It is also passed to RuleRecorder.load as its second
	 * argument.
	 */
	private File scannedDir;
	
	private FileFilter rulePropFileFilter;
	
	private FileFilter ruleDirFilter;
	
	private FileFilter jarFileFilter; 
	
	
	/**
	 * Identifier is the fully qualified class name.
	 */
	private String id = ScannerRule.class.getName();
	
	
	@Value("${core.scanRule.name}")
	private String name;
	
	@Value("${core.scanRule.timeout}")
	private long timeout;
	
	@Value("${core.scanRule.priority}")
	private String priority;
	
	@Value("${core.scanRule.ruleType}")
	private String ruleType;
	
	@Value("${core.scanRule.interval}")
	private long interval;
	
	@Value("${core.scanRule.delay}")
	private long delay;
	
	@Value("${core.scanRule.scanPath}")
	private String scanPath;
	
	@Value("${core.scanRule.scannedPath}")
	private String scannedPath;
	
	@Value("${core.scanRule.version}")
	private String version;
	
	@Value("${core.scanRule.valid}")
	private boolean valid;
	
	
	@PostConstruct
	private void init() {
		log.info("ScannerRule init start.");
		// A missing or blank path stops bean creation with MonitorScanException. A path that
		// exists as a plain file also enters the create branch, where mkdirs returns false and
		// init throws.
		if(scanPath == null || scanPath.trim().length() == 0){
			String msg = "scannPath is empty, please config core.scanRule.scanPath in core.properties.";
			log.error(msg);
			throw new MonitorScanException(msg);
		}
		scannDir = new File(scanPath);
		if(!scannDir.exists() || !scannDir.isDirectory()){
			//让文件夹生成
			log.warn("scannPath is not an valid directory, scanPath: " + scanPath);
			log.info("auto create scannPath start, scanPath: " + scanPath);
			boolean isSuccess = scannDir.mkdirs();
			if(!isSuccess){
				String msg = "auto create scanPath fail, scanPath: " + scanPath;
				log.error(msg);
				throw new MonitorScanException(msg);
			}
			log.info("auto create scannPath end, scanPath: " + scanPath);
		}
		
		if(scannedPath == null || scannedPath.trim().length() == 0){
			String msg = "scannedPath is empty, please config core.scanRule.scannedPath in core.properties.";
			log.error(msg);
			throw new MonitorScanException(msg);
		}
		scannedDir = new File(scannedPath);
		if(!scannedDir.exists() || !scannedDir.isDirectory()){
			//让文件夹生成
			log.warn("scannedPath is not an valid directory, scannedPath: " + scannedPath);
			log.info("auto create scannedPath start, scannedPath: " + scannedPath);
			boolean isSuccess = scannedDir.mkdirs();
			if(!isSuccess){
				String msg = "auto create scannedPath fail, scannedPath: " + scannedPath;
				log.error(msg);
				throw new MonitorScanException(msg);
			}
			log.info("auto create scannedPath end, scannedPath: " + scannedPath);
		}
		
		// Accepts only a regular file named exactly rule.properties; the name comparison is
		// case-sensitive.
		rulePropFileFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isFile() && "rule.properties".equals(file.getName())){
					return true;
				}
				return false;
			}
		};
		
		jarFileFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isFile() && file.getName().endsWith(".jar")){
					return true;
				}
				return false;
			}
		};
		
		// A directory qualifies only if it directly holds exactly one rule.properties and at least
		// one .jar; subdirectories are not searched. A directory whose listFiles returns null is
		// rejected.
		ruleDirFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isDirectory()){
					File[] ruleProp = file.listFiles(rulePropFileFilter);
					if(ruleProp != null && ruleProp.length == 1){
						File[] jarFile = file.listFiles(jarFileFilter);
						if(jarFile != null && jarFile.length > 0){
							return true;
						}
					}
				}
				return false;
			}
		};
		
		log.info("ScannerRule init end.");
	}
	
	public String getName() {
		return name;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}
	
	
	private static MonitorProperties monitorProperties = MonitorProperties.getInstance();
	private static EnvRuleLoader envRuleLoader = EnvRuleLoader.getInstance();

	@Override
	public void process() {
		try{
			// In DEV mode this filtered scan result is replaced entirely by EnvRuleLoader's list.
			File[] ruleDirs = scannDir.listFiles(ruleDirFilter);
			if (monitorProperties.isDEV()) {
				ruleDirs = envRuleLoader.getRuleDirs();
			}
			// Swaps the first directory whose name starts with rule-base into slot 0 so it loads
			// before the others. For example, [rule-a, rule-base, rule-b] becomes [rule-base,
			// rule-a, rule-b]. Only the first match is moved.
			for(int i =0;i<ruleDirs.length;i++){
				if(ruleDirs[i].getName().startsWith("rule-base")){
					File tmp = ruleDirs[0];
					ruleDirs[0]=ruleDirs[i];
					ruleDirs[i] = tmp;
					break;
				}
			}
			// The UI flag is raised only when something was found, and the finally block clears it
			// in every case, even after an error.
			if(ruleDirs.length>0){
				UIController.isLoadingRules =true;
			}
			for(File targetRuleDir : ruleDirs){
				// envInvalid is read from MonitorConfig before each directory. Setting it to "1"
				// partway through skips the remaining directories and logs once per skipped
				// directory.
				if (!"1".equals(MonitorConfig.getProperty("envInvalid", "0"))) {
					try{
						//检查文件信息
						checkRuleProperties(targetRuleDir);
						
						RuleClusterInfo clusterInfo = null;
						String targetJarDir = null;
						// In PROP mode the package is moved before loading. If the load then
						// fails, the directory stays in the scanned directory and is not picked up
						// from the scan directory again.
						if (monitorProperties.isPROP()) {
							// 移动目录
							targetJarDir = moveUpdateRule(targetRuleDir);
							log.info(new StringBuilder("moveUpdateRule success, from: ")
									.append(targetRuleDir.getAbsolutePath()).append(", to: ")
									.append(scannedDir.getAbsolutePath()).toString());

							// 加载并执行部署方法
							clusterInfo = ruleRecorder.load(targetJarDir, scannedPath);
						}
						
						// 如果环境是开发环境，则不调用移动到另外一个目录
						if (monitorProperties.isDEV()) {
							clusterInfo = ruleRecorder.load(targetRuleDir.getAbsolutePath(), scannedPath);
						}
						
						// A null result from load is only logged as a warning and does not stop
						// the loop.
						if(clusterInfo != null){
							log.info("load rule success, id: {}, version: {}", 
									clusterInfo.getRuleCluster().getClusterId(), clusterInfo.getRuleCluster().getVersion());
						} else {
							log.warn("load rule fail! path: {}", targetJarDir);
						}
						
						
					}catch(IOException e){
						// These catches keep one bad package from stopping the loop. Any other
						// Throwable reaches the outer catch and ends the whole pass.
						log.error("规则扫描IO异常", e);
					}catch(ClassNotFoundException e){
						log.error("类加载异常", e);
					}catch(InstantiationException e){
						log.error("类初始化实例异常，可能没有无参数的构造函数", e);
					}catch(IllegalAccessException e){
						log.error("类初始化实例异常", e);
					}catch(MonitorException e){
						log.error("规则扫描异常", e);
					}
				} else {
					log.info("envInvalid is 1, quit scan rule...");
				}
			}
		}catch(Throwable e){
			log.error("规则扫描异常", e);
		}finally{
			UIController.isLoadingRules = false;
		}
		
	}

	/**
	 * Rejects a package only when both version and ruleVersion are missing or blank; either one is
	 * enough. The file is read as UTF-8 and the stream is closed in finally. A missing file
	 * surfaces as an IOException, which process logs.
	 */
	private void checkRuleProperties(File ruleDir)
		throws MonitorScanException, IOException {
		
		InputStream propInput = null;
		try{
			File propFile = new File(ruleDir, "rule.properties");
			propInput = new FileInputStream(propFile);
			Properties prop = new Properties(); 
			prop.load(new InputStreamReader(propInput, "UTF-8"));
			
			String clusterVersion = prop.getProperty("version");
			String ruleVersion = prop.getProperty("ruleVersion");
			if((clusterVersion == null || clusterVersion.trim().length() == 0) 
				&& (ruleVersion == null || ruleVersion.trim().length() == 0)){
				throw new MonitorException("version 为空, filePath: " + propFile.getAbsolutePath());
			}
			
		}finally{
			if(propInput != null){
				propInput.close();
			}
		}
	}
	
	/**
	 * 将规则目录从扫描目录，移动到已经扫描目录
	 * @param ruleDir
	 * @return
	 * @throws IOException
	 */
	private String moveUpdateRule(File ruleDir) throws IOException{
		// Choosing a free name avoids clashing with earlier packages of the same name already in
		// scannedDir.
		String newFileName = getAvaliableFileName(scannedDir, ruleDir.getName(), true);
		File scannedRuleDir = new File(scannedDir, newFileName);
		// Commons IO moveDirectory throws an IOException if the move cannot be done, and process
		// logs it for that package.
		FileUtils.moveDirectory(ruleDir, scannedRuleDir);
		return scannedRuleDir.getAbsolutePath();
	}
	
	public static String getAvaliableFileName(File targetDir, String fileName, boolean isDir){
		// Starting the count at 0 makes the unchanged name the first candidate.
		return getAvaliableFileName(targetDir, fileName, isDir, 0);
	}
	
	/**
	 * 递归获取一个可用的文件名称，不和目录中的其他文件重名，递归到第n次，则文件名称为：fileName(n)
	 * @param targetDir
	 * @param fileName
	 * @param isDir
	 * @param count
	 * @return
	 */
	private static String getAvaliableFileName(File targetDir, String fileName, boolean isDir, int count){
		
		String newFileName = null;
		// A directory gets the number appended, e.g. rule-a(2). A file gets it before the last
		// dot, e.g. a.jar becomes a(1).jar; a file with no dot is handled like a directory.
		if(count > 0){
			if(isDir){
				//目录没有后缀名，直接加编号
				newFileName = fileName + "(" + count + ")";
			}else{
				int lastPoint = fileName.lastIndexOf(".");
				if(lastPoint >= 0){
					newFileName = fileName.substring(0, lastPoint) + "(" + count + ")"
							 + fileName.substring(lastPoint);
				}else{
					newFileName = fileName + "(" + count + ")";
				}
			}
		}else{
			newFileName = fileName;
		}
		
		File targetFile = new File(targetDir, newFileName);
		boolean exists = targetFile.exists();
		// Each existing candidate adds one recursive call. For example, if rule-a and rule-a(1)
		// exist, the third call returns rule-a(2).
		if(exists){
			count++;
			return getAvaliableFileName(targetDir, fileName, isDir, count);
		}
		
		return newFileName;
	}

	@Override
	public long getInterval() {
		return interval;
	}

	@Override
	public Priority getPriority() {
		// Converts the configured priority string, passing Priority.DEFALUT_LEVEL to toPriority as
		// the fallback.
		return Priority.toPriority(priority, Priority.DEFALUT_LEVEL);
	}

	public RuleType getRuleType() {
		// Converts the configured type string, passing RuleType.CORE to toRuleType as the
		// fallback.
		return RuleType.toRuleType(ruleType, RuleType.CORE);
	}

	public String getId() {
		return id;
	}

	@Override
	public long getDelay() {
		return delay;
	}
	
	public String getVersion() {
		return version;
	}

	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Declares no dependencies by returning null rather than an empty list.
	 */
	public List<RuleDependency> getRuleDependencies() {
		return null;
	}
}
