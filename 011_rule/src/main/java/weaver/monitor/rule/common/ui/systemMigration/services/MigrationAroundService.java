/*
 * Prepares a migration by deduplicating the server_machine table, making a JDK available on each
 * enabled machine, and then running the peripheral-service install for a task.
 * inserIntoBasicDataByInstallAPI drives the sequence: it calls deleteDuplicateServerMachineData,
 * then createJdk or prepareJdk, then InstallMsg, and finally the LibreOffice, Chrome and
 * wkhtmltopdf helpers. InstallMsg picks the container, Java or Ansible install path from the XC
 * platform check and the aroundContainer property. StartMigrationService.migrationInstallArund is
 * raised for the whole run and cleared in a finally block.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description: 迁移服务
 */
public class MigrationAroundService {

	/**
	 * Resolved once, when the class is initialised, from the Spring context, and shared by every
	 * instance.
	 */
	protected static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * Rows already marked deleted still count here, so a pair that was cleaned on an earlier run
	 * is found again and its old rows are re-marked.
	 */
	private static final String DUPLICATE_SQL =
			"SELECT server_name, machine_id FROM server_machine "
					+ "GROUP BY server_name, machine_id HAVING COUNT(1) > 1";


	/**
	 * Picks the newest row of a pair by create_time. If two rows have the same create_time, the
	 * database chooses which one is kept.
	 */
	private static final String LATEST_ID_SQL =
			"SELECT id FROM server_machine "
					+ "WHERE server_name = ? AND machine_id = ? "
					+ "ORDER BY create_time DESC LIMIT 1";


	/**
	 * Marks every row of the pair except the kept id.
	 */
	private static final String UPDATE_DELETED_SQL =
			"UPDATE server_machine SET deleted = 1 "
					+ "WHERE server_name = ? AND machine_id = ? AND id != ?";

	//安装前。保证基础数据server_machine表内，各个服务信息的唯一性。每次的相同的服务、相同的机器id只保留最后一次记录
	public boolean deleteDuplicateServerMachineData() {
		try {
			// Each result map holds one server_name/machine_id pair that has duplicates.
			List<Map<String, Object>> duplicateList = jdbcTemplate.queryForList(DUPLICATE_SQL);
			// 2. 无重复记录，直接返回
			if (duplicateList == null || duplicateList.isEmpty()) {
				SystemMigrationLogger.info("【清理重复数据】未检测到server_machine表中有重复的server_name+machine_id记录，无需处理");
				return true;
			}
			// 3. 有重复记录，遍历每组重复数据进行清理（保留最新记录，标记其他记录deleted=1）
			SystemMigrationLogger.info("【清理重复数据】共检测到{}组重复的server_name+machine_id记录，开始清理"+duplicateList.size());
			// For example, if the pair (svcA, m1) has rows with ids 3, 7 and 9 and id 9 is the
			// newest, the update marks rows 3 and 7, so updateCount is 2.
			for (Map<String, Object> duplicateItem : duplicateList) {
				// 提取当前组合的server_name和machine_id
				Object serverNameObj = duplicateItem.get("server_name");
				Object machineIdObj = duplicateItem.get("machine_id");
				// 空值校验（避免异常）
				if (serverNameObj == null || machineIdObj == null) {
					SystemMigrationLogger.info("【清理重复数据】发现空的server_name或machine_id，跳过该组合");
					continue;
				}
				String serverName = serverNameObj.toString();
				String machineId = machineIdObj.toString();

				// 3.1 查询当前组合的最新记录ID（按创建时间倒序取第一个）
				List<Map<String, Object>> latestIdList = jdbcTemplate.queryForList(LATEST_ID_SQL, serverName, machineId);
				if (latestIdList == null || latestIdList.isEmpty()) {
					SystemMigrationLogger.info("【清理重复数据】异常：查到{}+{}有重复，但未找到最新记录，跳过该组合"+serverName + machineId);
					continue;
				}
				// Taken from the first row because LATEST_ID_SQL returns at most one row.
				Object latestIdObj = latestIdList.get(0).get("id");
				if (latestIdObj == null) {
					SystemMigrationLogger.info("【清理重复数据】异常：{}+{}的最新记录ID为null，跳过该组合"+serverName + machineId);
					continue;
				}

				// 3.2 标记当前组合的旧记录（id != 最新id）为deleted=1
				int updateCount = jdbcTemplate.update(UPDATE_DELETED_SQL, serverName, machineId, latestIdObj);
				SystemMigrationLogger.info("【清理重复数据】{}+{}：成功标记{}条旧记录为deleted=1（保留最新记录ID：{}）"+serverName + machineId+ updateCount+ latestIdObj);
			}
			SystemMigrationLogger.info("【清理重复数据】所有重复记录清理流程执行完成");
			// Returns true even when some groups were skipped above. Only an exception yields
			// false.
			return true;
		} catch (Exception e) {
			// 捕获所有异常（空指针、SQL异常、数据类型异常等），打印日志后继续安装
			SystemMigrationLogger.info("【清理重复数据】执行过程中出现异常，部分组合可能未清理"+e.toString());
			return false;
		}

	}



