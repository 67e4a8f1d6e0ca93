/*
 * Keeps the monitoragent table of agent nodes in step with machine records and with heartbeats
 * reported by agents. A lazily created singleton holds a JdbcTemplate taken from the Spring
 * context. Registration, ip and status updates and deletes write rows directly. isAgentExist reads
 * through a static cache of ips known to exist, which the ip-changing methods evict. updateStatus
 * records the last-seen time per ip in a static map, and outside the new container deployment mode
 * one background thread started by the constructor marks every agent online or offline from that
 * map every 30 seconds. The row with ID '1' is the local agent and is skipped by the status and
 * repair passes.
 */
package weaver.monitor.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorAgentManager {
	private static final Logger logger = Logger.getLogger(MonitorAgentManager.class);
	/**
	 * Last heartbeat time in epoch milliseconds, keyed by ip. Written by updateStatus and read by
	 * CheckMonitorStatus; entries are never removed, so an ip seen once stays in the map.
	 */
	private static ConcurrentHashMap<String, Long> agentStatusTime = new ConcurrentHashMap<String, Long>();
	/**
	 * Resolved when the singleton is built on the first getInstance call, so the Spring context
	 * must already be up by then.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


	private static ConcurrentHashMap<String, String> clientIdCache = new ConcurrentHashMap<String, String>();

	/**
	 * ip 是否存在于 monitoragent 表的校验缓存
	 * <p>
	 * 用于减少 {@code select count(1) from monitoragent where ip=?} 的重复查询。
	 * key = ip，value = 该 ip 在 monitoragent 表中是否存在。<br>
	 * - 命中：直接返回，无需查库；<br>
	 * - 未命中：回源查库，仅在存在时写缓存。<br>
	 * updateIp / registerInContainerEnv / updateClientIp 等
	 * ip 变更点会主动清理该缓存，保证数据一致性。
	 * </p>
	 */
	private static final ConcurrentHashMap<String, Boolean> AGENT_EXIST_CACHE = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Only the machine_id is known here, not the ip, so the whole existence cache is dropped
	 * rather than a single entry.
	 */
	public void unRegister(String machineId) {
		jdbcTemplate.update("delete from monitoragent where machine_id=?", machineId);
		// ip 与数据库映射可能发生变化，清空缓存以便下一次回源重查
		AGENT_EXIST_CACHE.clear();
	}

	public void delAgentInContainerEnvByServerName(String serverName) {
		// Deletes every agent row whose machine belongs to the named server in server_info, except
		// the row whose machine_id equals the fixed value bound as the second parameter.
		String Sql = "delete from monitoragent where machine_id in (select machine_id from server_info where server_name=?) and machine_id<>?";
		jdbcTemplate.update(Sql, serverName, "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
		AGENT_EXIST_CACHE.clear();
	}

	public void delAgentInContainerEnvByServerId(String serverId) {
		// Same delete as the method above, but the server is selected by its server_info id
		// instead of its name.
		String Sql = "delete from monitoragent where machine_id in (select machine_id from server_info where id=?) and machine_id<>?";
		jdbcTemplate.update(Sql,serverId, "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
		AGENT_EXIST_CACHE.clear();
	}

	public List<Map<String, Object>> getAllAgent() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// Any query failure is swallowed and an empty list is returned, so callers cannot tell
			// an empty table from a database error.
			list = jdbcTemplate.queryForList("select ID,ip,port,agenttype,code,monitorstatus,alias,machine_id from monitoragent");
		} catch (Exception e) {}
		return list;
	}

	public Map<String, Object> getAgentByIp(String ip) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// queryForMap throws when no row or more than one row matches; both cases are logged
			// and the empty map is returned.
			map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias from monitoragent where ip=?", ip);
		} catch (Exception e) {
			logger.error("查询代理节点失败 ip=" + ip + " -> " + e.getMessage());
		}
		return map;
	}

	/**
	 * 校验指定 ip 是否存在于 monitoragent 表（即是否已注册代理节点）。
	 * <p>
	 * 通过 {@link #AGENT_EXIST_CACHE}
	 * 减少对 {@code select count(1) from monitoragent where ip=?} 的重复查库。
	 * 仅缓存“存在”结果，缺失结果每次回源查库。
	 * </p>
	 *
	 * @param ip 待校验的 ip
	 * @return true 表示数据库中存在该 ip 记录或查询异常；false 表示不存在或入参非法
	 */
	public boolean isAgentExist(String ip) {
		// 入参非法直接返回 false，不污染缓存
		if (ip == null || ip.isEmpty()) {
			return false;
		}
		// 缓存命中直接返回
		Boolean cached = AGENT_EXIST_CACHE.get(ip);
		if (cached != null) {
			return cached;
		}
		// 缓存未命中，回源查询数据库
		boolean exist;
		try {
			Integer count = jdbcTemplate.queryForObject(
				"select count(1) from monitoragent where ip=?", Integer.class, ip);
			exist = count != null && count > 0;
		} catch (Exception e) {
			logger.error("校验代理节点是否存在失败 ip=" + ip + " -> " + e.getMessage());
			// 异常场景保守返回 true
			return true;
		}
		// 仅缓存“存在”的结果
		if (exist) {
			AGENT_EXIST_CACHE.put(ip, Boolean.TRUE);
		}
		return exist;
	}

	/**
	 * 清理指定 ip 的存在性缓存。
	 * <p>
	 * 在 ip 发生变更（updateIp）、新注册（registerInContainerEnv）、
	 * client ip 更新（updateClientIp）等动作发生后调用，保证
	 * {@link #isAgentExist(String)} 的结果与数据库保持一致。
	 * </p>
	 *
	 * @param ip 待失效的 ip
	 */
	public void invalidateAgentExistCache(String ip) {
		if (ip == null || ip.isEmpty()) {
			return;
		}
		AGENT_EXIST_CACHE.remove(ip);
	}

	public Map<String, Object> getAgentByMachineId(String machineId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Unlike the other lookups this one also returns is_container_deploy; any failure,
			// including no matching row, yields an empty map.
			map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias,is_container_deploy from monitoragent where machine_id=?", machineId);
		} catch (Exception e) {}

		return map;
	}

	public Map<String, Object> getAgentById(String id) {
		Map<String, Object> map = new HashMap<>();
		try {
			map = jdbcTemplate.queryForMap("select ID,ip,port,agenttype,monitorstatus,alias,machine_id from monitoragent where ID=?", id);
		} catch (Exception e) {}
		return map;
	}

	/**
	 * The local agent is always stored as the row with ID '1'.
	 */
	public Map<String, Object> getLocalAgent() {
		return getAgentById("1");
	}

	public void setLocalAgent() {
		try {
			String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
			String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
			// A count above zero means the row exists; a query error reaches the catch below and
			// nothing is written.
			if (jdbcTemplate.queryForObject("select count(1) from monitoragent where ID='1'", Integer.class) > 0) {
				jdbcTemplate.update("update monitoragent set ip=?,machine_id=? where id='1'", new Object[]{ip,machineId});
			} else {
				// The local row is created with port 9081 and monitorstatus 1; updateClientIp
				// later rewrites the ip of every row with that port.
				jdbcTemplate.update("insert into monitoragent(ID,ip,port,code,agenttype,alias,machine_id,monitorstatus) values('1',?,'9081',null,'',null,?,1)", new Object[]{ip,machineId});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holder idiom: the JVM initialises this class on the first getInstance call, so the instance
	 * is built once, thread-safely, and the status thread starts at that moment.
	 */
	private static class  MonitorAgentManagerHolder{
		private static final MonitorAgentManager MONITOR_AGENT_MANAGER  = new MonitorAgentManager();
	}

	public static MonitorAgentManager getInstance() {
		return MonitorAgentManagerHolder.MONITOR_AGENT_MANAGER;
	}

	/**
	 * 修正代理节点与数据库机器的ip及machineId不对应的问题
	 */
	public void repairData() {
		try {
			List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
			List<Map<String, Object>> monitoragents = getAllAgent();
			String UpSql = "update monitoragent set machine_id=? where machine_id=?";
			String delSql = "delete from monitoragent where machine_id=?";
			for (Map<String, Object> monitoragent : monitoragents) {
				String monitorAgentId = (String) monitoragent.get("ID");
				String monitorAgentMachineId = (String) monitoragent.get("machine_id");
				if (monitorAgentId.equals("1")) continue;
				//过滤出与代理节点 ip 相同的机器信息
				List<MachineInfo> findMachineInfo = machineInfos.stream().filter(machineInfo -> machineInfo.getIp().equals(monitoragent.get("ip"))).collect(Collectors.toList());
				if (findMachineInfo.size() > 0 && !findMachineInfo.get(0).getId().equals(monitorAgentMachineId)) {
					jdbcTemplate.update(UpSql,findMachineInfo.get(0).getId(),monitorAgentMachineId);
					logger.info("修正monitoragent中machineId{}为{}",monitorAgentMachineId,findMachineInfo.get(0).getId());
				} else if (findMachineInfo.size() == 0 && "0".equals(String.valueOf(monitoragent.get("monitorstatus")))) {
					jdbcTemplate.update(delSql,monitorAgentMachineId);
					logger.info("修正monitoragent中清理{}",monitoragent);
				}
			}
		} catch (Exception e) {
			logger.error("修正数据错误",e);
		}
	}

	public String getClientIdByMachineId(String machineId) {
		String clientId = null;
		try {
			try {
				// The client id is stored in the code column. No row gives
				// EmptyResultDataAccessException and a null result; other failures reach the outer
				// catch and also return null.
				clientId = jdbcTemplate.queryForObject("select code from monitoragent where machine_id=?", String.class, machineId);
			} catch (EmptyResultDataAccessException e) {
				logger.debug("serverid is empty!");
			}
		} catch (Exception e) {
			logger.error("Unexpected error occur at getClientIdByMachineId of MonitorAgentManager , cause: ",e);
		}
		return clientId;
	}

	public void register(String ip,String monitorId,String serverIdFromDb,String clientId) {
		List<String> addressParts = new ArrayList<>(Arrays.asList(monitorId.split("/")[0].split(":")));
		String port = addressParts.get(addressParts.size() - 1);
		// Upsert keyed on ip; on update the row's ID itself is overwritten with monitorId.
		if (jdbcTemplate.queryForObject("select count(1) from monitoragent where ip=?",new Object[]{ip},Integer.class) == 0) {
			jdbcTemplate.update("insert into monitoragent(ID,machine_id,ip,port,code,agenttype)values(?,?,?,?,?,?)"
					, new Object[]{monitorId, serverIdFromDb, ip, port, clientId, ""});
		} else {
			jdbcTemplate.update("update monitoragent set ID=?,machine_id=?,port=?,code=?,agenttype=? where ip=?"
					, new Object[]{monitorId, serverIdFromDb, port, clientId, "", ip});
		}
	}

	public void registerInContainerEnv(String ip,String monitorId,String clientId) {
		// In this mode monitorId is looked up as the machine_name. If no enabled machine matches,
		// queryForObject throws and nothing is written.
		String machineId = jdbcTemplate.queryForObject("select id from machine_info where machine_name=? and enable=1", new Object[]{monitorId},String.class);
		// Keyed on ID rather than ip; the update branch leaves ip and code unchanged and only
		// refreshes machine_id, status and the container flag.
		if (jdbcTemplate.queryForObject("select count(1) from monitoragent where ID=?",new Object[]{monitorId},Integer.class) == 0) {
			jdbcTemplate.update("insert into monitoragent(ID,machine_id,ip,port,code,agenttype,monitorstatus,is_container_deploy)values(?,?,?,?,?,?,1,1)"
					, new Object[]{monitorId, machineId, ip, null, clientId, ""});
		} else {
			jdbcTemplate.update("update monitoragent set monitorstatus=1,machine_id=?,is_container_deploy=? where ID=?"
					, machineId,1,monitorId);
		}
		// 注册/更新了 ip 对应的代理节点，清理缓存以便后续 isAgentExist 返回最新结果
		invalidateAgentExistCache(ip);
	}

	public void updateClientId(String clientId,String monitorId) {
		// Setting the client id also marks the agent online.
		jdbcTemplate.update("update monitoragent set code=?,monitorstatus=1 where ID=?",new Object[]{clientId,monitorId});
	}

	public void updateClientIdByIp(String clientId,String ip) {
		jdbcTemplate.update("update monitoragent set code=?,monitorstatus=1 where ip=?",new Object[]{clientId,ip});
	}
	public void updateClientIp(String ip) {
		// Rewrites the ip of every row with port 9081, which includes the local row written by
		// setLocalAgent. The old ip is not known here, so the whole cache is dropped.
		jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where port=9081",new Object[]{ip});
		// clientIp 发生变化会影响注册信息，清理缓存
		AGENT_EXIST_CACHE.clear();
	}

	public void updateIp(String oldIp,String newIp) {
		jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where ip=?",new Object[]{newIp,oldIp});
		// ip 发生变化，旧 ip 指向的记录已无效，新 ip 需要重新查询 — 清理两侧缓存
		invalidateAgentExistCache(oldIp);
		invalidateAgentExistCache(newIp);
	}

	public void updateIpByMachineId(String machineId,String newIp) {
		jdbcTemplate.update("update monitoragent set ip=?,monitorstatus=1 where machine_id=?",new Object[]{newIp,machineId});
		AGENT_EXIST_CACHE.clear();
	}
	public void updateisContainerDeployByMachineId(String machineId,Integer inContainerDeploy) {
		jdbcTemplate.update("update monitoragent set is_container_deploy=?,monitorstatus=1 where machine_id=?",new Object[]{inContainerDeploy,machineId});
	}

	public void updateStatusByIp(String ip,Integer monitorstatus) {
		jdbcTemplate.update("update monitoragent set monitorstatus=? where ip=?",new Object[]{monitorstatus,ip});
	}

	public void updateStaus(String id, Integer monitorstatus) {
		jdbcTemplate.update("update monitoragent set monitorstatus=? where ID=?",new Object[]{monitorstatus,id});
	}

	/**
	 * Heartbeat entry point. It records the time for the ip and at once flips a matching offline
	 * row to 1, so the agent shows online without waiting for the next 30-second pass.
	 */
	public void updateStatus(String ip) {
		Long now = System.currentTimeMillis();
		List<Map<String, Object>> agents = getAllAgent();
		for (Map<String, Object> agent : agents) {
			if (agent.get("ID").equals("1")) {
				continue;
			}
			if (agent.get("ip").equals(ip)) {
				// Only recorded when the ip matches a non-local row, so heartbeats from
				// unregistered ips leave no entry.
				agentStatusTime.put(ip,now);
				// A null status is treated like 0; otherwise the value must be an Integer for the
				// cast.
				if (agent.get("monitorstatus") == null || ((Integer) agent.get("monitorstatus")) == 0) {
					agent.put("monitorstatus",1);
					MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "",(Integer) agent.get("monitorstatus"));
				}
			}
		}
	}

	/**
	 * Each pass sleeps 30 s and then writes a status for every non-local agent: 0 if its ip was
	 * never seen, 0 if it was last seen more than 30000 ms ago, otherwise 1. Example: last
	 * heartbeat at 100000 and a pass at 125000 gives a difference of 25000, so online; a pass at
	 * 135000 gives 35000, so offline.
	 */
	private static class CheckMonitorStatus implements  Runnable {
		@Override
		public void run() {
			for (;;) {
				try {
					// Checked at the start of every loop, so the thread ends once container
					// deployment is detected.
					if (ContainerUtil.isNewContainerDeploy()) {
						logger.info("容器化环境退出更新代理状态");
						break;
					}
					Thread.sleep(30 * 1000);
					Long now = System.currentTimeMillis();
					List<Map<String, Object>> agents = MonitorAgentManager.getInstance().getAllAgent();
					for (Map<String, Object> agent : agents) {
						try {
							if ("1".equals(agent.get("ID"))) {
								continue;
							}
							if (!agentStatusTime.containsKey(agent.get("ip")+"")) {
								agent.put("monitorstatus",0);
								MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "",(Integer) agent.get("monitorstatus"));
								continue;
							}
							if (now - agentStatusTime.get(agent.get("ip") + "") > 30*1000) {
								agent.put("monitorstatus",0);
								MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "",(Integer) agent.get("monitorstatus"));
								continue;
							}
							agent.put("monitorstatus",1);
							MonitorAgentManager.getInstance().updateStaus(agent.get("ID") + "",(Integer) agent.get("monitorstatus"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private MonitorAgentManager() {
		if (!ContainerUtil.isNewContainerDeploy()) {
			// A one-thread pool runs the endless status loop, so only one checker exists per
			// instance.
			ExecutorFactory.getFixedThreadPool("checkMonitorStatus-thread", 1).execute(new CheckMonitorStatus());
		}
	}
}
