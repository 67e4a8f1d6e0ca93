/*
 * Copies the recent slow-log entries of one Redis server into the redisslowlog table. process
 * makes sure the table exists, then redisSlowLogMonitor reads up to 100 entries through the Jedis
 * connection in the config bean. It inserts one row per entry with the server name and the current
 * time.
 */
package weaver.monitor.rule.redis.detail;

import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.util.Slowlog;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.entity.RedisConfigBean;
import weaver.monitor.util.SpringContextUtil;

public class RedisSlowLog {

    private static Logger log = Logger.getLogger(RedisSlowLog.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String   createTableSql ="CREATE TABLE if not exists redisslowlog (" +
            "    `id`            INTEGER      PRIMARY KEY auto_increment," +
            "     redisName varchar(50) NOT NULL  ," +
            "  slow_id bigint NOT NULL ," +
            "  execution_time bigint NOT NULL," +
            "  args varchar(255)  NOT NULL  ," +
            "   timestamp bigint DEFAULT NULL ," +
            "  create_time datetime NOT NULL "+
            ")";

    private static String insertsql="insert into redisslowlog(redisName,slow_id,execution_time,args,timestamp,create_time) values(?,?,?,?,?,?)";

    public void process(RedisConfigBean redisConfigBean){
        this.createMonitorTableIfNotExists();
        this.redisSlowLogMonitor(redisConfigBean);
    }


    /**
     * 创建 表
     */
    public  void createMonitorTableIfNotExists(){
        try {
            // Unlike in RedisBigKeys, a failure to create the table is discarded without logging.
            this.jdbcTemplate.execute(this.createTableSql);
        }catch (Exception e){
            //建表失败时忽略
        }
    }

    public void redisSlowLogMonitor(RedisConfigBean redisConfigBean) {
        try {
            if (redisConfigBean==null||redisConfigBean.getJedis()==null){
                this.log.errorOneDay("Redis redisSlowLogMonitor redisConfigBean == {}", "redisSlowLogMonitor1",redisConfigBean);
                return;
            }
            Jedis jedis=redisConfigBean.getJedis();
            // Every returned entry is inserted on each run, so an entry still in the server's slow
            // log is stored again later; slow_id is not checked against stored rows.
            List<Slowlog> slowlogs = jedis.slowlogGet(100);
            for (Slowlog slowlog : slowlogs) {
                StringBuilder command=new StringBuilder();
                for (String arg : slowlog.getArgs()) {
                    // Each argument is followed by a space, so the text ends with one. It is then
                    // cut to 255 characters to fit the args column.
                    command.append(arg).append(" ");
                }
                this.jdbcTemplate.update(this.insertsql,new Object[]{
                        redisConfigBean.getRedisName(),
                        slowlog.getId(),
                        slowlog.getExecutionTime(),
                        command.length() > 255 ? command.substring(0, 255) : command.toString(),
                        slowlog.getTimeStamp(),
                        new Date()
                });
            }
        }catch (Exception e){
            // A failure stops the remaining inserts for this server and is only logged.
            this.log.errorOneDay("Redis redisSlowLogMonitor error ", "redisSlowLogMonitor2",e);
        }
    }

}
