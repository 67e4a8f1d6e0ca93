/*
 * Finds the largest keys of one Redis server and stores them in the redisbigkeys table. process
 * first makes sure the table exists. It then calls redisBigKeysMonitor, which takes the Jedis
 * connection from the config bean and asks getBigKeys for the largest keys of each type.
 * getBigKeys scans the keyspace for about 30 seconds and keeps the largest keys per type in
 * bounded priority queues. Each kept entry becomes one inserted row tagged with the server's name
 * and id.
 */
package weaver.monitor.rule.redis.detail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.DebugParams;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.entity.RedisConfigBean;
import weaver.monitor.util.SpringContextUtil;

public class RedisBigKeys {

    private static Logger log = Logger.getLogger(RedisBigKeys.class);
        
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String   createTableSql ="CREATE TABLE if not exists redisbigkeys (" +
            "    id            INTEGER      PRIMARY KEY auto_increment ,"+
            "     redisName varchar(50) NOT NULL  ," +
            "  redisId bigint NOT NULL  ," +
            "  rediskey varchar(128) NOT NULL ,"+
            "  type varchar(16) NOT NULL ,"+
            "  keySize varchar(255) NOT NULL   ,"+
            "  create_time datetime NOT NULL "+
            ")";
    private static String insertsql="insert into redisbigkeys(redisName,redisId,rediskey,type,keySize,create_time) values(?,?,?,?,?,?)";

    public void process(RedisConfigBean redisConfigBean){
        // A failure to create the table is only logged, and the monitoring step still runs.
        this.createMonitorTableIfNotExists();
        this.redisBigKeysMonitor(redisConfigBean);
    }


    /**
     * 创建 表
     */
    public void createMonitorTableIfNotExists(){
        try {
            this.jdbcTemplate.execute(this.createTableSql);
        }catch (Exception e){
            this.log.errorOneDay("createMonitorTableIfNotExists error", "createMonitorTableIfNotExists", e);
        }
    }

    public void redisBigKeysMonitor(RedisConfigBean redisConfigBean){
        try {
            if (redisConfigBean==null||redisConfigBean.getJedis()==null){
                this.log.errorOneDay("redisBigKeysMonitor redisConfigBean == {}", "redisBigKeysMonitor1",redisConfigBean);
                return;
            }
            Jedis jedis=redisConfigBean.getJedis();
            List<PriorityQueue<String[]>> result = this.getBigKeys(jedis);
            if (result==null||result.isEmpty()){
                this.log.errorOneDay("redisBigKeysMonitor 未监控到big keys", "redisBigKeysMonitor2");
                return;
            }
            for(int j=0;j<result.size();j++){
                PriorityQueue<String[]> q = result.get(j);
                Iterator<String[]> it=q.iterator();
                while(it.hasNext()){
                    String[] bigObject = it.next();
                    // Writes one row per kept key. Element 0 is the key, cut to 128 characters to
                    // fit the rediskey column; element 2 is the type and element 1 the serialized
                    // length as text. Rows follow the PriorityQueue iterator order, which is not
                    // sorted by size.
                    this.jdbcTemplate.update(this.insertsql,new Object[]{
                            redisConfigBean.getRedisName(),
                            redisConfigBean.getId(),
                            bigObject[0].length() > 128 ? bigObject[0].substring(0, 128) : bigObject[0],
                            bigObject[2],
                            bigObject[1],
                            new Date()
                    });
                }

            }

        }catch (Exception e){
            // Any failure, including a failed insert, stops the remaining inserts for this server;
            // it is logged and not rethrown.
            this.log.errorOneDay("redisBigKeysMonitor error ---> {}", "redisBigKeysMonitor3",e);
        }
    }

