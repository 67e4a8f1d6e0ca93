/*
 * Loads monitor rule clusters from directories that hold a rule.properties file and jars, and
 * keeps them in memory by cluster id and version. For each cluster, load builds a class loader
 * that chains the loaders of its dependencies and instantiates the concrete rule classes.
 * Scheduled rules go to a queue for a scheduler; examine, bus and UI rules go to lookup maps. A
 * reverse dependency graph lets a reload cascade to every cluster built on the reloaded one. Each
 * loaded cluster's id, version, status and directory is written to the RULE_CONFIG table and to
 * rule-reload.properties, so reloadAll can restore clusters after a restart. The first getInstance
 * call runs init, which waits for the database, creates the table and copies the properties file
 * into it.
 */
package weaver.monitor.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Action;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.Status;
import weaver.monitor.env.MonitorProperties;
import weaver.monitor.exception.MonitorException;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.rule.ExamineExecutable;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.Executable;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.ScheduleExecutable;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.scan.ScannerRule;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.VersionUtil;

@Component
public class RuleRecorder {
	private static final Logger log = Logger.getLogger(RuleRecorder.class);

	/**
	 * Holder idiom: the JVM builds the instance the first time getInstance touches this nested
	 * class. Class initialization runs once, even when several threads make that first call
	 * together.
	 */
	private static class RuleRecorderHolder {
		private static final RuleRecorder ruleRecorder = new RuleRecorder();
	}

	/**
	 * Construction runs init, which loops until the database hands out a connection, so the first
	 * getInstance call blocks for as long as the database is unreachable.
	 */
	private RuleRecorder() {
		init();
	}

	/**
	 * Outer-class statics are set when getInstance is first called, before the holder builds the
	 * instance, so this field is already set when init and load read it.
	 */
	private static MonitorProperties monitorProperties = MonitorProperties.getInstance();

	public static RuleRecorder getInstance() {
		return RuleRecorderHolder.ruleRecorder;
	}

	/**
	 * Used by getAvailableClassNames to pick class entries from rule jars. For example, the entry
	 * "weaver/monitor/rule/a/B.class" becomes "weaver.monitor.rule.a.B", while any entry whose
	 * name contains "$" is skipped.
	 */
	private static final String MONITOR_RULE_FILE_PREPATH = "weaver/monitor/rule/";
	private static final String INNER_CLASS_SPLIT = "$";
	private static final String CLASS_SUBFIX = ".class";
	private static final String SLASH = "/";
	private static final String POINT = ".";

