/*
 * Collects JVM memory and garbage-collection figures from every agent registered under the server
 * name "esearch" and stores one row per agent in JVM_MEM_INFO_JSTATE. When the class loads, a
 * static block tries to create that table and ignores any failure. process() looks up the agents,
 * then submits one task per agent to a shared fixed pool. Each task POSTs an action "MEM" request
 * to the agent's /robot endpoint, reads the "data" object of the JSON reply into an EntityMem and
 * inserts it. A CyclicBarrier lets the calling thread wait for the tasks, for at most five
 * seconds.
 */
package weaver.monitor.rule.esearchJvm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * Scheduled rule whose process() is the collection entry point; each run adds at most one row per
 * agent.
 */
public class jvmEsearchRule extends CronScheduleRuleTemplate{
    /**
     * Looked up from the Spring context on construction and shared by all collection tasks of this
     * instance.
     */
    private JdbcTemplate jdbcTemplate;
    public jvmEsearchRule(){
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    static {
        try{
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            // Runs once per class load, and any Throwable from the bean lookup or the DDL is
            // ignored. jvmEsearchRuleLocal runs the same statement and writes to the same table.
            jdbcTemplate.execute("CREATE TABLE JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY AUTO_INCREMENT" +
                    ", INFO_TIME DATETIME" +
                    ",S0 FLOAT " +
                    ",S1 FLOAT " +
                    ",E FLOAT" +
                    ",  O FLOAT " +
                    ", M FLOAT" +
                    ", CCS FLOAT" +
                    ",YGC INT" +
                    ",YGCT FLOAT" +
                    ",FGC INT" +
                    ",FGCT FLOAT" +
                    ",GCT FLOAT, IP VARCHAR(50)" +
                    ",SERVERNAME VARCHAR(50)" +
                    ")");
        }catch(Throwable e){
            //表已存在
        }

    }

    public void process(){
        try{
            MonitorAgentService monitorAgentService = new MonitorAgentService();
            // Each map is read later with String casts on "ip" and "port", so both values must be
            // Strings or absent.
            List<Map<String,Object>> list_agent = monitorAgentService.getServerInfoByServerName("esearch");
            if(list_agent == null || list_agent.isEmpty()){
                logger.warn("null agents");
                return;
            }
            // The extra party is the calling thread. If any party's five-second await times out,
            // the barrier breaks and every other waiter returns at once with an exception, which
            // is swallowed.
            final int threadCount = list_agent.size()+1;
            final CyclicBarrier barrier = new CyclicBarrier(threadCount);
            Executor executor = ExecutorFactory.getFixedThreadPool("robot-conn-pool", 20);
            for(Map<String,Object> serverInfo : list_agent){
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A missing JSON key or a failed insert throws into the catch below,
                        // which logs it and drops that agent's sample.
                        try {
                            String ip = (String) serverInfo.get("ip");
                            String port = (String) serverInfo.get("port");

                            // Returning here still runs the finally block, so an agent without a
                            // port still counts toward the barrier.
                            if(StringUtils.isEmpty(port)) return;

                            String url = "http://" + ip + ":" + port + "/robot";
                            Map<String,Object> requestParam = new HashMap<String,Object>();
                            requestParam.put("action", "MEM");
                            requestParam.put("pluginId", "monitor-robot-esearch");
                            EntityMem entityMem = null;
                            // A null response leaves entityMem null, and the warning below is
                            // logged instead of an insert.
                            String resp = HttpClient.doPostSecurity(url, requestParam, ip);
                            if(resp != null){
                                resp = resp.trim();
                                JSONObject jsonObject = new JSONObject(resp);
                                if(jsonObject != null){
                                    JSONObject dataJson = jsonObject.getJSONObject("data");
                                    entityMem = new EntityMem();
                                    entityMem.setCurrentTime(dataJson.getLong("currentTime"));
                                    entityMem.setS0(dataJson.getDouble("s0"));
                                    entityMem.setS1(dataJson.getDouble("s1"));
                                    entityMem.setE(dataJson.getDouble("e"));
                                    entityMem.setO(dataJson.getDouble("o"));
                                    entityMem.setM(dataJson.getDouble("m"));
                                    entityMem.setCCS(dataJson.getDouble("CCS"));
                                    entityMem.setYGC(dataJson.getInt("YGC"));
                                    entityMem.setYGCT(dataJson.getDouble("YGCT"));
                                    entityMem.setFGC(dataJson.getInt("FGC"));
                                    entityMem.setFGCT(dataJson.getDouble("FGCT"));
                                    entityMem.setGCT(dataJson.getDouble("GCT"));
                                }
                            }

                            // Reached with null only when no response came back; parse errors go
                            // to the catch block instead.
                            if(entityMem == null){
                                logger.warn("获取esearch jvm内存信息异常");
                                return;
                            }
                            // The placeholders follow the column order. SERVERNAME is fixed to
                            // "esearch", and IP is the agent address that was queried.
                            String sql = "INSERT INTO JVM_MEM_INFO_JSTATE (INFO_TIME,S0,S1, E, O, M, CCS, YGC, YGCT, FGC, FGCT, GCT,IP,SERVERNAME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            // currentTime is treated as seconds since the epoch, so 60 becomes
                            // 60000 ms before formatting.
                            String dateStr = Const.SIMPLE_DATE_FORMAT.format(new Date(entityMem.getCurrentTime() * 1000L));
                            jdbcTemplate.update(sql, dateStr, entityMem.getS0(), entityMem.getS1(), entityMem.getE(),entityMem.getO(),entityMem.getM(),
                                    entityMem.getCCS(),entityMem.getYGC(),entityMem.getYGCT(),entityMem.getFGC(),entityMem.getFGCT(),entityMem.getGCT(),ip,"esearch");

                        }catch (Throwable e) {
                            logger.error("esearch jvm内存收集异常", e);
                        }finally {
                            try {
                                // This await counts as one of the task parties, and timeout or
                                // broken-barrier exceptions are dropped so the pool thread is
                                // freed.
                                barrier.await(5, TimeUnit.SECONDS);
                            } catch (Exception e) {}
                        }
                    }
                });
            }
            //等待各采集线程结束，最多5秒
            try {
                barrier.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {}
        }catch(Exception e){
            // Covers failures before or during task submission, such as the agent lookup throwing.
            logger.error("esearch jvm内存收集异常",e);
        }
    }
}
