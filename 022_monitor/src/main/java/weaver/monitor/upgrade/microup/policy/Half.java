/*
 * Splits the selected server nodes into two upgrade batches for a half upgrade, and checks and
 * saves batch assignments chosen by the user in a JSON file under the upgrade center config
 * directory. getResult groups nodes by server name and first places each node in any batch
 * recorded for its serverId in that file. It then fills batch 1 with the remaining nodes until it
 * holds half of that service, rounded down, and sends the rest to batch 2. validateBatches checks
 * a proposed split before mergeAndSaveConfig writes it. readHalfUpConfig serves both reading and
 * saving, and it deletes an empty or unparsable file so that both fall back to the even split.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class Half implements Policy {

	/**
	 * The file holds "batch1" and "batch2" arrays of {serverName, serverId} records, as written by
	 * mergeAndSaveConfig.
	 */
	private static final String HALF_UP_CONFIG_PATH = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "halfUpConfig.json";
	private static Logger logger = LogManager.getLogger(Half.class);

	@Override
	public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception{
		// Both batch keys are created up front so later get calls never return null, and the
		// LinkedHashMap keeps batch 1 ahead of batch 2.
		LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
		resMap.put("升级批次1", new LinkedHashSet<>());
		resMap.put("升级批次2", new LinkedHashSet<>());

		// When this setting is off, all e10-front nodes go to batch 1 without looking at the saved
		// file or the half split.
		boolean openFrontWithHalf = UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0").equals("1");//前端半量升级 默认值0

		//先按服务名称分组，组装每个服务的节点信息  key=服务名称  val=服务详细信息列表（每个服务节点的信息）
		LinkedHashMap<String, List<SelectServerVO>> mapByServerName = new LinkedHashMap<>();
		// Grouping keeps the order in which services and nodes were first seen, so the same input
		// order always gives the same split.
		for (SelectServerVO vo : selectServerVOs) {
			String serverName = vo.getServerName();
			if (mapByServerName.containsKey(serverName)){
				mapByServerName.get(serverName).add(vo);
			} else{
				List<SelectServerVO> list = new ArrayList<>();
				list.add(vo);
				mapByServerName.put(serverName, list);
			}
		}

		try {
			JSONObject halfUpConfig = readHalfUpConfig();
			for (String serverName : mapByServerName.keySet()) {
				List<SelectServerVO> voList = mapByServerName.get(serverName);
				if (!openFrontWithHalf && serverName.equals("e10-front")) {
					resMap.get("升级批次1").addAll(voList);
					continue;
				}
				// Integer division means 5 nodes give a target of 2, so batch 1 gets 2 and batch 2
				// gets 3. A single-node service gets a target of 0 and always lands in batch 2.
				int firstBatchTarget = voList.size() / 2;
				int alreadyInBatch1 = 0;
				List<SelectServerVO> remainList = new ArrayList<>();
				for (SelectServerVO vo : voList) {
					// Recorded batches win even past the target. For example, with 4 nodes and 3
					// recorded as batch1, batch 1 keeps those 3 and the unrecorded node goes to
					// batch 2, because 3 is already at least 2.
					String recordedBatch = getRecordedBatch(halfUpConfig, vo.getServerId());
					if ("batch1".equals(recordedBatch)) {
						resMap.get("升级批次1").add(vo);
						alreadyInBatch1++;
					} else if ("batch2".equals(recordedBatch)) {
						resMap.get("升级批次2").add(vo);
					} else {
						remainList.add(vo);
					}
				}
				for (SelectServerVO vo : remainList) {
					if (alreadyInBatch1 < firstBatchTarget) {
						resMap.get("升级批次1").add(vo);
						alreadyInBatch1++;
					} else {
						resMap.get("升级批次2").add(vo);
					}
				}
			}
			// This moves everything into batch 1 when only batch 2 got nodes, as happens when
			// every service has a single node. The check below still rejects that result because
			// batch 2 is then empty.
			if (Util.isEmpty(resMap.get("升级批次1")) && !Util.isEmpty(resMap.get("升级批次2"))) {
				LinkedHashSet<SelectServerVO> linkedHashSet = new LinkedHashSet<>(resMap.get("升级批次2"));
				resMap.put("升级批次1", linkedHashSet);
				resMap.get("升级批次2").clear();
			}
			//校验结果：根据服务名称去重，两个批次都不能为空，且至少有一个服务同时存在于两个批次中
			Set<String> set1 = resMap.get("升级批次1").stream().map(vo -> vo.getServerName()).collect(Collectors.toSet());
			Set<String> set2 = resMap.get("升级批次2").stream().map(vo -> vo.getServerName()).collect(Collectors.toSet());
			// Half upgrade needs at least one service with nodes in both batches; otherwise it is
			// refused.
			if (Util.isEmpty(set1) || Util.isEmpty(set2) || set1.stream().noneMatch(set2::contains)){
				throw new Exception("升级的服务中，不满足集群部署，无法进行“半量升级”。请检查升级批次配置，" +
						"或点击“重试”改用“批量升级”！");
			}

			//只出现在升级批次2中的服务包含weaver-gateway或者weaver-open-gateway时，在未关闭升级策略限制的情况下抛出异常信息
			List<String> moreList = new ArrayList<>(set2);
			// What remains are services whose nodes all wait for the second batch.
			moreList.removeAll(set1);
			// The gateway rule is skipped when CLOSE_UPPOLICY_LIMIT matches "1".
			if (!UpSettingEnum.CLOSE_UPPOLICY_LIMIT.encryptEquals("1")
					&& (moreList.contains("weaver-gateway") || moreList.contains("weaver-open-gateway"))) {
				throw new Exception("检测到weaver-gateway或者weaver-open-gateway服务不满足集群部署，" +
						"无法使用半量升级，请点击“重试”改用“批量升级”！");
			}
			return resMap;
		} catch (Exception e) {
			e.printStackTrace();
			// The validation exceptions thrown above are also caught here and rethrown with this
			// prefix on their message.
			throw new Exception("根据升级策略组装服务信息出现异常：" + e.getMessage());
		}
	}

	/**
	 * 读取半量升级分批配置文件
	 *
	 * @return JSONObject 或 null（文件缺失、内容为空或解析异常）
	 */
	private static JSONObject readHalfUpConfig() {
		File configFile = new File(HALF_UP_CONFIG_PATH);
		// A missing file is the normal first-run case, so it is neither logged nor treated as
		// damaged.
		if (!configFile.exists()) {
			return null;
		}
		try {
			FileUtils fileUtils = new FileUtils();
			String content = fileUtils.readFileToString(configFile);
			JSONObject config = JSONObject.parseObject(content);
			if (config == null) {
				// 内容为空（0KB），视为无效，删除后走均分
				deleteConfigFile(configFile, "内容为空");
				return null;
			}
			return config;
		} catch (Exception e) {
			logger.error("读取半量升级分批配置文件出现异常，文件可能已损坏：" + e.getMessage(), e);
			deleteConfigFile(configFile, "解析异常");
			return null;
		}
	}

	/**
	 * 删除损坏的配置文件，后续走均分兜底
	 *
	 * @param configFile  要删除的文件
	 * @param reason      删除原因（日志用）
	 */
	private static void deleteConfigFile(File configFile,String reason) {
		try {
			// File.delete reports failure by returning false. The outcome is only logged, and the
			// caller returns null either way.
			boolean deleted = configFile.delete();
			logger.error("半量升级分批配置文件损坏（" + reason + "）：" + HALF_UP_CONFIG_PATH
					+ "，已" + (deleted ? "删除，后续将按均分逻辑重新生成" : "删除失败，本次升级按均分逻辑执行"));
		} catch (Exception e) {
			logger.error("删除损坏的半量升级分批配置文件出现异常：" + e.getMessage(), e);
		}
	}

	/**
	 * 在老配置中按 serverId 查找记录的批次
	 */
	private static String getRecordedBatch(JSONObject halfUpConfig, String serverId) {
		if (halfUpConfig == null) {
			return null;
		}
		// batch1 is searched first, so a serverId listed in both arrays counts as batch1.
		for (String batchKey : new String[]{"batch1", "batch2"}) {
			JSONArray arr = halfUpConfig.getJSONArray(batchKey);
			if (arr == null) {
				continue;
			}
			for (int i = 0; i < arr.size(); i++) {
				JSONObject item = arr.getJSONObject(i);
				if (item == null) {
					continue;
				}
				// Only serverId is matched; the serverName stored in the record is not compared.
				if (serverId.equals(item.getString("serverId"))) {
					return batchKey;
				}
			}
		}
		return null;
	}

	/**
	 * 校验多节点服务的节点是否分布在两个批次（同一服务的节点不能都在同一批次）。
	 * <p>
	 * 未开启前端半量升级时，前端服务不允许放到批次2，也不参与分布校验。
	 */
	public static JSONObject validateBatches(List<String> batch1ServerIds, List<String> batch2ServerIds, UpTask upTask) {
		boolean openFrontWithHalf = UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0").equals("1");//前端半量升级 默认值0

		// For each server name, index 0 counts nodes in batch 1 and index 1 counts nodes in batch
		// 2.
		Map<String, int[]> countMap = new LinkedHashMap<>();
		String frontInBatch2Error = null;

		for (int batchIndex = 0; batchIndex < 2; batchIndex++) {
			List<String> serverIds = (batchIndex == 0) ? batch1ServerIds : batch2ServerIds;
			for (String serverId : serverIds) {
				UpProcess upProcess = upTask.getUpProcessById(serverId);
				if (upProcess == null) {
					// The first unknown serverId ends validation at once, before any distribution
					// check runs.
					return UpHelper.failed("未找到服务节点（serverId=" + serverId + "），请关闭弹窗刷新页面后重试！");
				}
				String serverName = upProcess.getUpServerInfo().getServerName();
				countMap.computeIfAbsent(serverName, k -> new int[2])[batchIndex]++;
				// The message is only recorded here so counting can finish. It is still reported
				// ahead of any distribution error.
				if (batchIndex == 1 && !openFrontWithHalf && "e10-front".equals(serverName)) {
					frontInBatch2Error = "前端服务不支持分批，不允许放到升级批次2，请调整后重试！";
				}
			}
		}

		// 单节点服务在半量升级下不做校验（跳过），这里只校验多节点服务
		List<String> illegalList = new ArrayList<>();
		for (Map.Entry<String, int[]> entry : countMap.entrySet()) {
			String serverName = entry.getKey();
			int[] counts = entry.getValue();
			// Services with fewer than two nodes in total are skipped.
			if (counts[0] + counts[1] < 2) {
				continue;
			}
			if (counts[0] == 0 || counts[1] == 0) {
				// With front half upgrade off, e10-front with every node in batch 1 is allowed.
				if (openFrontWithHalf || !"e10-front".equals(serverName)){
					illegalList.add(serverName);
				}
			}
		}
		//前端不支持分批
		if (frontInBatch2Error != null) {
			return UpHelper.failed(frontInBatch2Error);
		}
		if (!illegalList.isEmpty()) {
			return UpHelper.failed("服务[" + String.join("、", illegalList)
					+ "]的所有节点在同一个批次中，多节点服务必须分布在两个批次，请调整后重试！");
		}

		return UpHelper.successed("校验通过");
	}

	/**
	 * 合并保留：勾选涉及的服务用新批次，未涉及的原记录保留，写入 JSON 文件
	 */
	public static JSONObject mergeAndSaveConfig(List<String> batch1ServerIds, List<String> batch2ServerIds, UpTask upTask) {
		try {
			JSONObject oldConfig = readHalfUpConfig();
			// Collects the names of the services touched by the new selection. All old records of
			// those services are dropped, so a whole service is replaced, not single nodes.
			Set<String> involvedServerNames = new HashSet<>();

			// 组装批次1
			JSONArray newBatch1 = new JSONArray();
			fillBatchRecords(newBatch1, batch1ServerIds, upTask, involvedServerNames);

			// 组装批次2
			JSONArray newBatch2 = new JSONArray();
			fillBatchRecords(newBatch2, batch2ServerIds, upTask, involvedServerNames);

			// 合并保留：未涉及的旧记录保留
			if (oldConfig != null) {
				// Old records go after the new ones. For example, if the file holds services A and
				// B and the selection covers only A, B's records stay in their old batches.
				copyUninvolvedRecords(oldConfig, "batch1", newBatch1, involvedServerNames);
				copyUninvolvedRecords(oldConfig, "batch2", newBatch2, involvedServerNames);
			}

			// 组装最终结果
			JSONObject config = new JSONObject(true);
			config.put("batch1", newBatch1);
			config.put("batch2", newBatch2);

			// 写入文件
			File configFile = new File(HALF_UP_CONFIG_PATH);
			// Creates the config directory on the first save.
			if (!configFile.getParentFile().exists()) {
				configFile.getParentFile().mkdirs();
			}
			FileUtils fileUtils = new FileUtils();
			fileUtils.write(configFile, JSONObject.toJSONString(config, true), "UTF-8");

			logger.info("半量升级分批配置已保存：" + HALF_UP_CONFIG_PATH);
			return UpHelper.successed("保存成功");
		} catch (Exception e) {
			logger.error("保存半量升级分批配置出现异常！", e);
			// Any failure before the write, such as an unknown serverId from fillBatchRecords,
			// leaves the old file in place.
			return UpHelper.failed("保存半量升级分批配置失败，请重试！详情：" + e.getMessage());
		}
	}

	/**
	 * Throws on the first unknown serverId and leaves target partly filled; the caller then drops
	 * the whole result.
	 */
	private static void fillBatchRecords(JSONArray target, List<String> serverIds, UpTask upTask, Set<String> involvedServerNames) throws Exception {
		for (String serverId : serverIds) {
			UpProcess upProcess = upTask.getUpProcessById(serverId);
			if (upProcess == null) {
				throw new Exception("未找到服务节点（serverId=" + serverId + "）");
			}
			JSONObject item = new JSONObject(true);
			item.put("serverName", upProcess.getUpServerInfo().getServerName());
			item.put("serverId", serverId);
			target.add(item);
			involvedServerNames.add(upProcess.getUpServerInfo().getServerName());
		}
	}

	private static void copyUninvolvedRecords(JSONObject oldConfig, String batchKey, JSONArray target, Set<String> involvedServerNames) {
		JSONArray oldArr = oldConfig.getJSONArray(batchKey);
		if (oldArr == null) {
			return;
		}
		for (int i = 0; i < oldArr.size(); i++) {
			JSONObject item = oldArr.getJSONObject(i);
			if (item == null) {
				continue;
			}
			// A record with no serverName gives null, which is never in the set, so such records
			// are always kept.
			if (!involvedServerNames.contains(item.getString("serverName"))) {
				target.add(item);
			}
		}
	}

	/**
	 * Describes the half-upgrade policy button, which is always enabled.
	 */
	public static JSONObject getButton() {
		JSONObject btn = new JSONObject();
		btn.put("title", UpPolicyEnum.HALF.getName());
		btn.put("upPolicyType", UpPolicyEnum.HALF.getKey());
		btn.put("disabled", "0");//0：不禁用
		return btn;
	}
}