	/**
	 * Accepts regular files whose name ends in ".jar" (case-sensitive), so "x.JAR" or a directory
	 * named "y.jar" is ignored.
	 */
	private static final FileFilter jarFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith(".jar")) {
				return true;
			}
			else {
				return false;
			}
		}
	};
	
	/**
	 * 待更新规则队列
	 */
	private final ConcurrentLinkedQueue<RuleInfo> toUpdateRules = new ConcurrentLinkedQueue<RuleInfo>();
	/**
	 * 当前调度中的规则，K: ruleId
	 */
	private final ConcurrentHashMap<String, RuleInfo> currentScheRuleMap = new ConcurrentHashMap<String, RuleInfo>();
	/**
	 * K: clusterId，V: 版本号 -> RuleClusterInfo
	 */
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, RuleClusterInfo>> ruleClusterInfoMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, RuleClusterInfo>>();
	/**
	 * K: 被依赖的规则，V: 依赖该规则的规则列表
	 */
	private final ConcurrentHashMap<RuleDependency, List<RuleDependency>> branchRuleMap = new ConcurrentHashMap<RuleDependency, List<RuleDependency>>();
	/**
	 * K: clusterId，V: 需要关闭的规则实例
	 */
	private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Closeable>> closeableRuleMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Closeable>>();
	/**
	 * K: ruleId，V: 巡检规则
	 */
	private final ConcurrentHashMap<String, RuleInfo> examineRuleMap = new ConcurrentHashMap<String, RuleInfo>();
	/**
	 * Both maps are keyed by implementation class name and hold only instances whose RuleInfo is
	 * valid; the getHighPriority methods below pick from them.
	 */
	private final ConcurrentHashMap<String, BusExecutable> busRules = new ConcurrentHashMap<String, BusExecutable>();
	private final ConcurrentHashMap<String, UIExecutable> uiRules = new ConcurrentHashMap<String, UIExecutable>();

	/**
	 * Fetched from the Spring context when the singleton is constructed, so the context must
	 * already be up before the first getInstance call.
	 */
	private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * SimpleDateFormat keeps mutable state, and every use of it here runs inside synchronized
	 * saveRuleConfig, either directly or through saveRuleConfigToFile.
	 */
	private final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

	/**
	 * saveRuleConfig runs this count to choose between UPDATE_RULE_SQL and INSERT_RULE_SQL, so the
	 * table keeps one row per CLUSTER_ID, and the row's version is overwritten on each save.
	 */
	private final String COUNT_RULE_SQL = "SELECT COUNT(1) FROM RULE_CONFIG WHERE CLUSTER_ID=?";

	private final String UPDATE_RULE_SQL = "UPDATE RULE_CONFIG SET CLUSTER_VERSION=?,CLUSTER_STATUS=?,CLUSTER_DIR_PATH=?,CLUSTER_LOAD_TIME=?,UPDATE_TIME=? WHERE CLUSTER_ID=?";

	private final String INSERT_RULE_SQL = "INSERT INTO RULE_CONFIG(CLUSTER_ID, CLUSTER_VERSION, CLUSTER_STATUS, CLUSTER_DIR_PATH, CLUSTER_LOAD_TIME, CREATE_TIME) VALUES (?,?,?,?,?,?)";

	private RuleClusterInfo addRuleClusterInfo(RuleClusterInfo rule) throws IOException {
		return addRuleClusterInfo(rule, true);
	}

	/**
	 * Registers a cluster under its id and version, records it as a dependent of each cluster it
	 * uses, and persists it. When clean is true, other versions of the same cluster are dropped
	 * and its recorded Closeables are closed. It returns the entry replaced at the same version;
	 * after a clean clear that is always null. A null argument throws IllegalArgumentException.
	 */
	private RuleClusterInfo addRuleClusterInfo(RuleClusterInfo ruleClusterInfo, boolean clean) throws IOException {
		if (ruleClusterInfo == null) {
			throw new IllegalArgumentException("invalid rule.");
		}

		String clusterId = ruleClusterInfo.getRuleCluster().getClusterId();
		ConcurrentHashMap<String, RuleClusterInfo> ruleVersionInfoMap = ruleClusterInfoMap.get(clusterId);
		if (ruleVersionInfoMap == null) {
			ruleVersionInfoMap = new ConcurrentHashMap<String, RuleClusterInfo>();
			ruleClusterInfoMap.put(clusterId, ruleVersionInfoMap);
		}

		String version = ruleClusterInfo.getRuleCluster().getVersion();

		// branchRuleMap keys carry a version. When rule-base comes in at a new version, the first
		// key with the rule-base id has its dependents list moved to the new version. For example,
		// (rule-base, 1.0) -> [A] becomes (rule-base, 1.1) -> [A], so a cascade from the new
		// rule-base still reaches A.
		if ("rule-base".equals(clusterId)) {
			for (RuleDependency source : branchRuleMap.keySet()) {
				if (clusterId.equals(source.getClusterId())) {
					branchRuleMap.put(new RuleDependency(clusterId, version), branchRuleMap.remove(source));
					break;
				}
			}
		}
		// Adds reverse edges: for each dependency D other than this cluster itself, this cluster
		// is appended once to D's dependents list, and the list is created on first use.
		List<RuleDependency> ruleDependencies = ruleClusterInfo.getRuleDependencies();
		if (ruleDependencies != null && ruleDependencies.size() > 0) {
			RuleDependency currentRule = new RuleDependency(clusterId, version);
			for (RuleDependency dep : ruleDependencies) {
				if (dep.equals(currentRule)) {
					continue;
				}
				List<RuleDependency> list = branchRuleMap.get(dep);
				if (list == null) {
					list = new ArrayList<RuleDependency>();
					branchRuleMap.put(dep, list);
				}
				if (!list.contains(currentRule)) {
					list.add(currentRule);
				}
			}
		}

		// The cluster is persisted before the old versions are cleared. A missing ruleCluster
		// throws MonitorException, and an IOException from the file write leaves the maps
		// unchanged.
		saveRuleConfig(ruleClusterInfo);

		// Clearing first leaves only the new version for getLatestRule. closeRule closes the
		// Closeables that were recorded under this cluster id while older versions were active.
		if (clean) {
			ruleVersionInfoMap.clear();
			closeRule(clusterId);
		}
		return ruleVersionInfoMap.put(version, ruleClusterInfo);
	}

	private void init() {
		// 若h2db，则查看/或构建数据库
		if (JdbcTemplateUtil.DataBaseName.isH2()) {
			H2DatabaseHealthCheckerUtil.checkAndRepairDatabase();
		}
		try {
			Connection connection = null;
			// Retries with no delay between attempts; each failure is logged, so an unreachable
			// database makes this loop log continuously.
			while (connection == null) {
				try {
					connection = jdbcTemplate.getDataSource().getConnection();
				} catch (Exception ignored) {
					// 获取连接失败时持续重试
					log.error(ignored.getMessage() + ",测试连接不通过，重试", ignored);
				}
			}
			try {
				// The connection only proves the database is reachable, so it is closed at once.
				connection.close();
			} catch (SQLException ignored) {
			}
			// Creates RULE_CONFIG with a DDL per database type. ORACLE and PG get their own
			// statements, and ID is SERIAL on PG.
			Enum dbType = PlatformDBHelper.getDbType();
			if (dbType == PlatformDBType.ORACLE) {
				jdbcTemplate.execute("CREATE TABLE RULE_CONFIG (ID INTEGER PRIMARY KEY, CLUSTER_ID VARCHAR(50), CLUSTER_VERSION VARCHAR(30), " +
						"CLUSTER_STATUS VARCHAR(30), CLUSTER_DIR_PATH VARCHAR(200), CLUSTER_LOAD_TIME DATETIME, CREATE_TIME DATETIME, UPDATE_TIME DATETIME)");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("RULE_CONFIG", "ID", jdbcTemplate);
			} else if (dbType == PlatformDBType.PG) {
				jdbcTemplate.execute("CREATE TABLE RULE_CONFIG (\n"+
						"	ID SERIAL PRIMARY KEY,\n" +
						"	CLUSTER_ID VARCHAR ( 50 ),\n" +
						"	CLUSTER_VERSION VARCHAR ( 30 ),\n" +
						"	CLUSTER_STATUS VARCHAR ( 30 ),\n" +
						"	CLUSTER_DIR_PATH VARCHAR ( 200 ),\n" +
						"	CLUSTER_LOAD_TIME TIMESTAMP,\n" +
						"	CREATE_TIME TIMESTAMP,\n" +
						"	UPDATE_TIME TIMESTAMP \n" +
						")");
			}else {
				// Used for every database type other than ORACLE and PG; its auto_increment clause
				// numbers ID.
				try {
					jdbcTemplate.execute("CREATE TABLE RULE_CONFIG (ID INTEGER PRIMARY KEY auto_increment, CLUSTER_ID VARCHAR(50), CLUSTER_VERSION VARCHAR(30), " +
							"CLUSTER_STATUS VARCHAR(30), CLUSTER_DIR_PATH VARCHAR(200), CLUSTER_LOAD_TIME DATETIME, CREATE_TIME DATETIME, UPDATE_TIME DATETIME)");
				} catch (Exception ignored) { // 防阻碍后续逻辑
				}
			}

			File ruleReloadConfigFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
			// With no reload file, or an empty one, init stops here and RULE_CONFIG keeps whatever
			// rows it already has.
			if (!ruleReloadConfigFile.isFile() || ruleReloadConfigFile.length() == 0) {
				return;
			}
			InputStreamReader reloadInput = null;
			try {
				reloadInput = new InputStreamReader(new FileInputStream(ruleReloadConfigFile), "UTF-8");
				Properties prop = new Properties();
				prop.load(reloadInput);
				// Only keys ending in ".id" start an entry, and their value is the prefix for the
				// other keys. For example, "x.id=x", "x.version=1.2", "x.status=true" and
				// "x.dirPath=/r/x" yield a RULE_CONFIG row for x at version 1.2. The "x.loadTime"
				// key is not read back.
				for (Map.Entry<Object, Object> entry : prop.entrySet()) {
					try {
						String key = entry.getKey().toString();
						if (key.endsWith(".id")) {
							String clusterId = entry.getValue().toString();
							String clusterVersion = prop.getProperty(clusterId + "." + "version");
							String status = prop.getProperty(clusterId + "." + "status");
							String ruleDirPath = prop.getProperty(clusterId + "." + "dirPath");
							RuleClusterInfo ruleClusterInfo = new RuleClusterInfo();
							ruleClusterInfo.setRuleCluster(new RuleDependency(clusterId, clusterVersion));
							// parseBoolean yields true only for "true" in any letter case, so a
							// missing or other status saves the cluster as invalid.
							ruleClusterInfo.setValid(Boolean.parseBoolean(status));
							ruleClusterInfo.setRulePath(ruleDirPath);
							// Iteration runs over the in-memory copy, so saveRuleConfig rewriting
							// the same file during the loop does not disturb it.
							saveRuleConfig(ruleClusterInfo);
						}
					} catch (Throwable t) {
						log.error("read from reload-rule.properties error, ruleId: " + entry.getKey().toString(), t);
					}
				}
			} finally {
				IOUtils.closeQuietly(reloadInput);
			}
		} catch (Throwable t) {
			log.error(t);
		}

	}

	/**
	 * Synchronized so that the count-then-write on the table and the read-modify-write of the
	 * properties file from two threads cannot interleave. The lock is the recorder instance, the
	 * same lock the process* methods use.
	 */
	private synchronized void saveRuleConfig(RuleClusterInfo ruleClusterInfo) throws IOException {
		if (ruleClusterInfo == null || ruleClusterInfo.getRuleCluster() == null) {
			throw new MonitorException("empty ruleClusterInfo. ");
		}
		log.info("saveRuleConfig, ruleClusterInfo: " + ruleClusterInfo.getRuleCluster());

		String clusterId = ruleClusterInfo.getRuleCluster().getClusterId();
		try {
			// COUNT always returns one row, so queryForObject yields a number. Zero means no row
			// exists yet for this cluster id.
			int count = jdbcTemplate.queryForObject(COUNT_RULE_SQL, new Object[] { clusterId }, Integer.class);

			String curTimeStr = SIMPLE_DATE_FORMAT.format(new Date());
			if (count > 0) {
				// Status is stored as the string "true" or "false" and is parsed back with
				// Boolean.parseBoolean by the query methods and init.
				jdbcTemplate.update(UPDATE_RULE_SQL,
				    new Object[] { ruleClusterInfo.getRuleCluster().getVersion(), ruleClusterInfo.isValid() + "", ruleClusterInfo.getRulePath(), curTimeStr, curTimeStr, clusterId });
			} else {
				jdbcTemplate.update(INSERT_RULE_SQL, new Object[] { clusterId, ruleClusterInfo.getRuleCluster().getVersion(),
				        ruleClusterInfo.isValid() + "", ruleClusterInfo.getRulePath(), curTimeStr, curTimeStr });
			}
			log.info("save config to file after save to db, ruleClusterInfo: " + ruleClusterInfo.getRuleCluster());
		}
		catch (Exception e) {
			log.error("保存规则异常", e);
		}
		saveRuleConfigToFile(ruleClusterInfo);
	}

	/**
	 * Rewrites rule-reload.properties with the current data for one cluster and keeps the other
	 * clusters' entries. IOExceptions propagate to saveRuleConfig's caller.
	 */
	private void saveRuleConfigToFile(RuleClusterInfo ruleClusterInfo) throws IOException {
		File ruleReloadConfigFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
		if (!ruleReloadConfigFile.isFile()) {
			ruleReloadConfigFile.createNewFile();
		}

		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(ruleReloadConfigFile);
			prop.load(input);
		} finally {
			IOUtils.closeQuietly(input);
		}

		OutputStream out = null;
		try {
			// The file is opened for output only after it has been fully read and the input
			// closed, because opening it truncates it. The whole loaded set is then stored back,
			// so the entries of other clusters survive.
			out = new FileOutputStream(ruleReloadConfigFile);
			String clusterId = ruleClusterInfo.getRuleCluster().getClusterId();
			// Properties is a Hashtable, so a null cluster id, version or rulePath throws
			// NullPointerException here.
			prop.setProperty(clusterId + "." + "id", clusterId);
			prop.setProperty(clusterId + "." + "version", ruleClusterInfo.getRuleCluster().getVersion());
			prop.setProperty(clusterId + "." + "status", ruleClusterInfo.isValid()+"");
			prop.setProperty(clusterId + "." + "dirPath", ruleClusterInfo.getRulePath());
			// loadTime is written only to the file, while CLUSTER_LOAD_TIME in the table is set by
			// saveRuleConfig.
			prop.setProperty(clusterId + "." + "loadTime", SIMPLE_DATE_FORMAT.format(new Date()));
			prop.store(out, "UPDATE AFTER SAVE TO DB");
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Returns every cluster that depends on source directly or through others, in depth-first
	 * order and without duplicates. For example, with A -> [B, C] and B -> [C], the call for A
	 * gives [B, C]: C is reached through B and is skipped when met again under A. Seeding the
	 * exclusion set with source stops cycles back to it.
	 */
	public List<RuleDependency> getAllBranchRules(RuleDependency source) {
		List<RuleDependency> target = new ArrayList<RuleDependency>();
		Set<RuleDependency> exculdeRules = new HashSet<RuleDependency>();
		exculdeRules.add(source);
		getAllBranchRules(source, target, exculdeRules);
		return target;
	}

	private void getAllBranchRules(RuleDependency source, List<RuleDependency> target, Set<RuleDependency> exculdeRules) {
		List<RuleDependency> list = branchRuleMap.get(source);
		if (list != null) {
			for (RuleDependency r : list) {
				if (!exculdeRules.contains(r)) {
					target.add(r);
					exculdeRules.add(r);
					getAllBranchRules(r, target, exculdeRules);
				}
			}
		}
	}

	/**
	 * Exact lookup by id and version; it returns null when either is unknown. ConcurrentHashMap
	 * rejects null keys, so a null cluster id or version throws NullPointerException.
	 */
	public RuleClusterInfo getRuleInfo(RuleDependency ruleDependency) {
		ConcurrentHashMap<String, RuleClusterInfo> ruleVersionMap = ruleClusterInfoMap.get(ruleDependency.getClusterId());
		if (ruleVersionMap != null) {
			return ruleVersionMap.get(ruleDependency.getVersion());
		}
		return null;
	}

	/**
	 * rule-base is loaded first so that the other clusters find it through getLatestRule instead
	 * of each one loading it again. Each load failure is logged and skipped. That includes the
	 * MonitorExceptions from checkRulePath, because load does not catch those.
	 */
	public void reloadAll() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		log.info("reloadAll begin...");
		log.info("reload rule-base first...");
		RuleClusterInfo baseRule = queryRuleConfig("rule-base");
		if (baseRule != null) {
			try {
				load(baseRule.getRulePath(), null);
			} catch (Throwable t) {
				log.error("!!!!!!!!!!!!!!!!!!!rule load error, ruleId: " + "rule-base", t.getMessage());
			}
		}
		log.info("reload other rules...");
		// The query has no ORDER BY, so the other clusters load in whatever order the database
		// returns them. A cluster whose dependency has not loaded yet loads that dependency
		// itself.
		List<RuleClusterInfo> rules = queryAllRuleConfig();
		if (rules != null) {
			for (RuleClusterInfo rule : rules) {
				try {
					if (!"rule-base".equals(rule.getRuleCluster().getClusterId())) {
						load(rule.getRulePath(), null);
					}
				} catch (Throwable t) {
					t.printStackTrace();
					log.error("!!!!!!!!!!!!!!!!!!!rule load error, rule: " + rule.getRuleCluster(), t.getMessage());
				}
			}
		}
	}

	/**
	 * Id and version must both be non-blank, but the directory is looked up by cluster id alone.
	 * The version actually loaded is whatever that directory's rule.properties declares.
	 */
	public RuleClusterInfo reload(RuleDependency ruleDependency) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (ruleDependency == null || StringUtils.isBlank(ruleDependency.getClusterId()) || StringUtils.isBlank(ruleDependency.getVersion())) {
			throw new MonitorException("invalid ruleDependency. " + ruleDependency);
		}
		String depRulePath = queryRulePath(ruleDependency);
		if (depRulePath == null) {
			throw new MonitorException("未加载过指定规则，获取规则路径失败。 " + ruleDependency);
		}
		return load(depRulePath, null);
	}

	/**
	 * Throws MonitorException unless the path is non-blank, names a directory and holds a
	 * rule.properties file with a non-blank "version" or "ruleVersion". The "id" key is not
	 * checked here; load checks it.
	 */
	private void checkRulePath(String rulePath, String scannedPath) throws IOException {
		if (StringUtils.isBlank(rulePath)) {
			throw new MonitorException("rulePath 为空");
		}

		if (StringUtils.isNotBlank(scannedPath)) {
			// When scannedPath is given, ScannerRule may return a different name for this rule
			// inside it, and the checks below then run against that name.
			String newRulePath = ScannerRule.getAvaliableFileName(new File(scannedPath), rulePath, true);
			if (!rulePath.equals(newRulePath)) {
				rulePath = newRulePath;
				log.info("load rule begin,check path: {},{}",rulePath,newRulePath);
			}
		}

		File ruleDir = new File(rulePath);
		if (!ruleDir.isDirectory()) {
			throw new MonitorException("规则文件夹不存在，rulePath: " + rulePath);
		}
		File propFile = new File(ruleDir, "rule.properties");
		if (!propFile.isFile()) {
			throw new MonitorException("规则配置文件 rule.properties 不存在，rulePath: " + rulePath);
		}
		InputStreamReader propInput = null;
		try {
			propInput = new InputStreamReader(new FileInputStream(propFile), "UTF-8");
			Properties prop = new Properties();
			prop.load(propInput);
			String clusterVersion = prop.getProperty("version");
			String ruleVersion = prop.getProperty("ruleVersion");
			// Passes when either key has text. For example, a blank "version" with ruleVersion=2
			// passes, yet load then reads the blank "version", since its fallback applies only
			// when the key is absent.
			if ((clusterVersion == null || clusterVersion.trim().length() == 0) && (ruleVersion == null || ruleVersion.trim().length() == 0)) {
				throw new MonitorException("version 为空, filePath: " + propFile.getAbsolutePath());
			}
		} finally {
			IOUtils.closeQuietly(propInput);
		}
	}

	/**
	 * Returns the first row for the cluster id, or null when there is none. A blank id throws
	 * MonitorException.
	 */
	private RuleClusterInfo queryRuleConfig(String clusterId) {
		if (StringUtils.isBlank(clusterId)) {
			throw new MonitorException("enpty clusterId.");
		}
		String sql = "SELECT CLUSTER_ID,CLUSTER_VERSION,CLUSTER_STATUS,CLUSTER_DIR_PATH FROM RULE_CONFIG WHERE CLUSTER_ID=?";
		List<RuleClusterInfo> rs = jdbcTemplate.query(sql, new Object[] { clusterId }, new RowMapper<RuleClusterInfo>() {
			@Override
			public RuleClusterInfo mapRow(ResultSet rs, int i) throws SQLException {
				RuleClusterInfo r = new RuleClusterInfo();
				r.setRuleCluster(new RuleDependency(rs.getString(1), rs.getString(2)));
				r.setValid(Boolean.parseBoolean(rs.getString(3)));
				r.setRulePath(rs.getString(4));
				return r;
			}
		});
		return rs == null || rs.size() == 0 ? null : rs.get(0);
	}

	/**
	 * Maps every RULE_CONFIG row the same way as queryRuleConfig does, and gives an empty list
	 * when the table is empty.
	 */
	private List<RuleClusterInfo> queryAllRuleConfig() {
		String sql = "SELECT CLUSTER_ID,CLUSTER_VERSION,CLUSTER_STATUS,CLUSTER_DIR_PATH FROM RULE_CONFIG";
		return jdbcTemplate.query(sql, new RowMapper<RuleClusterInfo>() {
			@Override
			public RuleClusterInfo mapRow(ResultSet rs, int i) throws SQLException {
				RuleClusterInfo r = new RuleClusterInfo();
				r.setRuleCluster(new RuleDependency(rs.getString(1), rs.getString(2)));
				r.setValid(Boolean.parseBoolean(rs.getString(3)));
				r.setRulePath(rs.getString(4));
				return r;
			}
		});
	}

	/**
	 * The path comes from BaseLoaderHelper by cluster id, and the version in the argument is not
	 * used. A null result means that no path was stored.
	 */
	private String queryRulePath(RuleDependency ruleDependency) throws IOException {
		if (ruleDependency == null || StringUtils.isBlank(ruleDependency.getClusterId())) {
			throw new MonitorException("invalid ruleDependency. " + ruleDependency);
		}
		return BaseLoaderHelper.getInstance().queryRuleConfig(ruleDependency.getClusterId());
	}

	/**
	 * Scans only the jars directly in rulePath, not those in its lib subdirectory. It collects
	 * top-level class names under weaver/monitor/rule/. listFiles returns null for a missing
	 * directory, so callers must pass a directory that checkRulePath has accepted.
	 */
	public List<String> getAvailableClassNames(String rulePath) throws IOException {
		File ruleDir = new File(rulePath);
		List<String> classNames = new ArrayList<String>();
		for (File jarFile : ruleDir.listFiles(jarFileFilter)) {
			JarFile jar = null;
			try {
				jar = new JarFile(jarFile);
				Enumeration<JarEntry> entrys = jar.entries();
				while (entrys.hasMoreElements()) {
					JarEntry entry = entrys.nextElement();
					String entryName = entry.getName();
					if (!entry.isDirectory()
							&& entryName.startsWith(MONITOR_RULE_FILE_PREPATH)
							&& entryName.indexOf(INNER_CLASS_SPLIT) < 0
							&& entryName.endsWith(CLASS_SUBFIX)) {
						// Swapping "/" for "." keeps the length unchanged, so trimming by the
						// suffix length of the original entry name is exact.
						classNames.add(entryName.replace(SLASH, POINT)
								.substring(0,
										entryName.length() - CLASS_SUBFIX.length()));
					}
				}
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return classNames;
	}

	/**
	 * Used when isPROP is false. It finds a directory beside the parent of webapp.root that has
	 * the rule directory's name, then lists its .java sources under
	 * src/main/java/weaver/monitor/rule. If there is no such directory, it returns an empty list.
	 */
	private List<String> getAvailableClassNamesBysrc(String rulePath) throws IOException {
		List<String> classNames = new ArrayList<String>();
		String appPath = System.getProperty("webapp.root");
		String rootPath = (new File(appPath, "../")).getCanonicalPath();
		String srcPath = null;
		for (File rootfile : (new File(rootPath)).listFiles()) {
			String rulename = new File(rulePath).getName();
			if (rootfile.getName().equals(rulename)) {
				srcPath = rootfile.getAbsolutePath() + File.separator + "src"
					 + File.separator + "main" + File.separator + "java"
					 + File.separator + "weaver" + File.separator + "monitor"
					 + File.separator + "rule"; //开发环境用
			}
		}
		if (srcPath==null) return classNames;
		@SuppressWarnings("unchecked")
		List<String> javas = UtilFile.getAllFile(srcPath, false, srcPath);
		for (String javaName : javas) {
			if (javaName.endsWith(".java")) {
				// Separators become dots and ".java" is removed before the package prefix is
				// added. For example, a returned path of "/a/B.java" on a system with "/" as
				// separator gives "weaver.monitor.rule.a.B". A path with no leading separator
				// would join the prefix without a dot.
				String clazzname = javaName.replace(File.separator, ".").replace(".java", "");
				classNames.add("weaver.monitor.rule"+clazzname);
			}
		}
		return classNames;
	}

	/**
	 * Copies web resources out of the rule jars and overwrites existing files. It returns the
	 * number of files copied, a count that load does not use.
	 */
	private int extractUIResource(String rulePath) throws IOException {
		int i = 0;
		File ruleDir = new File(rulePath);
		for (File jarFile : ruleDir.listFiles(jarFileFilter)) {
			JarFile jar = null;
			try {
				jar = new JarFile(jarFile);
				Enumeration<JarEntry> entrys = jar.entries();
				while (entrys.hasMoreElements()) {
					JarEntry entry = entrys.nextElement();
					String entryName = entry.getName();
					if (!entry.isDirectory() && entryName.startsWith("jsp/") && entryName.endsWith(".jsp")) {
						// For example, "jsp/a/b.jsp" lands at WEB-INF/jsp/a/b.jsp under the web
						// root, while "static/x.css" in the branch below lands at static/x.css
						// under the root.
						File desFile = new File(RuntimeUtil.getWebAppRootPath(), "WEB-INF/" + entryName);
						if (!desFile.getParentFile().exists()) {
							desFile.getParentFile().mkdirs();
						}
						FileUtils.copyInputStreamToFile(jar.getInputStream(entry), desFile);
						i++;
					} else if (!entry.isDirectory() && entryName.startsWith("static/")) {
						File desFile = new File(RuntimeUtil.getWebAppRootPath(), entryName);
						if (!desFile.getParentFile().exists()) {
							desFile.getParentFile().mkdirs();
						}
						FileUtils.copyInputStreamToFile(jar.getInputStream(entry), desFile);
						i++;
					}
				}
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return i;
	}

	/**
	 * Loads one cluster directory. It resolves dependencies, builds the class loader, finds and
	 * instantiates rule classes, registers them and then reloads dependent clusters. It returns
	 * the new cluster info, or null when the id is blank, when an installed version is newer, or
	 * when any step after checkRulePath fails.
	 */
	public RuleClusterInfo load(String rulePath, String scannedPath) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		log.info("load rule begin, path: {}", rulePath);
		// Runs outside the try below, so its MonitorException reaches the caller, while every
		// later failure is caught and turned into a null result.
		checkRulePath(rulePath, scannedPath);
		FileInputStream propInput = null;
		try {
			propInput = new FileInputStream(new File(rulePath, "rule.properties"));
			Properties prop = new Properties();
			prop.load(new InputStreamReader(propInput, "UTF-8"));
			// Both are comma-separated lists paired by position; for example, id "a,b" with
			// version "1.0,2.0" means a 1.0 and b 2.0.
			String depRuleIds = prop.getProperty("dependency.id");
			String depRuleVersions = prop.getProperty("dependency.version");

			String clusterId = prop.getProperty("id");
			// The two-argument getProperty falls back to ruleVersion only when the "version" key
			// is absent, not when it is blank.
			String clusterVersion = prop.getProperty("version", prop.getProperty("ruleVersion"));
			if (StringUtils.isBlank(clusterId)) {
				log.warn("quit load rule, empty id in {}, path: {}", "rule.properties", rulePath);
				return null;
			}

			RuleClassLoader ruleClassLoader = null;
			List<RuleDependency> deps = new ArrayList<RuleDependency>();
			List<RuleClassLoader> depClassLoaders = new ArrayList<RuleClassLoader>();
			//如果不为本地调试模式，则实现classloader的加载工作
			if (monitorProperties.isPROP()) {
				// 如果已加载过更高版本，跳过此次加载
				if (StringUtils.isNotBlank(clusterId)) {
					RuleClusterInfo existClusterInfo = getLatestRule(clusterId);
					// Versions are compared part by part as numbers, so "1.10" is above "1.9". An
					// equal version is not skipped and loads again.
					if (existClusterInfo != null && VersionUtil.compareVersion(clusterVersion, existClusterInfo.getRuleCluster().getVersion()) < 0) {
						log.warn("rule version is not updated, quit load rule, version in path: {}, existing version: {}, path: {}", clusterVersion, existClusterInfo.getRuleCluster().getVersion(), rulePath);
						return null;
					}
				}

				// 处理依赖规则
				if (!"rule-base".equals(clusterId)) {
					// Every cluster except rule-base implicitly depends on the latest loaded
					// rule-base. If none is in memory, it is loaded from its stored path.
					RuleClusterInfo depRuleClusterInfo = getLatestRule("rule-base");
					if (depRuleClusterInfo == null) {
						log.info("从reload配置文件中保存的规则路径加载 rule-base");
						RuleDependency depObj = new RuleDependency("rule-base", null);
						String depRulePath = queryRulePath(depObj);
						if (depRulePath != null) {
							depRuleClusterInfo = load(depRulePath, scannedPath);
						}
					}
					// If rule-base could not be found or loaded, this line fails, and the outer
					// catch makes this load return null.
					deps.add(depRuleClusterInfo.getRuleCluster());
					depClassLoaders.add(depRuleClusterInfo.getRuleClassloader());
				}
				if (depRuleIds != null && depRuleVersions != null) {
					String[] depRuleIdArray = depRuleIds.split(",");
					String[] depRuleVersionArray = depRuleVersions.split(",");
					if (depRuleIdArray.length > 0 && depRuleVersionArray.length > 0) {
						if (depRuleIdArray.length != depRuleVersionArray.length) {
							throw new MonitorException("依赖规则的ruleId无法与version匹配，数量不一致，dependency.ruleId: " + depRuleIds + ", dependency.version:" + depRuleVersions + ", rulePath: " + rulePath);
						}
						for (int i = 0; i < depRuleIdArray.length; i++) {
							String depRuleId = depRuleIdArray[i];
							String depRuleVersion = depRuleVersionArray[i];
							RuleDependency depObj = new RuleDependency(depRuleId, depRuleVersion);
							// The exact version is tried first. Otherwise the dependency is loaded
							// from the path stored for its id, and a null result fails this load.
							RuleClusterInfo depRuleClusterInfo = getRuleInfo(depObj);
							if (depRuleClusterInfo == null) {
								log.info("未加载过指定版本的依赖规则, 将使用reload配置文件中保存的规则路径加载该规则, " + "依赖规则id-depRuleId: " + depRuleId + ", 依赖规则版本-depVersion: "
									+ depRuleVersion + ", rulePath: " + rulePath);
								String depRulePath = queryRulePath(depObj);
								if (depRulePath != null) {
									depRuleClusterInfo = load(depRulePath, scannedPath);
								}
							}
							if (depRuleClusterInfo == null) {
								throw new MonitorException("依赖的规则无可用版本，加载失败，  " + depObj);
							}
							// A dependency marked TO_BE_UPDATE, because a cluster beneath it was
							// reloaded, is reloaded first, so this cluster links to its fresh
							// class loader.
							if (depRuleClusterInfo.getStatus() == Status.TO_BE_UPDATE) {
								depRuleClusterInfo = load(depRuleClusterInfo.getRulePath(), scannedPath);
							}
							deps.add(depRuleClusterInfo.getRuleCluster());
							depClassLoaders.add(depRuleClusterInfo.getRuleClassloader());
						}
					}
				}
				
				// The class path is the rule directory, plus its lib subdirectory when one exists.
				String[] jarPaths = null;
				if (new File(rulePath, "lib").isDirectory()) {
					jarPaths = new String[] { rulePath, new File(rulePath, "lib").getAbsolutePath() };
				} else {
					jarPaths = new String[] { rulePath };
				}
				// The parent is the thread context class loader. Dependency loaders follow in list
				// order, with rule-base first and then the declared dependencies.
				ruleClassLoader = new RuleClassLoader(Thread.currentThread().getContextClassLoader(), depClassLoaders, jarPaths);

				// 若加载rule-base,立即初始化InitDbDriverJar 进行db driver 加载
				if ("rule-base".equals(clusterId) && checkTableExists("server_info") && checkTableExists("machine_info")) {
					// Runs only for rule-base and only when both the server_info and machine_info
					// tables exist. The class is reached through reflection on the new loader, and
					// any failure is logged without stopping the load.
					try {
						// 通过反射获取 InitDbDriverJar 类实例
						Class<?> initDbDriverJarClass = ruleClassLoader.loadClass("weaver.monitor.rule.common.db.InitDbDriverJar");
						Object instance = initDbDriverJarClass.getMethod("getInstance").invoke(null);

						// 调用 init(String rulePath) 方法
						Method initMethod = initDbDriverJarClass.getMethod("init", String.class);
						initMethod.invoke(instance, rulePath);
						log.info("InitDbDriverJar init success in RuleRecorder.load.");
					} catch (Throwable t) {
						log.error("InitDbDriverJar init fail in RuleRecorder.load", t);
					}
				}
			}

			String clusterStatus = prop.getProperty("status");
			// A cluster without a status is valid. A per-class "<className>.ruleStatus" entry
			// below overrides this for that class.
			boolean clusterValid = clusterStatus != null ? Boolean.parseBoolean(clusterStatus) : true;

            List<String> availableClassNames = new ArrayList<String>();
			// In PROP mode classes come from the jars through ruleClassLoader; otherwise they come
			// from source names loaded through the context class loader.
			if (monitorProperties.isPROP()){
				availableClassNames = getAvailableClassNames(rulePath);
			}else{
				availableClassNames = getAvailableClassNamesBysrc(rulePath);
			}
			List<RuleInfo> ruleInfos = new ArrayList<RuleInfo>();
			for (String className : availableClassNames) {
				try{
				    Class<?> ruleClass = null;
					if (monitorProperties.isPROP()){
						ruleClass = ruleClassLoader.loadClass(className);
					} else {
						ruleClass = Thread.currentThread().getContextClassLoader().loadClass(className);
					}
					if (ruleClass == null) {
					    throw new MonitorException("无法加载规则class， className: " + className);
					}

					if (clusterId == null) {
					    clusterId = className;
					}
					if (clusterVersion == null) {
						clusterVersion = prop.getProperty("version", prop.getProperty("ruleVersion"));
					}

					// Abstract classes and interfaces cannot be instantiated, so they never become
					// RuleInfos.
					int mod = ruleClass.getModifiers();
					if (Modifier.isAbstract(mod) || Modifier.isInterface(mod)) {
					    continue;
					}

					if (Executable.class.isAssignableFrom(ruleClass)) {
					    // Each setting is read from "<className>.key" first, then from the
					    // cluster-wide "key". Name and description fall back to the class name;
					    // for class x.Y, ruleName comes from "x.Y.ruleName", else "ruleName", else
					    // "x.Y".
					    String ruleStatus = prop.getProperty(className + "." + "ruleStatus");
					    boolean ruleValid = ruleStatus != null ? Boolean.parseBoolean(ruleStatus) : clusterValid;

					    String ruleName = prop.getProperty(
						    className + "." + "ruleName",
						    prop.getProperty("ruleName", className));
					    String ruleDesc = prop.getProperty(
						    className + "." + "ruleDesc",
						    prop.getProperty("ruleDesc", className));
					    
					    // 规则版本类型
					    String ruleType = prop.getProperty(
				                className + "." + "ruleType",
				                prop.getProperty("ruleType"));

					    // 规则是否支持并发执行
					    String concurrent = prop.getProperty(className + "." + "concurrentExecution",
				                prop.getProperty("concurrentExecution"));

					    RuleInfo ruleInfo = new RuleInfo();
					    ruleInfo.setRuleId(className);
					    // Appending the current time in milliseconds makes each load's version
					    // differ from the last. For example, "1.2" plus 123456 gives "1.2123456",
					    // so getActionCompareToCurrentRule reports UPDATE for a rule already
					    // scheduled. Two loads in the same millisecond give equal strings.
					    ruleInfo.setVersion(clusterVersion + System.currentTimeMillis());
					    ruleInfo.setValid(ruleValid);
					    ruleInfo.setRuleClass(ruleClass);
					    ruleInfo.setRuleType(RuleType.toRuleType(ruleType, RuleType.COMMON));
					    ruleInfo.setName(ruleName);
					    ruleInfo.setDesc(ruleDesc);
					    // parseBoolean makes a missing setting false, so rules run
					    // non-concurrently unless they are marked "true".
					    ruleInfo.setConcurrentExecution(Boolean.parseBoolean(concurrent));
					    ruleInfos.add(ruleInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			// A cluster with no concrete Executable class and no netty handler fails, and load returns null.
			if (ruleInfos.size() == 0 && availableClassNames.stream().noneMatch(name -> name.startsWith(ReceiveMsgListener.HANDLER_PACKAGE))) {
				throw new MonitorException("未找到有可用的rule class文件");
			}

			// The cluster is registered before the instances are created below, so getClusterId
			// can already map their class names to this cluster.
			RuleClusterInfo ruleClusterInfo = new RuleClusterInfo();
			ruleClusterInfo.setRuleInfos(ruleInfos);
			if (monitorProperties.isPROP()){
				ruleClassLoader.setName(clusterId + " classloader");
				ruleClusterInfo.setRuleClassloader(ruleClassLoader);
			}
			ruleClusterInfo.setRuleCluster(new RuleDependency(clusterId, clusterVersion));
			if (monitorProperties.isPROP()){
				ruleClusterInfo.setRuleDependencies(deps);
			}
			ruleClusterInfo.setRulePath(rulePath);
			ruleClusterInfo.setStatus(Status.UPDATE_COMPLETE);
			ruleClusterInfo.setValid(clusterValid);
			ruleClusterInfo.setCreateTime(new Date());
			addRuleClusterInfo(ruleClusterInfo);
			// 提取ui资源
			if (monitorProperties.isPROP() && "rule-ui".equals(clusterId) && clusterValid) {
				extractUIResource(rulePath);
			}
			// 规则包中的controller加入运维平台的web路由
			if (monitorProperties.isPROP() && clusterValid) {
				// This runs only for valid clusters in PROP mode, and it is passed every class
				// name found, not only the Executable ones.
				RuleWebBeans.register(ruleClassLoader, availableClassNames);
			}

			for (RuleInfo ruleInfo : ruleInfos) {
				Class<?> ruleClass = ruleInfo.getRuleClass();
				int mod = ruleClass.getModifiers();
				if (Modifier.isAbstract(mod) || Modifier.isInterface(mod)) {
					continue;
				}
				log.info("类：" + ruleClass.getName() + ";加载器：" + ruleClass.getClassLoader());
				for (Class<?> c : ruleClass.getDeclaredClasses()) {
					log.info("依赖类：" + c + ";" + c.getName());
				}
				try {
					// The first matching type wins, so a class that implements both
					// ScheduleExecutable and another rule type is handled only as scheduled.
					// newInstance needs an accessible no-argument constructor.
					if (ScheduleExecutable.class.isAssignableFrom(ruleClass)) {
						ScheduleExecutable newRule = (ScheduleExecutable) ruleClass.newInstance();
						ruleInfo.setInstance(newRule);
						// Scheduled rules are queued even when invalid; the consumer compares them
						// with the running rule and gets DELETE for an invalid one.
						if (addToUpdateRule(ruleInfo)) {
							log.info("addToUpdateRule success, ruleId: " + ruleClass.getName());
						} else {
							log.error("addToUpdateRule fail, ruleId: " + ruleClass.getName());
						}
					} else if (ExamineExecutable.class.isAssignableFrom(ruleClass)) {
						ExamineExecutable newRule = (ExamineExecutable) ruleClass.newInstance();
						ruleInfo.setInstance(newRule);
						ruleInfo.setExamineRule(true);
						// A valid examine rule replaces any entry with the same class name. An
						// invalid one removes the earlier entry, so a reload with status false
						// stops the rule from being served.
						if (ruleInfo.isValid()) {
							addExamineRule(ruleClass.getName(), ruleInfo);
						} else {
							removeExamineRule(ruleClass.getName());
						}
					} else if (BusExecutable.class.isAssignableFrom(ruleClass)) {
						BusExecutable busRule = (BusExecutable) ruleClass.newInstance();
						ruleInfo.setInstance(busRule);
						if (ruleInfo.isValid()) {
							recordBusRule(busRule);
						} else {
							removeBusRule(busRule);
						}
					} else if (UIExecutable.class.isAssignableFrom(ruleClass)) {
						UIExecutable uiRule = null;
						uiRule = (UIExecutable) ruleClass.newInstance();
						ruleInfo.setInstance(uiRule);
						if (ruleInfo.isValid()) {
							recordUIRule(uiRule);
						} else {
							removeUIRule(uiRule);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// 更新依赖此jar包的所有分支依赖包的状态
			if (monitorProperties.isPROP()){
				// All dependents are marked first, then each one still marked is reloaded. For
				// example, with A -> [B, C] and C also depending on B, loading B reloads C through
				// B's own cascade. C's new entry then reads UPDATE_COMPLETE, so this loop skips
				// it.
				List<RuleDependency> branches = getAllBranchRules(ruleClusterInfo.getRuleCluster());
				if (branches != null) {
					setToUpdateFlag(branches);
					for (RuleDependency branch : branches) {
						RuleClusterInfo branchRuleInfo = getRuleInfo(branch);
						if (branchRuleInfo != null && branchRuleInfo.getStatus() == Status.TO_BE_UPDATE) {
							try {
								load(branchRuleInfo.getRulePath(), scannedPath);
							} catch (Throwable t) {
								log.error("branch rule load error, rule: " + branch, t);
							}
						}
					}
				}
			}
			return ruleClusterInfo;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			IOUtils.closeQuietly(propInput);
		}
		return null;
	}

	/**
	 * Only clusters in memory at exactly that id and version are marked; others are skipped.
	 */
	private void setToUpdateFlag(List<RuleDependency> branches) {
		for (RuleDependency branch : branches) {
			RuleClusterInfo branchRuleInfo = getRuleInfo(branch);
			if (branchRuleInfo != null) {
				branchRuleInfo.setStatus(Status.TO_BE_UPDATE);
			}
		}
	}

	/**
	 * Picks the version that is highest compared part by part as numbers. Returns null for an
	 * unknown cluster.
	 */
	public RuleClusterInfo getLatestRule(String clusterId) {
		ConcurrentHashMap<String, RuleClusterInfo> ruleVersionInfoMap = ruleClusterInfoMap.get(clusterId);
		if (ruleVersionInfoMap == null) {
			return null;
		}
		RuleClusterInfo ruleInfo = null;
		for (RuleClusterInfo r : ruleVersionInfoMap.values()) {
			if (ruleInfo == null || VersionUtil.compareVersion(ruleInfo.getRuleCluster().getVersion(), r.getRuleCluster().getVersion()) < 0) {
				ruleInfo = r;
			}
		}
		return ruleInfo;
	}

	/**
	 * 加入待更新规则队列
	 */
	public boolean addToUpdateRule(RuleInfo ruleInfo) {
		return toUpdateRules.offer(ruleInfo);
	}

	/**
	 * 从待更新规则队列中取出第一个ruleInfo对象
	 *
	 * @return 队列为空时返回null
	 */
	public RuleInfo comsumeToUpdateRule() {
		return toUpdateRules.poll();
	}

	/**
	 * Decides what the scheduler should do with a freshly loaded rule. ADD when its id is not
	 * running; DELETE when the running rule is valid and the new one invalid; NONE when both
	 * versions are non-null and equal; UPDATE when they differ or either is null. For example,
	 * running "1.2100" valid against new "1.2200" invalid gives DELETE before versions are
	 * compared.
	 */
	public Action getActionCompareToCurrentRule(RuleInfo ruleInfo) {
		if (ruleInfo == null) {
			return Action.NONE;
		}
		String id = ruleInfo.getRuleId();
		RuleInfo currentRule = currentScheRuleMap.get(id);
		if (currentRule == null) {
			return Action.ADD;
		} else if (currentRule.isValid() && !ruleInfo.isValid()) {
			return Action.DELETE;
		} else if (currentRule.getVersion() != null && ruleInfo.getVersion() != null && !currentRule.getVersion().equals(ruleInfo.getVersion())) {
			return Action.UPDATE;
		} else if (currentRule.getVersion() != null && ruleInfo.getVersion() != null && (currentRule.getVersion().equals(ruleInfo.getVersion()))) {
			return Action.NONE;
		}
		return Action.UPDATE;
	}

	/**
	 * Returns the rule it replaced with the same id, or null.
	 */
	public RuleInfo addCurrentScheRule(RuleInfo ruleInfo) {
		String id = ruleInfo.getRuleId();
		return currentScheRuleMap.put(id, ruleInfo);
	}

	public RuleInfo removeCurrentScheRule(RuleInfo ruleInfo) {
		String id = ruleInfo.getRuleId();
		RuleInfo removed = currentScheRuleMap.remove(id);
		return removed;
	}

	/**
	 * Closeables are grouped under the cluster that owns their class name, or under the class name
	 * when no cluster lists it. closeRule runs with cluster ids, so a class-name group is closed
	 * only if a cluster has that id.
	 */
	public void recordCloseableRule(Closeable closeableRule) {
		String ruleId = closeableRule.getClass().getName();
		String clusterId = getClusterId(ruleId);
		if (clusterId == null) {
			clusterId = ruleId;
		}
		ConcurrentLinkedQueue<Closeable> qs = closeableRuleMap.get(clusterId);
		if (qs == null) {
			qs = new ConcurrentLinkedQueue<Closeable>();
			closeableRuleMap.put(clusterId, qs);
		}
		qs.add(closeableRule);
	}

	/**
	 * Drains the queue and closes each entry quietly, so one failing close does not stop the rest.
	 * The emptied queue stays in the map for later entries.
	 */
	private void closeRule(String clusterId) {
		ConcurrentLinkedQueue<Closeable> qs = closeableRuleMap.get(clusterId);
		if (qs != null) {
			while(true) {
				Closeable q = qs.poll();
				if (q == null) {
					return;
				}
				IOUtils.closeQuietly(q);
			}
		}
	}

	public void recordBusRule(BusExecutable rule) {
		if (rule != null) {
			String id = rule.getClass().getName();
			busRules.put(id, rule);
		}
	}

	private void removeBusRule(BusExecutable rule) {
		if (rule != null) {
			String id = rule.getClass().getName();
			busRules.remove(id);
		}
	}

	/**
	 * Returns the registered rule with the largest getPriority, or null when none is registered.
	 * On a tie, the first rule seen wins, and the map's iteration order is unspecified.
	 */
	public BusExecutable getHighPriorityBusRule() {
		BusExecutable prule = null;
		for (BusExecutable rule : busRules.values()) {
			if (prule == null || rule.getPriority() > prule.getPriority()) {
				prule = rule;
			}
		}
		return prule;
	}

	public void recordUIRule(UIExecutable rule) {
		if (rule != null) {
			String id = rule.getClass().getName();
			uiRules.put(id, rule);
		}
	}

	private void removeUIRule(UIExecutable rule) {
		if (rule != null) {
			String id = rule.getClass().getName();
			uiRules.remove(id);
		}
	}

	public UIExecutable getHighPriorityUIRule() {
		UIExecutable prule = null;
		for (UIExecutable rule : uiRules.values()) {
			if (prule == null || rule.getPriority() > prule.getPriority()) {
				prule = rule;
			}
		}
		return prule;
	}

	/**
	 * Linear scan over every cluster and version, returning the first cluster whose rules include
	 * this id. Rule ids here are class names.
	 */
	public String getClusterId(String ruleId) {
		if (ruleId == null) {
			return null;
		}
		for (ConcurrentHashMap<String, RuleClusterInfo> clusterMap : ruleClusterInfoMap.values()) {
			for (RuleClusterInfo clusterInfo : clusterMap.values()) {
				for (RuleInfo ruleInfo : clusterInfo.getRuleInfos()) {
					if (ruleInfo.getRuleId().equals(ruleId)) {
						return clusterInfo.getRuleCluster().getClusterId();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getClusterId, returning the version of the first cluster that holds the rule.
	 */
	public String getClusterVersion(String ruleId) {
		if (ruleId == null) {
			return null;
		}
		for (ConcurrentHashMap<String, RuleClusterInfo> clusterMap : ruleClusterInfoMap.values()) {
			for (RuleClusterInfo clusterInfo : clusterMap.values()) {
				for (RuleInfo ruleInfo : clusterInfo.getRuleInfos()) {
					if (ruleInfo.getRuleId().equals(ruleId)) {
						return clusterInfo.getRuleCluster().getVersion();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new list holding every version of every cluster; later changes to the maps do not
	 * alter it.
	 */
	public List<RuleClusterInfo> getAllRuleClusterInfo() {
		List<RuleClusterInfo> infos = new ArrayList<RuleClusterInfo>();
		for (ConcurrentHashMap<String, RuleClusterInfo> clusterMap : ruleClusterInfoMap.values()) {
			infos.addAll(clusterMap.values());
		}
		return infos;
	}

	private RuleInfo addExamineRule(String ruleId, RuleInfo ruleInfo) {
		return examineRuleMap.put(ruleId, ruleInfo);
	}

	private RuleInfo removeExamineRule(String ruleId) {
		return examineRuleMap.remove(ruleId);
	}

	/**
	 * Builds one map per registered examine rule with ruleId, ruleName, ruleDesc and examineType,
	 * where examineType is "" when the rule reports none.
	 */
	public List<Map<String, String>> getExamineRules() {
		List<Map<String, String>> ruleList = new ArrayList<Map<String, String>>();
		for (RuleInfo ruleInfo : examineRuleMap.values()) {
			if (ruleInfo.isExamineRule() && ruleInfo.getInstance() != null && ruleInfo.getInstance() instanceof ExamineExecutable) {
				ExamineExecutable rule = (ExamineExecutable) ruleInfo.getInstance();
				Map<String, String> ruleInfoMap = new HashMap<String, String>();
				ruleInfoMap.put("ruleId", ruleInfo.getRuleId());
				ruleInfoMap.put("ruleName", ruleInfo.getName());
				ruleInfoMap.put("ruleDesc", ruleInfo.getDesc());
				ruleInfoMap.put("examineType", rule.getExamineType() == null ? "" : rule.getExamineType().toString());
				ruleList.add(ruleInfoMap);
			}
		}
		return ruleList;
	}

	/**
	 * Synchronized on the recorder, so examine, repair and rollback calls run one at a time and
	 * also wait for saveRuleConfig. It returns null when the id is not a registered examine rule.
	 */
	public synchronized ExamineResult processExamine(String ruleId, Map<String, Object> data) {
		RuleInfo ruleInfo = examineRuleMap.get(ruleId);
		if (ruleInfo != null && ruleInfo.isExamineRule() && ruleInfo.getInstance() != null && ruleInfo.getInstance() instanceof ExamineExecutable) {
			ExamineExecutable rule = (ExamineExecutable) ruleInfo.getInstance();
			return rule.examine(data);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as processExamine, but it delegates to repair.
	 */
	public synchronized RepairResult processRepair(String ruleId, Map<String, Object> data) {
		RuleInfo ruleInfo = examineRuleMap.get(ruleId);
		if (ruleInfo != null && ruleInfo.isExamineRule() && ruleInfo.getInstance() != null && ruleInfo.getInstance() instanceof ExamineExecutable) {
			ExamineExecutable rule = (ExamineExecutable) ruleInfo.getInstance();
			return rule.repair(data);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as processExamine, but it delegates to rollback.
	 */
	public synchronized RepairResult processRollback(String ruleId, Map<String, Object> data) {
		RuleInfo ruleInfo = examineRuleMap.get(ruleId);
		if (ruleInfo != null && ruleInfo.isExamineRule() && ruleInfo.getInstance() != null && ruleInfo.getInstance() instanceof ExamineExecutable) {
			ExamineExecutable rule = (ExamineExecutable) ruleInfo.getInstance();
			return rule.rollback(data);
		} else {
			return null;
		}
	}


	/**
	 * 检查表是否存在
	 *
	 * @param tableName 表名
	 * @return true 表示存在，false 表示不存在
	 */
	private boolean checkTableExists(String tableName) {
		// H2 is checked against SCHEMA() and any other database against DATABASE(). UPPER on both
		// sides makes the name match case-insensitive. Any query error yields false, which makes
		// load skip the driver initialization step.
		try {
			String checkTableSql;
			if (JdbcTemplateUtil.DataBaseName.isH2()) {
				checkTableSql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = SCHEMA()";
			} else {
				checkTableSql = "SELECT 1 FROM information_schema.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = DATABASE()";
			}
			List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkTableSql, new Object[]{tableName});
			return !mapList.isEmpty();
		} catch (Exception e) {
			log.error("检查表是否存在时发生异常, tableName: " + tableName, e);
			return false;
		}
	}
}