	public boolean inserIntoBasicDataByInstallAPI(String taskId) {
		// The boolean result is ignored, so installation continues even if the cleanup failed.
		deleteDuplicateServerMachineData();
		// The set collapses repeated machine ids, so createJdk runs once per machine.
		Set<String> machineIdSet = new HashSet<>();
		List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();

		for (MachineInfo machineInfo : machineInfoList) {
			machineIdSet.add(machineInfo.getId());
		}

		try {
			// The flag stays raised until the finally block clears it, on success, on a false
			// return or on an exception.
			StartMigrationService.migrationInstallArund = true;

			// Outside XC the JDK is created per machine id. On XC, prepareJdk pushes it to each
			// machine's IP instead.
			if (!PlatformConfigHelper.isXC()) {
				InstallMicroService installMicroService = new InstallMicroService();
				for (String machineId : machineIdSet) {
					installMicroService.createJdk(machineId);
				}
			} else {
				prepareJdk();
			}

			SystemMigrationLogger.info("开始调用插入技强保存配置信息around_server_select.json");
			Object obj = InstallMsg(taskId);
			SystemMigrationLogger.info("调用安装逻辑返回结果:" + obj);

			// The install result counts as success only when its string form contains "data=true".
			// A null result, which InstallMsg returns when interrupted, counts as failure.
			if (null == obj || !obj.toString().contains("data=true")) {
				return false;
			}

			// These three installs run in order and only after the main install succeeds. An
			// exception in any of them skips the rest and returns false.
			LibreofficeInstallHelper libreofficeInstallHelper = new LibreofficeInstallHelper();
			libreofficeInstallHelper.install();

			GoogleChromeInstallHelper googleChromeInstallHelper = new GoogleChromeInstallHelper();
			googleChromeInstallHelper.install();

			WkhtmltopdfInstallHelper wkhtmltopdfInstallHelper = new WkhtmltopdfInstallHelper();
			wkhtmltopdfInstallHelper.install();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("周边服务安装过程抛出异常:" + e.toString());
			LogUtil.writeLog("xcMigation", "", "周边服务安装过程抛出异常:" + XcUtils.getExceptionString(e));
			return false;
		} finally {
			StartMigrationService.migrationInstallArund = false;
		}
	}

	/**
	 * Sends PlatformConfigHelper.jdkPath to each enabled machine's IP and logs each result. A
	 * failed send does not stop the loop or change any return value.
	 */
	public void prepareJdk(){
		JdkInstallHelper jdkInstallHelper = new JdkInstallHelper();

		MachineInfoManager.getInstance().getEnableMachineInfo().stream()
				.map(m -> m.getIp()).forEach( ip -> {
			showMsg(String.format("[%s]设置jdk结果：%s", ip,
                    jdkInstallHelper.sendJdk(ip,PlatformConfigHelper.jdkPath)
            ));
        });


	}

	/**
	 * Writes the message to both the migration logger and the xcMigation log.
	 */
	private void showMsg(String msg){
		SystemMigrationLogger.info(msg);
		LogUtil.writeLog("xcMigation", "", msg);
	}

	/**
	 * Returns true only when the JSON status field equals 1. A null, unparseable or status-less
	 * response returns false: a missing status makes getInteger return null, and unboxing it
	 * throws, which the catch turns into false.
	 */
	private boolean parseRs(String resp) {

		try {

			if(resp == null){
				return false;
			}
			JSONObject obj = JSON.parseObject(resp);

			if (obj.getInteger("status") == 1){
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public Object InstallMsg(String taskId){
		InstallAroundService clusterService = new InstallAroundService();

		try {
			boolean b = false;
			if (PlatformConfigHelper.isXC()) {

				// A value of "1" selects the containerised install. Any other value, or no value,
				// uses installByJava.
				String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
				if ("1".equals(aroundContainer)) {
					JsonResponse response = new InstallMicroService().installAround(taskId);
					SystemMigrationLogger.info("xc周边容器化安装结果:" + response);

					// A null JsonResponse from installAround is treated as success, and any
					// non-null response as failure.
					if (response == null) {
						b = true;
					} else {
						b = false;
					}
				} else {
					SystemMigrationLogger.info("xc非容器化环境安装开始---");
					b = clusterService.installByJava(taskId);
				}

				// On failure the task is updated with status 5. Only the XC branch does this.
				if (!b) {
					ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
				}

				return HttpResponse.createInstance(b);
			} else {
				SystemMigrationLogger.info("调用安装installByAnsible");
				String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,
						"aroundContainer");
				// This containerised branch returns straight away and, unlike the XC branch,
				// leaves the task status unchanged.
				if ("1".equals(aroundContainer)) {
					JsonResponse response = new InstallMicroService().installAround(taskId);
					SystemMigrationLogger.info("周边容器化安装结果:" + response);

					if (response == null) {
						return HttpResponse.createInstance(true);
					} else {
						return HttpResponse.createInstance(false);
					}
				} else {
					SystemMigrationLogger.info("非容器化环境安装开始---");
					b = clusterService.installByAnsible(taskId);
				}

				return HttpResponse.createInstance(b);
			}

		} catch (InterruptedException e) {
			// Interruption is reported to the caller as null.
			e.printStackTrace();
			return null;
		}
	}
}
