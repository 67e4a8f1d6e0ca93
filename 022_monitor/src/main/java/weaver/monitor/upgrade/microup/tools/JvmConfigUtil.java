/*
 * Applies JVM option changes from a jvm_config.json package to microservices and can undo them
 * later. parse turns the JSON into JvmConfigItem objects, and checkConflict rejects repeated
 * scopes or contradictory options. For each server, needJvmConfig filters eligible services,
 * mergeForServer folds every matching item into one MergedConfig, and hasDiff compares that result
 * with the options read by getCurrentJvms. configJvm backs up first through backupJvm, then
 * rewrites catalina.sh locally or through a remote agent, or runs shell commands on the non-Tomcat
 * platform. rollbackJvmConfig finds the catalina.sh.bak files by task id and copies them back.
 * Option identity everywhere comes from extractParamNameLower, and scope matching shares
 * MERGE_SERVER_NAME_CACHE.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.ServerParentResolver;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * 微服务jvm自动配置
 *
 * jvm_config.json格式：
 * <pre>
 * {
 *   "jvmConfigs": [
 *     {
 *       "serverName": "ecode-api" / "组合服务C" / "all",
 *       "update":  ["-Dxxx=xxx", "-Xmx512m"],
 *       "delete":  ["-Dyyy=yyy"]
 *     }
 *   ]
 * }
 * </pre>
 * scope取值：
 * <ul>
 *   <li>单服务：服务名（大小写不敏感）</li>
 *   <li>组合服务子服务：按解析出的组合服务名匹配</li>
 *   <li>组合服务本身：组合服务名（大小写不敏感）</li>
 *   <li>all：匹配所有服务</li>
 * </ul>
 */
public class JvmConfigUtil {
	private static final Logger logger = LogManager.getLogger(JvmConfigUtil.class);

	private static UpgradeLogger uplogger = null;
	/**
	 * Creates the shared UpgradeLogger on first use. The method is synchronized so that concurrent
	 * first calls still produce a single instance. Every progress message in this class is written
	 * through it.
	 */
	private static synchronized UpgradeLogger uplog() {
		if(uplogger == null) {
			uplogger = new UpgradeLogger();
		}
		return uplogger;
	}

	// ========== 排除服务名关键字 ==========
	private static final List<String> EXCLUDE_SERVER_KEYWORDS = Arrays.asList(
		"weaver-im", "weaver-im-leveldb", "weaver-serverless", "ecode-ide",
		"weaver-rule-engine", "weaver-dw-ai", "weaver-gateway", "weaver-open-gateway"
	);

	// ========== 领域模型 ==========

	/**
	 * jvm_config.json 中的单个配置项
	 */
	public static class JvmConfigItem {
		/** 配置的目标：服务名、组合服务名或all */
		private String serverName;
		/** 是否匹配所有服务（serverName为all） */
		private boolean scopeAll;
		/** scope标识的服务名或组合服务名 */
		private String scopeServerName;
		/**
		 * Both lists start empty rather than null, so parse can append to them directly and the
		 * merge and conflict loops iterate them without null checks. After parse, each entry is
		 * trimmed, non-blank and has passed checkParamFormat.
		 */
		private List<String> update = new ArrayList<>();
		private List<String> delete = new ArrayList<>();

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public boolean isScopeAll() {
			return scopeAll;
		}

		public void setScopeAll(boolean scopeAll) {
			this.scopeAll = scopeAll;
		}

		public String getScopeServerName() {
			return scopeServerName;
		}

		public void setScopeServerName(String scopeServerName) {
			this.scopeServerName = scopeServerName;
		}

		public List<String> getUpdate() {
			return update;
		}

		/**
		 * parse, checkConflict and mergeForServer iterate getUpdate and getDelete without a null
		 * check, so a replacement list must never be null.
		 */
		public void setUpdate(List<String> update) {
			this.update = update;
		}

		public List<String> getDelete() {
			return delete;
		}

		public void setDelete(List<String> delete) {
			this.delete = delete;
		}
	}

	// ========== 可用性判定 ==========

	/**
	 * 返回当前环境不能执行jvm自动配置的原因：已关闭jvm自动配置、Windows系统、容器化环境或非tomcat环境。
	 * 可以执行时返回null
	 */
	public static String getDisabledReason(boolean containerUpgrade) {
		// The setting is read with a default of "0", so only an explicit "1" turns the feature
		// off. The checks run in a fixed order, and the first one that fails supplies the returned
		// message.
		if (UpSettingEnum.CLOSE_JVM_CONFIG.getPropVal("0").equals("1"))
			return "升级包类型为JVM升级包，当前环境已关闭JVM自动配置功能，如需重新开启，请联系示例公司技术人员";
		if (SystemUtils.IS_OS_WINDOWS)
			return "升级包类型为JVM升级包，当前为Windows环境，暂不支持这种jvm类型升级包";
		if (containerUpgrade)
			return "升级包类型为JVM升级包，当前为容器化环境，暂不支持JVM自动配置";
		// isTomcatPlatform treats a failed platform lookup as Tomcat, so only a definite
		// non-Tomcat answer blocks here.
		if (!isTomcatPlatform())
			return "升级包类型为JVM升级包，当前环境为非tomcat环境，暂不做JVM自动配置";
		// A null result is the signal that automatic JVM configuration may proceed.
		return null;
	}

	/** 容器化环境的jvm配置开关，当前未启用 */
	private static final boolean CONTAINER_ENABLED = false;

	/** 信创独立启方式的jvm配置开关，当前未启用 */
	private static final boolean XC_ENABLED = false;


	// ========== 解析 & 校验 ==========

