/*
 * Runs a scheduled pass that registers newly found Redis servers and then monitors every server
 * stored in the redisSeting table. process reads the stored rows and gathers running servers from
 * AroundServerAction. It inserts each found server whose ip and port are not yet stored, then
 * opens a Jedis connection per stored row. Each connection goes through a RedisConfigBean to
 * RedisBigKeys, RedisInfo and RedisSlowLog, and a system setting switches each of these off. The
 * previous connection is closed before the next one opens, and the finally block closes the last
 * one.
 */
package weaver.monitor.rule.redis.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.jmxConnPool.detail.RedisInfo;
import weaver.monitor.rule.common.jmxConnPool.detail.entity.RedisConfigBean;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.RedisUtil;
import weaver.monitor.util.SpringContextUtil;

public class RedisDetailMonitorRule extends CronScheduleRuleTemplate {

    private static Logger logger = Logger.getLogger(RedisDetailMonitorRule.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public void process() {

        logger.info("RedisDetailMonitorRule start");
        try {

            List<Map<String,Object>> aroundServers= new ArrayList();
            List<Map<String,Object>> list=new ArrayList<>();
            // Failures in this block are printed and the run continues with whatever was loaded.
            // If the query fails, list stays empty and no server is monitored. If only the
            // discovery call fails, the stored servers are still monitored.
            try {
                list = jdbcTemplate.queryForList("select * from redisSeting");

                aroundServers = AroundServerAction.getInstance().getRedisClientInfo();
                // The run ends early only when there are no stored servers and no found servers,
                // both before and after the nacos lookup.
                if(aroundServers.size()==0&&list.size()==0){
                    logger.errorOneDay("RedisDetailMonitorRule error,aroundServers:{},list:{}","RedisDetailMonitorRule1",aroundServers.size(),list.size());
                    //没拿到redis client ip，从nacos拿
                    aroundServers =  AroundServerAction.getInstance().getRedisClientInfoForNacos();
                    if(aroundServers.size()==0&&list.size()==0){
                        return;
                    }
                }
                // The nodes of nacos join those of around_server, each node once.
                List<Map<String,Object>> nacosServers = AroundServerAction.getInstance().getRedisClientInfoForNacos();
                if(!CollectionUtils.isEmpty(nacosServers)){
                    // removeAll relies on Map equality, so a nacos entry is dropped only when all
                    // of its key-value pairs equal those of an around_server entry.
                    nacosServers.removeAll(aroundServers);
                    aroundServers.addAll(nacosServers);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            Jedis jedis = null;
            try {
                for (Map<String, Object> aroundServer : aroundServers) {
                    try {
                        // A found server counts as new when no stored row has an equal ip and an
                        // equal port object. An exception here, such as a missing ip, skips only
                        // that server.
                        if (!list.stream().anyMatch(s -> aroundServer.get("ip").equals(s.get("ip")) && aroundServer.get("port").equals(s.get("port")))) {
                            String ip = (String) aroundServer.get("ip");
                            // Addresses written with square brackets are not registered.
                            if (ip.contains("[") && ip.contains("]")){
                                continue;
                            }
                            // New rows get a random lowercase UUID as id, the name "redis-" plus
                            // the ip, and isNow 1. They are not added to list, so they are first
                            // monitored on a later run.
                            jdbcTemplate.update("insert into redisSeting(id,ip,port,paw,redisname,sourceIP,isNow) values (?,?,?,?,?,?,?)",
                                    UUID.randomUUID().toString().toLowerCase(), aroundServer.get("ip"), aroundServer.get("port"), aroundServer.get("password"), "redis-" + aroundServer.get("ip"), aroundServer.get("ip"), 1);
                        }
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }

                for (Map<String, Object> redis : list) {
                    //对redis逐个监控
                    String id = (String) redis.get("id");
                    // Concatenating with an empty string turns a null ip, port or name into the
                    // text "null" instead of throwing.
                    String ip = redis.get("ip") + "";
                    String portStr = redis.get("port") + "";
                    String paw = (String) redis.get("paw");
                    String name= redis.get("redisname")+"";

                    RedisConfigBean configBean = new RedisConfigBean();
                    configBean.setId(id);
                    configBean.setRedisIp(ip);
                    configBean.setRedisPassword(paw);
                    configBean.setRedisName(name);

                    //关闭上一个redis的连接
                    if(jedis!=null){
                        RedisUtil.getInstance().closeJedis(jedis);
                    }
                    // The connect and socket timeouts are both 1000 ms. A non-numeric port or a
                    // failed connect skips only this server.
                    try {
                        int port = Integer.parseInt(portStr);
                        configBean.setRedisPort(port);
                        jedis = new Jedis(ip, port, 1000, 1000);
                        if (paw != null) {
                            jedis.auth(paw);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        continue;
                    }
                    configBean.setJedis(jedis);


                    // A check is skipped only when its setting reads exactly "0". A null setting
                    // becomes "null" through the concatenation and so counts as enabled. All three
                    // checks use the same connection, in this order.
                    if(!"0".equals(SystemSetting.getProperty("redis-bigKey")+"")) {
                        RedisBigKeys redisBigKeys = new RedisBigKeys();
                        redisBigKeys.process(configBean);
                    }

                    if(!"0".equals(SystemSetting.getProperty("redis-info")+"")) {
                        RedisInfo redisInfo = new RedisInfo();
                        redisInfo.process(configBean);
                    }

                    if(!"0".equals(SystemSetting.getProperty("redis-slowLog")+"")) {
                        RedisSlowLog redisSlowLog = new RedisSlowLog();
                        redisSlowLog.process(configBean);
                    }
                }
            }catch (Exception e){
                // An exception that reaches this catch stops the remaining servers for this run;
                // the finally block still closes the current connection.
                this.logger.errorOneDay("RedisDetailMonitorRule error ", "RedisDetailMonitorRule2",e);
                return;
            }finally {
                if(jedis!=null){
                    RedisUtil.getInstance().closeJedis(jedis);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