    /**
     * Returns five queues in the fixed order string, list, hash, set, zset. Each element is {key,
     * serialized length, type}. At most 10 string keys and 5 keys of each other type are kept. If
     * the time limit ends the scan first, the queues reflect only the part of the keyspace
     * scanned.
     */
    public List<PriorityQueue<String[]>> getBigKeys(Jedis jedis){
        List<PriorityQueue<String[]>> result=new ArrayList<>();
        //初始化不同类型的大key队列
        PriorityQueue<String[]> strQueue = new PriorityQueue(this.comparator);
        PriorityQueue<String[]> listQueue = new PriorityQueue(this.comparator);
        PriorityQueue<String[]> hashQueue = new PriorityQueue(this.comparator);
        PriorityQueue<String[]> setQueue = new PriorityQueue(this.comparator);
        PriorityQueue<String[]> zsetQueue = new PriorityQueue(this.comparator);
        //最多扫描30秒
        String cursor= ScanParams.SCAN_POINTER_START;
        String pattern = "*";
        ScanParams scanParams = new ScanParams();
        scanParams.match(pattern);
        scanParams.count(1000);
        	long start = System.currentTimeMillis();
        	 // The clock is checked only before each SCAN call, so a batch started just under 30
        	 // seconds is still fully processed.
        	 while (System.currentTimeMillis()-start<=30000){
            ScanResult<String> scanResult = jedis.scan(cursor,scanParams);
            cursor = scanResult.getStringCursor();
            List<String> list = scanResult.getResult();
            for(int m=0;m<list.size();m++){
                String key=list.get(m);
                try {

                    // A failure for this key, whether from TYPE, DEBUG OBJECT or parsing the
                    // reply, is caught below and skips only this key.
                    String keyType=jedis.type(key);
                    String keyMemStr = jedis.debug(DebugParams.OBJECT(key));
                    // Takes the text between "serializedlength:" and " lru:" in the DEBUG OBJECT
                    // reply, so "serializedlength:4096 lru:" gives "4096", which the comparator
                    // later parses as an int.
                    String keyMem = keyMemStr.split("serializedlength:")[1].split(" lru:")[0];
                    // A type outside these five, such as "none" for a key deleted after it was
                    // scanned, matches no case and is dropped.
                    switch (keyType){
                        case "string":
                            this.compareStr(strQueue,new String[]{key,String.valueOf(keyMem),keyType});
                            break;
                        case "list":
                            this.compareList(listQueue,new String[]{key,String.valueOf(keyMem),keyType});
                            break;
                        case "hash":
                            this.compareHash(hashQueue,new String[]{key,String.valueOf(keyMem),keyType});
                            break;
                        case "set":
                            this.compareSet(setQueue,new String[]{key,String.valueOf(keyMem),keyType});
                            break;
                        case "zset":
                            this.compareZset(zsetQueue,new String[]{key,String.valueOf(keyMem),keyType});
                            break;
                    }

                }catch (Exception e){
                }
            }
            // A cursor of "0" means SCAN has covered the whole keyspace, so the loop ends before
            // the time limit.
            if("0".equals(cursor))
                break;
        }
        result.add(strQueue);
        result.add(listQueue);
        result.add(hashQueue);
        result.add(setQueue);
        result.add(zsetQueue);
        return result;
    }
    /**
     * 定义比较器
     * 如果compare方法返回值大于零，说明前面的对象大于后面的对象，反之亦然。
     **/
    private static Comparator<String[]> comparator = new Comparator<String[]>() {
        @Override
        public int compare(String[] o1, String[] o2) {
            // Orders entries by ascending serialized length, so each queue's head is its smallest
            // entry, which is the one the compare methods evict.
            return Integer.valueOf(o1[1]) - Integer.valueOf(o2[1]);
        }
    };

    /**
     * Keeps the 10 largest strings by adding the item, then removing the smallest once the queue
     * holds 11. For example, with lengths 5 to 14 held, offering 20 removes 5.
     */
    public void compareStr(PriorityQueue strQueue,String[] item){
        strQueue.offer(item);
        if(strQueue.size()>10) {
            strQueue.poll();
        }
    }
    /**
     * Uses the same bounded scheme as compareStr but keeps 5 entries; compareHash, compareSet and
     * compareZset below work the same way on their own queues.
     */
    public void compareList(PriorityQueue listQueue,String[] item){
        listQueue.offer(item);
        if(listQueue.size()>5) {
            listQueue.poll();
        }
    }
    public void compareHash(PriorityQueue hashQueue,String[] item){
        hashQueue.offer(item);
        if(hashQueue.size()>5) {
            hashQueue.poll();
        }
    }
    public void compareSet(PriorityQueue setQueue,String[] item){
        setQueue.offer(item);
        if(setQueue.size()>5) {
            setQueue.poll();
        }
    }
    public void compareZset(PriorityQueue zsetQueue,String[] item){
        zsetQueue.offer(item);
        if(zsetQueue.size()>5) {
            zsetQueue.poll();
        }
    }
}
