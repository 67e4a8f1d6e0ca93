package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.es.EsClientPoolFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The operations on the around servers (redis, elasticsearch...) of E10. No bus rule: RuleRecorder
 * would record it beside ServerAction and serve only the one of higher priority.
 */
public class AroundServerAction {
    private static final Logger logger = Logger.getLogger(AroundServerAction.class);
    private static final String REDIS_NACOS_DATA_ID = "weaver-env.properties";
    private static final String REDIS_NACOS_PREFIX = "env.weaver.cache.layering-cache.redis.";

    /** the Elasticsearch nodes of E10 (ip, port, password), as last read from around_server */
    public static final List<Map<String, Object>> e10EsCache = new CopyOnWriteArrayList<>();

    private static class Holder {
        private static final AroundServerAction INSTANCE = new AroundServerAction();
    }

    public static AroundServerAction getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The services of that name in use on the machines in use.
     */
    public List<ServerInfo> getAvailableMonitorServer(String serverName) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
    }

    /**
     * The redis nodes (ip, port, password) of around_server; an ip list "h1,h2" gives a node each.
     */
    public List<Map<String, Object>> getRedisClientInfo() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : queryAroundServer("redis")) {
            for (String ip : String.valueOf(row.get("ip")).split(",")) {
                result.add(node(ip.trim(), String.valueOf(row.get("port")), (String) row.get("password")));
            }
        }
        return result;
    }

    /**
     * The redis nodes of E10's Nacos config weaver-env.properties: the cluster list "h1:6379,h2:6379"
     * with its password.
     */
    public List<Map<String, Object>> getRedisClientInfoForNacos() {
        Map<String, Object> config = NacosUtil.getAllConfigByDataId(REDIS_NACOS_DATA_ID);
        Object cluster = config.get(REDIS_NACOS_PREFIX + "cluster");
        List<Map<String, Object>> result = new ArrayList<>();
        if (cluster == null || StringUtils.isBlank(cluster.toString())) {
            return result;
        }
        String password = (String) config.get(REDIS_NACOS_PREFIX + "password");
        for (String hostPort : cluster.toString().split(",")) {
            String ip = StringUtils.substringBeforeLast(hostPort.trim(), ":");
            String port = hostPort.contains(":") ? StringUtils.substringAfterLast(hostPort.trim(), ":") : (String) config.get(REDIS_NACOS_PREFIX + "port");
            result.add(node(ip, port, password));
        }
        return result;
    }

    /**
     * Reads again the Elasticsearch nodes of E10 (after an install).
     */
    public static void updateE10EsCache() {
        List<Map<String, Object>> rows = queryAroundServer("elasticsearch");
        e10EsCache.clear();
        e10EsCache.addAll(rows);
        logger.info("E10 ES 缓存已更新: {}", rows.stream().map(r -> r.get("ip") + ":" + r.get("port")).collect(Collectors.toList()));
    }

    /**
     * Points the monitor's Elasticsearch pool at the elasticsearch service of ELK (E10_ELK).
     */
    public static void updateELKEsCache() {
        List<ServerInfo> esServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK").stream()
                .filter(s -> StringUtils.contains(s.getServerName(), "elasticsearch"))
                .collect(Collectors.toList());
        if (esServers.isEmpty()) {
            logger.info("未找到 ELK 的 elasticsearch 服务");
            return;
        }
        String ips = esServers.stream().map(s -> s.getMachineInfo().getIp()).distinct().collect(Collectors.joining(","));
        String port = esServers.get(0).getServerport();
        EsClientPoolFactory.init(ips, StringUtils.isNumeric(port) ? Integer.parseInt(port) : EsClientPoolFactory.ES_PORT,
                EsClientPoolFactory.userName, EsClientPoolFactory.password);
        logger.info("ELK ES 缓存已更新: {}:{}", ips, port);
    }

    private static List<Map<String, Object>> queryAroundServer(String type) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.queryForList("select ip, port, password from around_server where deleted = 0 and type = ?", type);
    }

    private static Map<String, Object> node(String ip, String port, String password) {
        Map<String, Object> node = new HashMap<>();
        node.put("ip", ip);
        node.put("port", port);
        node.put("password", password);
        return node;
    }
}