	/**
	 * 解析jvm_config.json内容
	 */
	public static List<JvmConfigItem> parse(String jsonContent) throws Exception {
		// Blank input is rejected before any JSON parsing, so callers get a clear message instead
		// of a fastjson error.
		if (StringUtils.isBlank(jsonContent)) {
			throw new Exception("jvm_config.json内容为空");
		}
		JSONObject root;
		try {
			root = JSON.parseObject(jsonContent);
		} catch (Exception e) {
			// fastjson failures are rethrown with the library's message appended, so the JSON
			// error position reaches the upgrade log.
			throw new Exception("jvm_config.json解析失败，JSON格式错误：" + e.getMessage());
		}
		JSONArray itemsArray = root.getJSONArray("jvmConfigs");
		// A missing jvmConfigs key and an empty array fail the same way, so a package can never
		// apply zero items.
		if (itemsArray == null || itemsArray.isEmpty()) {
			throw new Exception("jvm_config.json缺少jvmConfigs或jvmConfigs为空");
		}
		List<JvmConfigItem> items = new ArrayList<>();
		for (int i = 0; i < itemsArray.size(); i++) {
			JSONObject itemObj = itemsArray.getJSONObject(i);
			JvmConfigItem item = new JvmConfigItem();

			String serverName = itemObj.getString("serverName");
			if (StringUtils.isBlank(serverName)) {
				// Item positions in messages are one-based, so the third element is reported as
				// item 3.
				throw new Exception("jvm_config.json第" + (i + 1) + "个item缺少serverName");
			}
			serverName = serverName.trim();
			item.setServerName(serverName);
			// "all" is compared without regard to case after trimming, so " ALL " also becomes a
			// match-everything item. In that case scopeServerName stays null and must not be used
			// for such items.
			if ("all".equalsIgnoreCase(serverName)) {
				item.setScopeAll(true);
			} else {
				item.setScopeAll(false);
				item.setScopeServerName(serverName);
			}

			JSONArray updateArr = itemObj.getJSONArray("update");
			if (updateArr != null) {
				for (int j = 0; j < updateArr.size(); j++) {
					// Blank entries are skipped silently. Every other entry is trimmed and
					// validated, and an invalid entry aborts the whole parse instead of being
					// dropped.
					String p = updateArr.getString(j);
					if (StringUtils.isBlank(p)) continue;
					String trimmed = p.trim();
					checkParamFormat(trimmed, i, "update参数");
					item.getUpdate().add(trimmed);
				}
			}
			JSONArray deleteArr = itemObj.getJSONArray("delete");
			if (deleteArr != null) {
				for (int j = 0; j < deleteArr.size(); j++) {
					String p = deleteArr.getString(j);
					if (StringUtils.isBlank(p)) continue;
					String trimmed = p.trim();
					checkParamFormat(trimmed, i, "delete参数");
					item.getDelete().add(trimmed);
				}
			}
			// The check runs after blanks are dropped. For example, update [" "] with no delete
			// array counts as empty and is rejected.
			if (item.getUpdate().isEmpty() && item.getDelete().isEmpty()) {
				throw new Exception("jvm_config.json第" + (i + 1) + "个item的updates和deletes都为空");
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * 格式校验：jvm参数必须以"-"开头、至少两个字符且不能包含空白字符。
	 *
	 * 合法示例：-Dxxx=xxx / -Xmx512m / -XX:+UseG1GC / --add-opens=java.base/java.lang=ALL-UNNAMED
	 */
	private static void checkParamFormat(String param, int itemIndex, String source) throws Exception {
		// Examples: "-" fails the length rule, "Xmx512m" fails the prefix rule, and "-Xmx 512m"
		// fails the whitespace rule. "--add-opens=java.base/java.lang=ALL-UNNAMED" passes.
		if (!param.startsWith("-") || param.length() < 2 || param.matches(".*\\s.*")) {
			throw new Exception("jvm升级包中第" + (itemIndex + 1) + "个item的" + source + "[" + param
					+ "]不合法，参数必须以-开头且不能包含空格（如-Dxxx=xxx、-Xmx512m、-XX:+UseG1GC、--add-opens=...），请联系出包人员，重新出包");
		}
	}

	/**
	 * 配置冲突校验：
	 * scope必须唯一（大小写无关，按解析后的组合服务名计算），不允许多个item使用同一scope；
	 * 同一scope内，同参数名不能有多个不同的update值，也不能同时出现在update和delete中。
	 */
	public static void checkConflict(List<JvmConfigItem> items) throws Exception {
		// 1. scope唯一性校验（大小写无关，以解析后的组合服务名计算）
		Map<String, List<Integer>> scopeCounter = new LinkedHashMap<>();
		// The scope key is the lower-cased merged service name. So "ecode-api" and "ECODE-API", or
		// two sub-services that resolve to the same merged service, count as the same scope. This
		// calls resolveMergedServerName and so fills its cache before any merging happens.
		for (int i = 0; i < items.size(); i++) {
			JvmConfigItem item = items.get(i);
			String scopeKey = item.isScopeAll() ? SCOPE_ALL
					: resolveMergedServerName(item.getScopeServerName()).toLowerCase();
			// LinkedHashMap keeps file order, so the first repeated scope found in the file is the
			// one reported.
			scopeCounter.computeIfAbsent(scopeKey, k -> new ArrayList<>()).add(i);
		}
		for (Map.Entry<String, List<Integer>> entry : scopeCounter.entrySet()) {
			if (entry.getValue().size() > 1) {
				throw new Exception("scope[" + entry.getKey() + "]出现" + entry.getValue().size()
						+ "次，scope必须唯一，请将同一服务的配置合并到一个item中");
			}
		}

		// 2. 同一scope内update/delete冲突校验
		for (int i = 0; i < items.size(); i++) {
			JvmConfigItem item = items.get(i);
			// The key is recomputed only for the error text; the name resolution hits the cache
			// filled by the first loop.
			String scopeKey = item.isScopeAll() ? SCOPE_ALL
					: resolveMergedServerName(item.getScopeServerName()).toLowerCase();
			Map<String, ParamActions> paramMap = new HashMap<>();
			for (String u : item.getUpdate()) {
				// Options are grouped by lower-cased name. Two identical "-Xmx512m" entries
				// collapse into one value and pass, while "-Xmx512m" plus "-Xmx1g" gives two
				// values and fails. Repeatable options are keyed by their whole text, so different
				// --add-opens entries never collide.
				String paramName = extractParamNameLower(u);
				paramMap.computeIfAbsent(paramName, k -> new ParamActions()).addUpdate(u);
			}
			for (String d : item.getDelete()) {
				String paramName = extractParamNameLower(d);
				paramMap.computeIfAbsent(paramName, k -> new ParamActions()).addDelete(d);
			}
			for (Map.Entry<String, ParamActions> pEntry : paramMap.entrySet()) {
				ParamActions pa = pEntry.getValue();
				if (pa.updateValues.size() > 1) {
					throw new Exception("scope[" + scopeKey + "]的参数[" + pEntry.getKey()
							+ "]存在多个不同的update值" + pa.updateValues + "，配置冲突");
				}
				// Names are compared, not full text. For example, delete "-Dfoo" together with
				// update "-Dfoo=1" conflicts, because both reduce to "-dfoo".
				if (!pa.updateValues.isEmpty() && pa.hasDelete) {
					throw new Exception("scope[" + scopeKey + "]的参数[" + pEntry.getKey()
							+ "]同时存在update和delete，配置冲突");
				}
			}
		}
	}

	/**
	 * Collects the actions for one option name within one item. updateValues keeps each distinct
	 * full update string, while deletes record only that one exists, because any delete alongside
	 * an update is already a conflict.
	 */
	private static class ParamActions {
		Set<String> updateValues = new LinkedHashSet<>();
		boolean hasDelete = false;
		void addUpdate(String param) { updateValues.add(param); }
		void addDelete(String param) { hasDelete = true; }
	}

	// ========== 服务识别 ==========

	public static boolean needJvmConfig(UpServerInfo usi) {
		// Each check excludes a server outright, and only a server that passes all of them is
		// eligible for JVM configuration.
		if (usi == null) {
			return false;
		}
		// Only servers whose type is E10_MICRO (in any case) are considered.
		if (!"E10_MICRO".equalsIgnoreCase(usi.getServerType())) {
			return false;
		}
		String serverName = usi.getServerName();
		if (StringUtils.isBlank(serverName)) {
			return false;
		}
		if ("e10-front".equalsIgnoreCase(serverName)) {
			return false;
		}
		if ("build".equalsIgnoreCase(usi.getProjectName())) {
			return false;
		}
		// The keywords match as lower-case substrings. Any name that contains a listed keyword
		// anywhere is excluded, not only exact names.
		String serverNameLower = serverName.toLowerCase();
		for (String kw : EXCLUDE_SERVER_KEYWORDS) {
			if (serverNameLower.contains(kw)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used as the conflict-map key for all items. A named scope cannot take this key, because
	 * parse turns "all" in any case into scopeAll.
	 */
	private static final String SCOPE_ALL = "all";

	/**
	 * 判断服务是否在item的scope范围内。
	 *
	 * 1. 按原始服务名直接命中。
	 * 2. 原始名未命中时，若scope解析出的组合服务名与原名不同，再按组合服务名命中。
	 */
	public static boolean inScope(UpServerInfo usi, JvmConfigItem item) {
		// An all item matches every server it is asked about; the eligibility filtering happens in
		// needJvmConfig.
		if (item.isScopeAll()) {
			return true;
		}
		// 第一步：按原始服务名直接命中
		if (inScopeByOriginalName(usi, item)) {
			return true;
		}
		// 第二步：按解析后的组合服务名尝试命中
		String mergedServerName = resolveMergedServerName(item.getScopeServerName());
		// The second step applies only when resolution changed the name. For example, a scope
		// "sub-a" that resolves to "merged-c" matches a server named "merged-c". A scope that
		// resolves to itself can only match in the first step.
		return !mergedServerName.equalsIgnoreCase(item.getScopeServerName())
				&& usi.getServerName().equalsIgnoreCase(mergedServerName);
	}

	/** 按原始服务名匹配，EB/二开服务还按父服务名匹配 */
	private static boolean inScopeByOriginalName(UpServerInfo usi, JvmConfigItem item) {
		// For EB and SECONDEV children, the server's own name is never compared. Only the stored
		// parent name, or the parent that ServerParentResolver derives from the server name, can
		// match the scope.
		int parentType = usi.getServerParentType();
		if (parentType == ServerParentEnum.EB.getType() || parentType == ServerParentEnum.SECONDEV.getType()) {
			String parentName = usi.getServerNameParent();
			if (StringUtils.isNotBlank(parentName) && parentName.equalsIgnoreCase(item.getScopeServerName())) {
				return true;
			}
			// This fallback runs when the stored parent name is blank or different. It recognises
			// the parent from the server name itself.
			ServerParentEnum spe = ServerParentResolver.resolveByServerName(usi.getServerName());
			if (spe == ServerParentEnum.EB || spe == ServerParentEnum.SECONDEV) {
				return spe.getServerName().equalsIgnoreCase(item.getScopeServerName());
			}
			return false;
		}
		// All other servers match when the name equals the scope name, ignoring case.
		return usi.getServerName().equalsIgnoreCase(item.getScopeServerName());
	}

	/** 服务名（小写）到组合服务名的解析缓存 */
	private static final Map<String, String> MERGE_SERVER_NAME_CACHE = new ConcurrentHashMap<>();

	/**
	 * Returns the merged service that a scope name belongs to, or the name unchanged. Every
	 * outcome, including unchanged names and failed lookups, is cached under the lower-cased name,
	 * and nothing in this class ever removes an entry.
	 */
	public static String resolveMergedServerName(String serverName) {
		if (StringUtils.isBlank(serverName)) {
			// Blank names, including null, are returned unchanged and are not cached.
			return serverName;
		}
		String cacheKey = serverName.toLowerCase();
		String cached = MERGE_SERVER_NAME_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		String resolvedName = serverName;
		try {
			// 先按原服务名查询，未解析出组合服务时再按小写服务名查询
			String finalName = MicroServerManager.getInstance().getFinalServiceName(serverName);
			if (StringUtils.isBlank(finalName) || finalName.equalsIgnoreCase(serverName)) {
				finalName = MicroServerManager.getInstance().getFinalServiceName(cacheKey);
			}
			// Only a non-blank answer that differs from the input, ignoring case, counts as a
			// merged service; anything else keeps the original name.
			if (StringUtils.isNotBlank(finalName) && !finalName.equalsIgnoreCase(serverName)) {
				resolvedName = finalName;
				uplog().info("jvm_config单服务scope[" + serverName + "]是组合服务[" + resolvedName
						+ "]的子服务，已按组合服务[" + resolvedName + "]匹配配置", true);
			}
		} catch (Throwable t) {
			// 解析失败按普通服务名处理
			logger.warn("解析服务[" + serverName + "]的组合服务归属失败，按普通服务名处理", t);
		}
		// This line is reached after a caught failure too, so a failed lookup is cached as the
		// original name.
		MERGE_SERVER_NAME_CACHE.put(cacheKey, resolvedName);
		return resolvedName;
	}

	// ========== 合并（同一服务可能命中多个Item） ==========

	/**
	 * 把命中某个服务的所有item合并为最终的update/delete列表（参数名大小写无关）。
	 *
	 * <p>合并顺序：先合并所有all项，再按列表顺序合并命中的其他项。
	 * 后合并的update覆盖同名update并移除同名delete，后合并的delete移除同名update。
	 * <p>没有任何item命中时返回null。
	 */
	public static MergedConfig mergeForServer(List<JvmConfigItem> items, UpServerInfo usi) {
		// Updates are keyed by lower-cased option name, so a later put with the same name replaces
		// the value. LinkedHashMap keeps the key at the position where that name first appeared.
		Map<String, String> updatesMap = new LinkedHashMap<>();
		Set<String> deletesSet = new LinkedHashSet<>();
		boolean hit = false;
		// 先合并所有all项
		for (JvmConfigItem item : items) {
			if (!item.isScopeAll()) continue;
			hit = true;
			for (String u : item.getUpdate()) {
				updatesMap.put(extractParamNameLower(u), u);
			}
			for (String d : item.getDelete()) {
				// Deletes are stored as their full text in insertion order. The set drops exact
				// duplicates only.
				deletesSet.add(d);
			}
		}
		for (JvmConfigItem item : items) {
			if (item.isScopeAll()) continue;
			if (!inScope(usi, item)) continue;
			hit = true;
			for (String u : item.getUpdate()) {
				// Example: the all item updates -Xmx512m and deletes -Dfoo, and a service item
				// updates -Xmx1g and -Dfoo=1. The result is updates [-Xmx1g, -Dfoo=1] and no
				// deletes, because the later update removes the earlier delete of the same name.
				deletesSet.removeIf(d -> extractParamNameLower(d).equals(extractParamNameLower(u)));
				updatesMap.put(extractParamNameLower(u), u);
			}
			for (String d : item.getDelete()) {
				// A later delete cancels any earlier update of the same name, whether it came from
				// the all item or an earlier matching item.
				updatesMap.remove(extractParamNameLower(d));
				deletesSet.add(d);
			}
		}

		// null means no item applied to this server. hasDiff treats null as no difference.
		if (!hit) return null;
		MergedConfig merged = new MergedConfig();
		merged.setUpdate(new ArrayList<>(updatesMap.values()));
		merged.setDelete(new ArrayList<>(deletesSet));
		return merged;
	}

	/**
	 * Plain holder for the merged update and delete lists. Both stay null until set, and
	 * mergeForServer always sets both.
	 */
	public static class MergedConfig {
		private List<String> update;
		private List<String> delete;
		public List<String> getUpdate() {
			return update;
		}
		public void setUpdate(List<String> update) {
			this.update = update;
		}
		public List<String> getDelete() {
			return delete;
		}
		public void setDelete(List<String> delete) {
			this.delete = delete;
		}
	}

	/**
	 * 判断服务的当前JVM参数是否已是 merged 期望最终态。
	 * <p>对每个 update：当前 jvms 中存在同名参数（大小写无关），且与按本服务原有key名重建后的配置值
	 * 逐字符相等 → 视为达标，否则未达标。对每个 delete：当前不存在 → 达标；仍存在 → 未达标。
	 * 全部达标返回 false（无差异），任一未达标返回 true（需配置）。
	 */
	public static boolean hasDiff(MergedConfig merged, List<String> currentJvms) {
		// A null merge result means there is nothing to configure, so it reports no difference.
		if (merged == null) return false;
		// A null current list is treated as empty, so every update then counts as missing.
		List<String> jvms = currentJvms == null ? new ArrayList<>() : currentJvms;
		for (String u : merged.getUpdate()) {
			String paramNameLower = extractParamNameLower(u);
			// Lookup is by lower-cased name and returns the first current option with that name.
			String existing = findJvmByParamName(jvms, paramNameLower);
			if (existing == null) return true;
			// 期望按本服务实际key名落地的最终值，与当前值逐字符相等才视为达标
			String actualParam = resolveActualParamName(u, jvms);
			String expectedLanded = actualParam != null ? rebuildParamWithActualName(actualParam, u) : u;
			// The comparison is exact and case-sensitive. For example, current "-Xmx1G" against
			// update "-Xmx1g" counts as a difference.
			if (!existing.equals(expectedLanded)) return true;
		}
		for (String d : merged.getDelete()) {
			String paramNameLower = extractParamNameLower(d);
			// Any delete whose name is still present means the target state is not reached yet.
			if (findJvmByParamName(jvms, paramNameLower) != null) return true;
		}
		return false;
	}

	/**
	 * 在jvms中查找参数名（大小写无关）对应的那条完整JVM参数，未找到返回null。
	 */
	private static String findJvmByParamName(List<String> jvms, String paramNameLower) {
		// Returns the first match in list order. Later options with the same name are ignored
		// here.
		for (String jvm : jvms) {
			if (extractParamNameLower(jvm).equals(paramNameLower)) {
				return jvm;
			}
		}
		return null;
	}

	/**
	 * 允许重复出现的特殊jvm参数前缀：同参数名可以有多个不同的值（如多个--add-opens=...）。
	 */
	private static final List<String> REPEATABLE_PARAM_PREFIXES = Arrays.asList(
			"--add-opens=", "--add-exports=", "--add-modules=", "--add-reads=", "--patch-module="
	);

	/** 判断是否为允许重复出现的特殊参数（参数名+值整体作为唯一标识） */
	private static boolean isRepeatableParam(String param) {
		// The prefix test ignores case and surrounding spaces, so "--ADD-OPENS=..." is also
		// treated as repeatable.
		if (param == null) return false;
		String lower = param.trim().toLowerCase();
		for (String prefix : REPEATABLE_PARAM_PREFIXES) {
			if (lower.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 提取小写的JVM参数名（用于同名判定，大小写无关），如-Xmx512m、-Xmx1024m视为同一个参数。
	 * 可重复的特殊参数（如--add-opens=java.base/java.lang=ALL-UNNAMED）以整串小写作为唯一标识。
	 */
	public static String extractParamNameLower(String param) {
		// A null parameter maps to the empty name, the same name as an empty string.
		if (param == null) return "";
		String p = param.trim();
		// 特殊参数以整串（小写）作为唯一标识，保证参数值不同时不会被互相覆盖
		if (isRepeatableParam(p)) return p.toLowerCase();
		// 内存参数的值紧跟在参数名后，按前缀判定
		if (p.startsWith("-Xmx")) return "-xmx";
		// These prefix checks are case-sensitive. Only the exact spellings listed are reduced to a
		// bare name, so -Xms1g and -Xms2g share the name "-xms".
		if (p.startsWith("-Xms")) return "-xms";
		if (p.startsWith("-Xmn")) return "-xmn";
		if (p.startsWith("-Xss")) return "-xss";
		// The colon is part of the name, so every -Xloggc:<path> option reduces to "-xloggc:".
		if (p.startsWith("-Xloggc:")) return "-xloggc:";
		// -agentlib:jdwp=的值中还含有=号，按前缀判定
		// -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=10888
		if (p.startsWith("-agentlib:jdwp=")) return "-agentlib:jdwp=".toLowerCase();

		// 其他参数，取第一个=之前的部分
		int eqIdx = p.indexOf('=');
		// Examples: "-Dfile.encoding=UTF-8" gives "-dfile.encoding", and
		// "-XX:MaxMetaspaceSize=256m" gives "-xx:maxmetaspacesize". An option without '=' keeps
		// its whole text, so "-XX:+UseG1GC" and "-XX:-UseG1GC" are different names.
		if (eqIdx > 0) {
			return p.substring(0, eqIdx).toLowerCase();
		}
		return p.toLowerCase();
	}

	/**
	 * 提取JVM参数名，保留原始大小写（用于在catalina.sh中定位参数）。
	 */
	public static String extractParamName(String param) {
		// Must follow the same branches as extractParamNameLower. resolveActualParamName compares
		// the two kinds of result ignoring case, and the patterns built from this name must cover
		// what the lower-case version treats as one option.
		if (param == null) return "";
		String p = param.trim();
		if (isRepeatableParam(p)) return p;
		if (p.startsWith("-Xmx")) return "-Xmx";
		if (p.startsWith("-Xms")) return "-Xms";
		if (p.startsWith("-Xmn")) return "-Xmn";
		if (p.startsWith("-Xss")) return "-Xss";
		if (p.startsWith("-Xloggc:")) return "-Xloggc:";
		if (p.startsWith("-agentlib:jdwp=")) return "-agentlib:jdwp=";
		int eqIdx = p.indexOf('=');
		if (eqIdx > 0) {
			return p.substring(0, eqIdx);
		}
		return p;
	}

	// ========== 配置 ==========

	/**
	 * 按合并后的配置修改服务的JVM参数。
	 * <ul>
	 *   <li>tomcat：master本机修改catalina.sh；非master通过代理节点远程修改(HttpClient)</li>
	 *   <li>xc：通过shell删除/新增JVM参数</li>
	 * </ul>
	 */
	public static JSONObject configJvm(UpServerInfo usi, MergedConfig merged, String taskId, boolean isMaster) {
		// Steps run in the order read, back up, then modify. A failed read or backup throws before
		// anything is changed.
		String usiMainInfoMsg = usi.getMainInfoMsg();
		try {
			uplog().info("开始为服务[" + usiMainInfoMsg + "]配置JVM参数...", true);
			// 当前jvm列表信息
			List<String> currentJvms = getCurrentJvms(usi, isMaster);
			uplog().info("服务[" + usiMainInfoMsg + "]当前JVM参数：" + currentJvms, true);
			// 备份
			String bakPath = backupJvm(usi, taskId, isMaster);
			uplog().info("服务[" + usiMainInfoMsg + "]JVM参数已备份至：" + bakPath, true);
			// 配置
			if (isTomcatPlatform()) {
				configTomcat(usi, merged, currentJvms, isMaster, taskId);
			} else {
				configXc(usi, merged, currentJvms, isMaster);
			}
			uplog().info("服务[" + usiMainInfoMsg + "]配置JVM参数成功", true);
			JSONObject result = UpHelper.successed("服务[" + usiMainInfoMsg + "]配置JVM参数成功");
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			uplog().info("服务[" + usiMainInfoMsg + "]配置JVM参数失败：" + e.getMessage(), true);
			return UpHelper.failed("服务[" + usiMainInfoMsg + "]配置JVM参数失败：" + e.getMessage());
		}
	}

	// ===== tomcat分支 =====

	/**
	 * 配置Tomcat类型的JVM参数
	 */
	private static void configTomcat(UpServerInfo usi, MergedConfig merged, List<String> currentJvms,
									 boolean isMaster, String taskId) throws Exception {
		// The catalina.sh path is built the same way as in backupJvm, getCurrentJvms and rollback,
		// so all of them act on the same file.
		String catalinaPath = UpFileUtil.formatLinuxPath(usi.getInstallPath()
			+ File.separator + "bin" + File.separator + "catalina.sh");

		// On the master, the file is read fully, changed in memory and written once. An exception
		// before the write leaves catalina.sh unchanged.
		if (isMaster) {
			// 本机读取catalina.sh，全部修改后一次性写回
			List<String> lines = readCatalinaLines(catalinaPath);
			// Deletes run before updates, the same order the agent receives, so the final text
			// does not depend on which node applies it.
			for (String delParam : merged.getDelete()) {
				String query = extractParamName(delParam);
				// 原有key名与配置仅大小写不同时，按原有key名删除
				String actualParam = resolveActualParamName(delParam, currentJvms);
				String delQuery = actualParam != null ? actualParam : query;
				if (actualParam != null) {
					uplog().info("服务[" + usi.getServerName() + "]删除JVM参数："
						+ actualParam + "（已按原有key名删除）", true);
				}
				// The delete pattern also consumes one following space, so removing an option does
				// not leave a double space.
				deleteCatalinaLines(lines, buildParamPattern(delQuery, delParam.equals(query) ? delQuery : delParam, true), delQuery);
			}
			for (String newValue : merged.getUpdate()) {
				String query = extractParamName(newValue);
				// 原有key名与配置仅大小写不同时，保持原有key名
				String actualParam = resolveActualParamName(newValue, currentJvms);
				// rebuildParamWithActualName returns newValue unchanged when actualParam is null,
				// so this line needs no null check.
				String actualNewValue = rebuildParamWithActualName(actualParam, newValue);
				uplog().info("服务[" + usi.getServerName() + "]更新JVM参数："
					+ actualNewValue + (actualParam != null ? "（已按原有key名" + actualParam + "配置）" : ""), true);
				String updQuery = actualParam != null ? actualParam : query;
				upsertCatalinaLines(lines, buildParamPattern(updQuery, newValue.equals(query) ? updQuery : actualNewValue, false), actualNewValue);
			}
			// Lines are written back with '\n' endings, and the last line also gets one.
			writeCatalinaLines(catalinaPath, lines);
		} else {
			// 非master：把删除/更新指令发给代理节点，由代理在修改前备份并改写catalina.sh
			String ip = usi.getMachineInfo().getIp();
			String bakDir = buildJvmBakDirSuffix(taskId, usi.getServerName());
			// Ops are sent as an ordered array, deletes first. logAgentJvmOpResults later pairs
			// the agent's results with this array by index.
			JSONArray ops = new JSONArray();
			// 先删除（delete）
			for (String delParam : merged.getDelete()) {
				String query = extractParamName(delParam);
				String actualParam = resolveActualParamName(delParam, currentJvms);
				String delQuery = actualParam != null ? actualParam : query;
				uplog().info("服务[" + usi.getServerName() + "]代理节点删除JVM参数：" + delQuery
					+ (actualParam != null ? "（已按原有key名删除）" : ""), true);
				JSONObject op = new JSONObject();
				op.put("op", "delete");
				// Only the pattern text is sent, together with the literal value that the agent
				// logs and reports back.
				op.put("regex", buildParamPattern(delQuery, delParam.equals(query) ? delQuery : delParam, true).pattern());
				op.put("value", delQuery);
				ops.add(op);
			}
			// 再更新/新增
			for (String newValue : merged.getUpdate()) {
				String query = extractParamName(newValue);
				String actualParam = resolveActualParamName(newValue, currentJvms);
				String actualNewValue = actualParam != null ? rebuildParamWithActualName(actualParam, newValue) : newValue;
				uplog().info("服务[" + usi.getServerName() + "]代理节点更新JVM参数：" + actualNewValue
					+ (actualParam != null ? "（已按原有key名" + actualParam + "配置）" : ""), true);
				JSONObject op = new JSONObject();
				op.put("op", "upsert");
				String updQuery = actualParam != null ? actualParam : query;
				op.put("regex", buildParamPattern(updQuery, newValue.equals(query) ? updQuery : actualNewValue, false).pattern());
				op.put("value", actualNewValue);
				// The append-line regex lets the agent find the same JAVA_OPTS="..." line that
				// upsertCatalinaLines would use when the option is absent.
				op.put("lineRegex", JAVA_OPTS_APPEND_LINE_REGEX);
				ops.add(op);
			}
			Map<String, Object> map = new HashMap<>();
			map.put("catalinaPath", catalinaPath);
			map.put("bakDir", bakDir);
			map.put("ops", ops.toJSONString());
			String response = HttpClient.doPostSecurityByIp("JVM_CONFIG", "e-monitor-robot-upgrade",
				ip, map, 6000000, 5000);
			JSONObject httpJson = JSON.parseObject(response);
			// Only status 1 counts as success. Anything else, including an unparsable or empty
			// reply, raises an exception that configJvm turns into a failure result.
			if (httpJson == null || httpJson.getIntValue("status") != 1) {
				throw new Exception("代理节点JVM参数配置失败："
					+ (httpJson == null ? "无响应" : httpJson.getString("message")));
			}
			logAgentJvmOpResults(usi.getServerName(), ops, httpJson);
		}
	}

	/**
	 * 记录代理节点返回的逐参数执行结果（删除、更新或追加）。
	 */
	private static void logAgentJvmOpResults(String serverName, JSONArray ops, JSONObject httpJson) {
		// Per-option results are informational. A parse failure is logged and the method returns,
		// without affecting the overall success already decided.
		JSONArray results = null;
		try {
			results = JSON.parseArray(httpJson.getString("results"));
		} catch (Exception e) {
			// 明细结果解析失败不影响主流程
			logger.warn("解析代理JVM改写指令执行结果失败", e);
		}
		if (results == null || results.isEmpty()) {
			uplog().info("服务[" + serverName + "]代理未返回逐参数执行结果明细，跳过逐参数结果记录", true);
			return;
		}
		// Results are matched to ops by position, and entries beyond the shorter of the two arrays
		// are ignored.
		int size = Math.min(results.size(), ops.size());
		for (int i = 0; i < size; i++) {
			JSONObject op = ops.getJSONObject(i);
			JSONObject r = results.getJSONObject(i);
			if (op == null || r == null) {
				continue;
			}
			String opType = op.getString("op");
			String param = op.getString("value");
			boolean matched = r.getBooleanValue("matched");
			boolean appended = r.getBooleanValue("appended");
			// For deletes, matched means the option was found and removed. For upserts, matched
			// means it was replaced in place, and appended means it was added to the JAVA_OPTS
			// line.
			if ("delete".equals(opType)) {
				if (matched) {
					uplog().info("服务[" + serverName + "]已删除JVM参数："
						+ param, true);
				} else {
					uplog().info("服务[" + serverName + "]JVM参数[" + param
						+ "]在catalina.sh中不存在，跳过删除", true);
				}
			} else {
				if (matched) {
					uplog().info("服务[" + serverName + "]已更新JVM参数："
						+ param, true);
				} else if (appended) {
					uplog().info("服务[" + serverName + "]catalina.sh中原无该参数，已追加JVM参数："
						+ param, true);
				} else {
					uplog().info("服务[" + serverName + "]JVM参数[" + param
						+ "]未找到且未能追加（无以引号结尾的JAVA_OPTS行），请检查该服务的catalina.sh格式", true);
				}
			}
		}
	}

	// ===== xc分支 =====
	private static void configXc(UpServerInfo usi, MergedConfig merged, List<String> currentJvms,
								 boolean isMaster) throws Exception {
		// The installation root and the directory name of the install path identify the service to
		// the generated shell commands.
		String machineId = usi.getMachineInfo().getId();
		String serverName = usi.getServerName();
		String e10InstallPath = ServerNameUtil.getE10ServerInstallPath(usi.getInstallPath());
		String dirName = new File(usi.getInstallPath()).getName();
		for (String delParam : merged.getDelete()) {
			String paramNameLower = extractParamNameLower(delParam);
			// Deletes remove the exact current option text found by name, so the service's own
			// spelling and value are used. Names that are absent are skipped without a command.
			String oldJvm = findJvmByParamName(currentJvms, paramNameLower);
			if (oldJvm != null) {
				uplog().info("服务[" + serverName + "]删除JVM参数：" + oldJvm, true);
				String delShell = MiddlewareContext.getServerDelJvmSh(e10InstallPath, dirName, oldJvm);
				execXcShell(delShell, machineId, isMaster);
			}
		}
		for (String newValue : merged.getUpdate()) {
			String paramNameLower = extractParamNameLower(newValue);
			// An existing option with the same name is removed first and the new one is then
			// created, so the service never keeps two values for one name.
			String oldJvm = findJvmByParamName(currentJvms, paramNameLower);
			// 原有key名与配置仅大小写不同时，保持原有key名
			String actualParam = resolveActualParamName(newValue, currentJvms);
			// Example: update "-dabc=1" against current "-DAbc=2" deletes "-DAbc=2" and then
			// creates "-DAbc=1".
			String actualNewValue = actualParam != null ? rebuildParamWithActualName(actualParam, newValue) : newValue;
			uplog().info("服务[" + serverName + "]更新JVM参数：" + actualNewValue
				+ (actualParam != null ? "（已按原有key名" + actualParam + "配置）" : "") , true);
			if (oldJvm != null) {
				String delShell = MiddlewareContext.getServerDelJvmSh(e10InstallPath, dirName, oldJvm);
				execXcShell(delShell, machineId, isMaster);
			}
			String createShell = MiddlewareContext.getServerCreateJvmSh(e10InstallPath, dirName, actualNewValue);
			execXcShell(createShell, machineId, isMaster);
		}
	}

	private static void execXcShell(String shell, String machineId, boolean isMaster) {
		// The master runs the command itself; other nodes are reached by machine id.
		if (isMaster) {
			XcShellUtils.doLinuxShellLocal(shell, "UPDATE_XC_JVMS");
		} else {
			XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, shell, "UPDATE_XC_JVMS");
		}
	}

	// ===== 公用工具 =====

	/**
	 * 配置项与服务现有JVM参数的key名仅大小写不同时（如配置-Dabc而现有-DAbc），返回服务原有key名；
	 * 完全一致、未找到或为可重复参数时返回null。
	 */
	private static String resolveActualParamName(String configParam, List<String> currentJvms) {
		// Returns null when there is nothing to compare against, so callers then use the
		// configured spelling.
		if (currentJvms == null || currentJvms.isEmpty()) return null;
		// Repeatable options are identified by their whole text, so key spelling is never adjusted
		// for them.
		if (isRepeatableParam(configParam)) return null;
		String configName = extractParamName(configParam);
		for (String jvm : currentJvms) {
			String existingName = extractParamName(jvm);
			// The first current option whose name matches ignoring case decides. An exact match
			// returns null, because no adjustment is needed.
			if (existingName.equalsIgnoreCase(configName)) {
				// 仅大小写不同时，以服务原有key名为准，避免同名不同写法共存
				if (!existingName.equals(configName)) {
					return existingName;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Example: actual name "-DAbc" and config "-dabc=1" give "-DAbc=1". Options without '=', such
	 * as "-XX:+UseG1GC", are returned unchanged even when a different spelling was found.
	 */
	private static String rebuildParamWithActualName(String actualName, String configParam) {
		if (actualName == null) return configParam;
		int eqIdx = configParam.indexOf('=');
		if (eqIdx > 0) {
			// 键值对参数：key名替换为本服务原有key名，值保持不变
			return actualName + "=" + configParam.substring(eqIdx + 1);
		}
		return configParam;
	}

	/**
	 * 构造参数匹配正则：从行首或空白/引号之后开始匹配。
	 * <ul>
	 *   <li>可重复的特殊参数（如--add-opens=...）：整串大小写无关匹配，到空白/引号/行尾为止</li>
	 *   <li>仅参数名的-D/-d参数：匹配参数名及可选的=值，避免 -Dabc 误匹配 -Dabc.Aaa</li>
	 *   <li>仅参数名的-XX:+/-XX:-开关：整个token匹配</li>
	 *   <li>带=值的完整参数：匹配参数名及可选的=值</li>
	 *   <li>其他：参数名开头，到空白/引号为止</li>
	 * </ul>
	 * swallowTrailingSpace为true时同时匹配其后的一个空格（删除时使用）。
	 */
	private static Pattern buildParamPattern(String query, String fullParam, boolean swallowTrailingSpace) {
		// The match must start at the beginning of the line or right after whitespace or a double
		// quote. So "-Dabc" inside "x-Dabc" is not found.
		final String boundary = "(?:^|(?<=[\\s\"]))";
		// Only one trailing space is consumed, so a removed option at the end of the quoted text
		// leaves one space before the closing quote.
		final String tail = swallowTrailingSpace ? " ?" : "";
		// Quoting makes characters such as '.', '+' and '$' in option names match literally.
		String q = Pattern.quote(query);
		// nameOnly is true when the full parameter is only the name, as with a delete of "-Dabc"
		// that has no value.
		boolean nameOnly = (fullParam == null || fullParam.equals(query));
		// 可重复参数按整串匹配，避免误伤其他同前缀参数
		if (isRepeatableParam(query)) {
			// Only repeatable options get case-insensitive matching, and they must end at
			// whitespace, a quote or the end of the line.
			return Pattern.compile(boundary + q + "(?=[\\s\"]|$)" + tail, Pattern.CASE_INSENSITIVE);
		}
		// 仅参数名的-D/-d：参数名后必须是=值或token结束
		if (nameOnly && (query.startsWith("-D") || query.startsWith("-d"))) {
			// Example: "-Dabc" matches "-Dabc" and "-Dabc=1" but not "-Dabc.Aaa=2", because the
			// name must be followed by '=', whitespace, a quote or the end of the line.
			return Pattern.compile(boundary + q + "(?:=[^\\s\"]*|(?=[\\s\"]|$))" + tail);
		}
		// 仅参数名的-XX:+/-开关：按token边界匹配
		if (nameOnly && (query.startsWith("-XX:+") || query.startsWith("-XX:-"))) {
			// Switch flags such as "-XX:+UseG1GC" must match as a whole token, so a longer flag
			// that starts with the same text is not hit.
			return Pattern.compile(boundary + q + "(?=[\\s\"]|$)" + tail);
		}
		// 完整的键值参数：参数名后必须是=值或token结束
		if (!nameOnly && !query.endsWith("=") && fullParam.indexOf('=') >= query.length()) {
			return Pattern.compile(boundary + q + "(?:=[^\\s\"]*|(?=[\\s\"]|$))" + tail);
		}
		// 兜底：参数名开头，到空白或引号为止
		return Pattern.compile(boundary + q + "[^\\s\"]*" + tail);
	}

	/**
	 * Reads with the platform default charset and drops line terminators; writeCatalinaLines adds
	 * them back as '\n'.
	 */
	private static List<String> readCatalinaLines(String catalinaPath) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(catalinaPath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static void writeCatalinaLines(String catalinaPath, List<String> lines) throws Exception {
		// FileWriter truncates and overwrites catalina.sh with the platform default charset.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaPath))) {
			for (String line : lines) {
				writer.write(line);
				writer.write('\n');
			}
		}
	}

	// 以引号结尾的JAVA_OPTS行的匹配正则（未找到参数时在该行末尾追加）
	private static final String JAVA_OPTS_APPEND_LINE_REGEX = "^JAVA_OPTS\\s*=\\s*\".*\"$";

	/**
	 * 在JAVA_OPTS行内替换参数；未匹配时追加到以引号结尾的JAVA_OPTS行末尾，都无法处理时返回false
	 */
	private static boolean upsertCatalinaLines(List<String> lines, Pattern paramPattern, String value) {
		// 步骤一：JAVA_OPTS 行替换
		boolean matched = false;
		// Every line whose trimmed text starts with JAVA_OPTS is searched, and all matches on
		// every such line are replaced. quoteReplacement keeps '$' and '\' in the value literal.
		for(int i=0;i<lines.size();i++) {
			String line = lines.get(i);
			if(line.trim().startsWith("JAVA_OPTS")) {
				Matcher matcher = paramPattern.matcher(line);
				if(matcher.find()) {
					matched = true;
					lines.set(i, matcher.replaceAll(Matcher.quoteReplacement(value)));
				}
			}
		}
		if (matched) {
			return true;
		}
		// 步骤二：未匹配时，在第一条JAVA_OPTS="..."行的末尾引号前追加，不新增行
		Pattern javaOptsLinePattern = Pattern.compile(JAVA_OPTS_APPEND_LINE_REGEX);
		// Only the first line that is entirely JAVA_OPTS="..." is extended. For example,
		// JAVA_OPTS="$JAVA_OPTS -Xms1g" becomes JAVA_OPTS="$JAVA_OPTS -Xms1g -Xmx2g".
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (javaOptsLinePattern.matcher(line.trim()).matches()) {
				// The trimmed line ends with a quote, so the last quote in the raw line is the
				// closing one. Leading indentation is kept, and any whitespace after the quote is
				// dropped.
				int lastQuote = line.lastIndexOf('"');
				lines.set(i, line.substring(0, lastQuote) + " " + value + '"');
				return true;
			}
		}
		// 步骤三：没有以引号结尾的JAVA_OPTS行，不新增行，仅记录日志
		uplog().info("catalina.sh中未找到以引号结尾的JAVA_OPTS行，JVM参数["
			+ value + "]未追加，请检查该服务的catalina.sh格式", true);
		// Returning false means the value was neither replaced nor appended, and only the log
		// records it.
		return false;
	}

	private static void deleteCatalinaLines(List<String> lines, Pattern paramPattern, String query) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// The case-insensitive containment test only pre-selects lines; the pattern decides
			// what is removed. For example, "-Xms1g -Dabc=1 -Xmx2g" becomes "-Xms1g -Xmx2g".
			if (line.trim().startsWith("JAVA_OPTS") && StringUtils.containsIgnoreCase(line, query)) {
				Matcher matcher = paramPattern.matcher(line);
				if (matcher.find()) {
					lines.set(i, matcher.replaceAll(""));
				}
			}
		}
	}

	/**
	 * 备份JVM配置：
	 * <ul>
	 *   <li>tomcat：备份catalina.sh（非master由代理节点备份）</li>
	 *   <li>xc：备份jvm参数快照(jvm.snapshot.bak)</li>
	 * </ul>
	 */
	public static String backupJvm(UpServerInfo usi, String taskId, boolean isMaster) throws Exception {
		// The directory name includes the current day, task id and server name. Rollback looks it
		// up only by its "_taskId_serverName" ending, so the day does not need to be known later.
		String bakDir = GCONSTUClient.bakRecordPath + buildJvmBakDirSuffix(taskId, usi.getServerName());
		if(isTomcatPlatform()) {
			// Tomcat平台：备份catalina.sh
			String catalinaPath = UpFileUtil.formatLinuxPath(usi.getInstallPath()
					+ File.separator + "bin" + File.separator + "catalina.sh");
			// The path is returned for logging even on non-master nodes, where no file is written
			// locally.
			String bakPath = bakDir + "catalina.sh.bak";
			if (isMaster) {
				// 本机备份
				File bakDirFile = new File(bakDir);
				if (!bakDirFile.exists()) bakDirFile.mkdirs();
				// REPLACE_EXISTING means a second backup on the same day for the same task and
				// server overwrites the first copy.
				Files.copy(
						Paths.get(catalinaPath),
						Paths.get(bakPath),
						StandardCopyOption.REPLACE_EXISTING
				);
			} else {
				// 代理节点在修改配置前自行备份
				uplog().info("服务[" + usi.getServerName() + "]代理节点JVM备份"
					+ "在修改配置前自动备份，备份相对目录：" + buildJvmBakDirSuffix(taskId, usi.getServerName()), true);
			}
			return bakPath;
		} else {
			// XC平台：把当前参数快照写入备份文件
			File bakDirFile = new File(bakDir);
			if (!bakDirFile.exists()) bakDirFile.mkdirs();
			// The snapshot reads the current options again instead of using the list configJvm
			// already read.
			List<String> jvms = getCurrentJvms(usi, isMaster);
			String bakPath = bakDir+"jvm.snapshot.bak";
			StringBuilder sb = new StringBuilder();
			sb.append("# 信创环境JVM参数快照（改前）\n");
			sb.append("# 服务: ").append(usi.getServerName()).append("\n");
			sb.append("# 时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
			if (jvms != null) {
				for (String jvm : jvms) {
					sb.append(jvm).append("\n");
				}
			}
			// The snapshot is written as '#' header lines followed by one option per line, in
			// UTF-8.
			FileUtils.writeStringToFile(new File(bakPath), sb.toString(), "utf-8");
			return bakPath;
		}
	}

	/**
	 * JVM备份目录的相对路径：jvmFileBak/&lt;yyyyMMdd&gt;_&lt;taskId&gt;_&lt;serverName&gt;/
	 */
	private static String buildJvmBakDirSuffix(String taskId, String serverName) {
		// The day is taken at call time, so each call builds the name from the day on which it
		// runs.
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return "jvmFileBak" + File.separator + dateStr + "_" + taskId + "_" + serverName + File.separator;
	}

	/**
	 * 还原JVM配置：按升级时{@link #backupJvm}备份的 jvmFileBak/&lt;yyyyMMdd&gt;_&lt;taskId&gt;_&lt;serverName&gt;/catalina.sh.bak，
	 * 原样复制回各服务安装目录的 {@code bin/catalina.sh}。主节点服务直接复制，代理节点服务按ip分组交由代理还原。
	 * @param taskId 升级任务taskId
	 */
	public static JSONObject rollbackJvmConfig(String taskId) {
		// These three lists collect the outcome of every server and build both the log summary and
		// the returned JSON.
		List<String> restoredServers = new ArrayList<String>();
		List<String> noBackupServers = new ArrayList<String>();
		List<String> failedMsgs = new ArrayList<String>();
		try {
			uplog().info("【JVM配置还原】开始还原任务["+taskId+"]的JVM配置（按升级时备份还原catalina.sh）...", true);
			// 1. 查询本次升级服务
			List<UpProcessDo> processList = new UpProcessMapper().getUpProcessByTaskId(taskId);
			if (processList == null || processList.isEmpty()) {
				return UpHelper.failed("任务[" + taskId + "]未查询到升级服务记录，无法还原");
			}
			UpServerInfoManager usim = new UpServerInfoManager();
			File jvmFileBakRoot = new File(GCONSTUClient.bakRecordPath+"jvmFileBak"+File.separator);
			// 2. 主节点服务还原（直接操作文件）
			for (UpProcessDo proc : processList) {
				// Only records marked 1 belong to the master and are restored by copying files
				// directly; all others go to their agent.
				if (proc.getInMonitorMaster() != 1) continue;
				String serverName = proc.getServerName();
				UpServerInfo usi;
				try {
					// Only the first server info returned for the id is used. Any exception here,
					// including an empty result, is recorded as a failure for this server and the
					// loop continues.
					usi = usim.getServerInfosByID(proc.getServerId()).get(0);
				} catch (Exception e) {
					logger.error("【JVM配置还原】获取主节点服务["+serverName+"]信息异常", e);
					failedMsgs.add(serverName + "：获取服务信息异常，" + e.getMessage());
					continue;
				}
				// 按“_taskId_服务名”结尾查找备份目录
				File[] matchedDirs = jvmFileBakRoot.listFiles((dir, name) -> {
					return name.endsWith("_" + taskId + "_" + serverName) && new File(dir, name).isDirectory();
				});
				if (matchedDirs == null || matchedDirs.length == 0) {
					noBackupServers.add(serverName + "（主节点未找到备份目录）");
					uplog().info("【JVM配置还原】服务["+serverName+"]主节点未找到备份目录"
							+"（升级时可能未改JVM参数，或备份已被清理）", true);
					continue;
				}
				try {
					restoreCatalinaFromBak(matchedDirs[0], usi, restoredServers, noBackupServers);
				} catch (Exception e) {
					logger.error("【JVM配置还原】服务["+serverName+"]还原异常", e);
					failedMsgs.add(serverName + "：" + e.getMessage());
				}
			}

			// 3. 代理节点服务还原，按ip分组批量发给代理
			Map<String, List<UpProcessDo>> agentProcessesByIp = new HashMap<String, List<UpProcessDo>>();
			// Agent-side servers are grouped by IP address so that each agent receives a single
			// request.
			for (UpProcessDo proc : processList) {
				if (proc.getInMonitorMaster() == 1) continue;
				agentProcessesByIp.computeIfAbsent(proc.getIp(), k -> new ArrayList<>()).add(proc);
			}
			for (Map.Entry<String, List<UpProcessDo>> entry : agentProcessesByIp.entrySet()) {
				String ip = entry.getKey();
				JSONObject servers = new JSONObject();
				for (UpProcessDo proc : entry.getValue()) {
					// serverName(key) -> catalinaPath
					try {
						UpServerInfo usi = usim.getServerInfosByID(proc.getServerId()).get(0);
						// The agent receives each server name with its catalina.sh path and finds
						// the matching backup itself from the taskId.
						servers.put(proc.getServerName(), UpFileUtil.formatLinuxPath(usi.getInstallPath()
								+ File.separator + "bin" + File.separator + "catalina.sh"));
					} catch (Exception e) {
						logger.error("【JVM配置还原】获取服务["+proc.getServerName()+"]信息异常", e);
						failedMsgs.add(proc.getServerName() + "：获取服务信息异常，" + e.getMessage());
					}
				}
				// An address with no resolvable server is skipped without a request; its lookup
				// failures are already recorded.
				if (servers.isEmpty()) continue;
				uplog().info("【JVM配置还原】开始还原代理节点["+ip+"]的JVM配置，涉及服务："+servers.keySet(), true);
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("taskId", taskId);
					map.put("servers", servers.toJSONString());
					String resp = HttpClient.doPostSecurityByIp(
							"JVM_CONFIG_ROLLBACK", "e-monitor-robot-upgrade", ip, map, 6000000, 5000);
					JSONObject httpJson = JSON.parseObject(resp);
					if (httpJson == null || httpJson.getIntValue("status") != 1) {
						String msg = "代理节点["+ip+"]还原失败："
								+ (httpJson == null ? "无响应" : httpJson.getString("message"));
						failedMsgs.add(msg);
						uplog().info("【JVM配置还原】" + msg, true);
						continue;
					}
					// A successful reply lists each server with restored, backupPath, catalinaPath
					// or reason, and each server is filed into the matching list.
					JSONArray items = JSON.parseArray(httpJson.getString("data"));
					if (items == null) continue;
					for (int i = 0; i < items.size(); i++) {
						JSONObject item = items.getJSONObject(i);
						String serverName = item.getString("serverName");
						if (item.getBooleanValue("restored")) {
							restoredServers.add(serverName);
							uplog().info("【JVM配置还原】服务["+serverName+"]已还原catalina.sh"
									+"（备份："+item.getString("backupPath")
									+" -> "+item.getString("catalinaPath")+"，代理节点："+ip+"）", true);
						} else {
							noBackupServers.add(serverName + "（" + item.getString("reason") + "）");
							uplog().info("【JVM配置还原】服务["+serverName+"]未还原："
									+ item.getString("reason"), true);
						}
					}
				} catch (Exception e) {
					logger.error("【JVM配置还原】代理节点["+ip+"]还原异常", e);
					failedMsgs.add("代理节点["+ip+"]还原异常："+ e.getMessage());
				}
			}
			// 4. 没有任何还原成功或失败项
			if (restoredServers.isEmpty() && failedMsgs.isEmpty()) {
				String msg = "未找到任务["+taskId+"]可还原的JVM配置备份（相关服务升级时可能未修改过JVM参数"
						+"，或备份已被清理），未做还原";
				uplog().info("【JVM配置还原】" + msg, true);
				return UpHelper.failed(msg);
			}
			// 5. 还原汇总
			StringBuilder summary = new StringBuilder();
			summary.append("【JVM配置还原汇总】任务[").append(taskId).append("]：成功还原");
			summary.append(restoredServers.size()).append("个服务");
			if (!restoredServers.isEmpty()) {
				summary.append("（").append(String.join("、", restoredServers)).append("）");
			}
			if (!noBackupServers.isEmpty()) {
				summary.append("；未还原").append(noBackupServers.size()).append("个服务（")
						.append(String.join("、", noBackupServers)).append("）");
			}
			if (!failedMsgs.isEmpty()) {
				summary.append("；失败").append(failedMsgs.size()).append("项（")
						.append(String.join("、", failedMsgs)).append("）");
			}
			// The summary also reminds operators that the restored options take effect only after
			// the service is restarted.
			summary.append("。还原jvm参数配置后，如需生效，需要在运维平台重启对应服务");
			uplog().info(summary.toString(), true);
			JSONObject res = UpHelper.successed("还原JVM配置完成，成功还原"
					+ restoredServers.size()+"个服务。还原jvm参数配置后，如需生效，需要在运维平台重启对应服务");
			// The lists are attached so callers can see which servers were restored and which were
			// not; failures are added only when present.
			res.put("restoredServers", restoredServers);
			res.put("noBackupServers", noBackupServers);
			if (!failedMsgs.isEmpty()) {
				res.put("failedMsgs", failedMsgs);
			}
			return res;
		} catch (Exception e) {
			logger.error("【JVM配置还原】还原JVM配置异常", e);
			uplog().info("【JVM配置还原】还原JVM配置异常："+e.getMessage(), true);
			return UpHelper.failed("还原JVM配置异常："+ e.getMessage());
		}
	}

	/**
	 * 主节点：按备份目录中的catalina.sh.bak，原样复制回 服务安装目录/bin/catalina.sh。
	 *
	 * @param bakDir      升级时备份目录（如 jvmFileBak/&lt;yyyyMMdd&gt;_&lt;taskId&gt;_&lt;serverName&gt;/）
	 * @param usi         服务信息（取installPath拼catalina.sh）
	 * @param restoredServers 记录还原成功的服务名
	 * @param noBackupServers 记录未找到备份文件的服务
	 */
	private static void restoreCatalinaFromBak(File bakDir, UpServerInfo usi,
											   List<String> restoredServers, List<String> noBackupServers) throws Exception {
		// A backup directory without catalina.sh.bak is recorded as not restored rather than as a
		// failure.
		File bakFile = new File(bakDir, "catalina.sh.bak");
		String serverName = usi.getServerName();
		if (!bakFile.exists()) {
			noBackupServers.add(serverName + "（备份文件缺失："+bakFile.getAbsolutePath()+"）");
			uplog().info("【JVM配置还原】服务["+serverName+"]备份文件不存在："
					+bakFile.getAbsolutePath()+"", true);
			return;
		}
		String catalinaPath = UpFileUtil.formatLinuxPath(usi.getInstallPath()
				+ File.separator + "bin" + File.separator + "catalina.sh");
		// 原样复制备份回catalina.sh
		Files.copy(bakFile.toPath(), Paths.get(catalinaPath),
				StandardCopyOption.REPLACE_EXISTING);
		// The server is recorded as restored only after the copy succeeded; a copy exception
		// reaches the caller's failure list instead.
		restoredServers.add(serverName);
		uplog().info("【JVM配置还原】服务["+serverName+"]已还原catalina.sh（备份："
				+bakFile.getAbsolutePath()+" -> "+catalinaPath+"）", true);
	}

	/**
	 * 获取服务当前JVM参数列表
	 * <p>tomcat：解析catalina.sh中JAVA_OPTS行; xc：通过MiddlewareContext查询</p>
	 */
	public static List<String> getCurrentJvms(UpServerInfo usi, boolean isMaster) throws Exception {
		// On Tomcat, the lines come either from the local file or from the agent, and both go
		// through the same parser. Otherwise the platform's own service registry is asked by
		// address and name.
		if(isTomcatPlatform()) {
			String catalinaPath = UpFileUtil.formatLinuxPath(usi.getInstallPath()
				+ File.separator + "bin" + File.separator + "catalina.sh");
			List<String> javaOptsLines;
			if (isMaster) {
				// 本机直接读取catalina.sh中的JAVA_OPTS行
				javaOptsLines = readJavaOptsLines(catalinaPath);
			} else {
				// 远程代理节点只取行数据列表，解析统一走parseJavaOptsFromLines
				javaOptsLines = queryJavaOptsLinesFromRobot(usi, catalinaPath);
			}
			return parseJavaOptsFromLines(javaOptsLines);
		} else {
			return MiddlewareContext.getServerJvms(usi.getMachineInfo().getIp(), usi.getServerName());
		}
	}

	/**
	 * 通过代理节点查询catalina.sh中所有JAVA_OPTS行（供读取当前JVM参数）
	 */
	private static List<String> queryJavaOptsLinesFromRobot(UpServerInfo usi, String catalinaPath)
			throws Exception {
		String ip = usi.getMachineInfo().getIp();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("catalinaPath", catalinaPath);
		// Queries the agent for the JAVA_OPTS lines of the given catalina.sh path.
		String response = HttpClient.doPostSecurityByIp("JVM_CONFIG_QUERY", "e-monitor-robot-upgrade",
			ip, map, 30000, 5000);
		JSONObject httpJson = JSON.parseObject(response);
		// Success requires status 1 and a non-blank JSON array of strings. Every other reply
		// raises an exception, which stops configJvm before the backup step.
		if (httpJson != null && httpJson.getIntValue("status") == 1) {
			String data = httpJson.getString("data");
			if (StringUtils.isBlank(data)) {
				throw new Exception("代理节点查询JAVA_OPTS返回数据为空");
			}
			List<String> lines = JSON.parseArray(data, String.class);
			if (lines == null) {
				throw new Exception("代理节点查询JAVA_OPTS返回数据格式错误：" + data);
			}
			return lines;
		}
		throw new Exception("代理节点查询JAVA_OPTS失败："
			+ (httpJson == null ? "无响应" : httpJson.getString("message")));
	}

	/**
	 * 本机读取catalina.sh中所有JAVA_OPTS行
	 */
	private static List<String> readJavaOptsLines(String catalinaPath) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(catalinaPath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A commented line such as "#JAVA_OPTS=..." starts with '#', so it is not
				// collected.
				if (line.trim().startsWith("JAVA_OPTS")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * 从catalina.sh的JAVA_OPTS行中提取JVM参数列表（本机与代理共用）。
	 *
	 * <p>跳过非JAVA_OPTS开头的行和注释行；每行取第一个与最后一个引号之间的内容，
	 * 按空白分割后保留以"-"开头的项，按行顺序依次加入结果（不去重）。
	 *
	 * @param javaOptsLines catalina.sh中的JAVA_OPTS行内容
	 * @return JVM参数列表（仅以"-"开头的项）
	 */
	public static List<String> parseJavaOptsFromLines(List<String> javaOptsLines) {
		List<String> jvms = new ArrayList<String>();
		if (javaOptsLines == null) {
			return jvms;
		}
		for (String line : javaOptsLines) {
			if (line == null) {
				continue;
			}
			String trimmed = line.trim();
			// Lines that do not start with JAVA_OPTS after trimming are skipped, so the agent's
			// list passes the same filter as the local one.
			if (!trimmed.startsWith("JAVA_OPTS") || trimmed.startsWith("#")) {
				continue;
			}
			int start = trimmed.indexOf('"');
			int end = trimmed.lastIndexOf('"');
			// Lines with fewer than two quotes are skipped. For example, the unquoted line
			// JAVA_OPTS=-Xmx1g contributes nothing.
			if (start < 0 || end <= start) {
				continue;
			}
			String opts = trimmed.substring(start + 1, end);
			// Example: JAVA_OPTS="$JAVA_OPTS -Xms1g -Dfile.encoding=UTF-8" yields [-Xms1g,
			// -Dfile.encoding=UTF-8]. "$JAVA_OPTS" and the empty leading piece are dropped because
			// they do not start with '-'.
			String[] parts = opts.split("\\s+");
			for (String p : parts) {
				if (p.startsWith("-")) {
					jvms.add(p);
				}
			}
		}
		return jvms;
	}

	/**
	 * 生成自动造包时写入的标识文件内容。实际JVM配置由RestartServer步骤的JvmConfigUtil执行，不依赖本文件内容。
	 */
	public static String buildGenPackageMarkContent(String serverName, String taskId, String configFileName) {
		// Every line starts with '#', and the file only records the server, time, task and config
		// file name inserted under the public/jvm_config/ path.
		StringBuilder sb = new StringBuilder();
		sb.append("# JVM配置自动造包标识\n");
		sb.append("# 本服务因 jvm_config.json 配置要求需修改JVM参数，但本次升级包未包含该服务，自动造包拉入升级列表。\n");
		sb.append("# 服务名: ").append(serverName).append("\n");
		sb.append("# 造包时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
		sb.append("# 任务taskId: ").append(taskId).append("\n");
		sb.append("# 配置来源: public/jvm_config/").append(configFileName).append("\n");
		sb.append("# 实际JVM配置由 RestartServer 步骤的 JvmConfigUtil 执行，不依赖本文件内容。\n");
		return sb.toString();
	}

	private static boolean isTomcatPlatform() {
		// Any Throwable, including linkage errors, falls back to Tomcat. That routes callers to
		// the catalina.sh code path.
		try {
			return PlatformConfigHelper.isTomcat();
		} catch (Throwable t) {
			logger.warn("PlatformConfigHelper.isTomcat() 调用异常，按Tomcat处理", t);
			return true;
		}
	}

	/**
	 * 构造jvm_config归档文件名
	 */
	public static String buildArchiveFileName(String taskId) {
		// The timestamp has one-second resolution, so two calls for the same task within the same
		// second produce the same name.
		String ts = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
		return "jvm_config_" + ts + "_" + taskId + ".json";
	}
}
