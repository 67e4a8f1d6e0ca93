/*
 * On each scheduled run, collects Druid connection-pool figures from servers whose type is
 * "E10_MICRO" or "ecology". Under the new container deployment it polls every known server;
 * otherwise it polls only local ones. Each server is fetched in parallel on a fixed thread pool,
 * and each chosen pool entry is stored through BaseDbService and appended as a tab-separated line
 * to a per-server file by writePoolInfo. A CyclicBarrier lets the scheduling thread wait briefly
 * for the workers. The "datasourceNum" setting decides how many entries per server are recorded,
 * and writePoolInfo is also reused by E10DBConnPoolPacketHandler.
 */
package weaver.monitor.rule.e10DbConnectionPool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Title: e10DbConnectionPool
 * @Description: 获取ecology-e10/0相关服务|druid 数据池连接信息
 */
public class e10DbConnectionPoolRule extends CronScheduleRuleTemplate {

    /**
     * Quoted literals give timestamps shaped as year-month-day, a space, then hour:minute:second.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    /**
     * Column separator shared by the header and the data rows, so both split the same way.
     */
    private static String split = "\t";
    private static final BaseDbService baseDbService = BaseDbService.getInstance();
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Ten-second limits on connecting, leasing a pooled connection and reading, used only for the
     * direct HTTP fetch.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(10000)
            .setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();

    /**
     * Appended to each server's base URL to reach its datasource JSON endpoint.
     */
    private static final String DB_POOL_URL = "/remote/emonitor/druid/datasource";

    @Override
    public void process() {
        try {
            // The setting holds a count as text; when it is empty or the literal "null", it is set
            // to "1" and persisted, so later runs and the packet handler read the same value.
            String datasourceNum = SystemSetting.getProperty("datasourceNum");
            if( StringUtils.isEmpty(datasourceNum) || "null".equals(datasourceNum)){
                datasourceNum = "1";
                SystemSetting.setProperty("datasourceNum", "1");
            }
            List<ServerInfo> serverInfoList = null;
            // Both branches keep only the two server types; they differ only in whether all
            // servers or just local ones are listed.
            if (ContainerUtil.isNewContainerDeploy()) {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                        .filter(serverInfo -> ("E10_MICRO".equals(serverInfo.getServertype())
                                || "ecology".equals(serverInfo.getServertype()))
                        ).collect(Collectors.toList());
            } else {
                serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos().stream()
                        .filter(serverInfo -> ("E10_MICRO".equals(serverInfo.getServertype())
                                || "ecology".equals(serverInfo.getServertype()))
                        ).collect(Collectors.toList());
            }
            // At most ten servers are fetched at once on the shared "local-passage" pool.
            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            // One party per server plus this thread; with no servers the barrier has a single
            // party, and the await below trips at once.
            final CyclicBarrier barrier = new CyclicBarrier(serverInfoList.size() + 1);
            for (final ServerInfo serverInfo : serverInfoList) {
                // Effectively-final copy so the lambda can capture it.
                String finalDatasourceNum = datasourceNum;
                executor.execute(() -> {
                    try {
                        DruidPoolInfo poolInfo = null;
                        String url = serverInfo.getServerUrl() + DB_POOL_URL;
                        String resp = "";
                        if (ContainerUtil.isNewContainerDeploy()) {
                            // In container mode the URL is fetched by running curl inside the pod
                            // named by the machine name, with a 10000 limit; otherwise a plain
                            // HTTP GET is used.
                            resp = K8s.K8S_COMMON_TOOLS.doCommandInPod("curl " + url, serverInfo.getMachineInfo().getMachineName(), 10000);
                        } else {
                            resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
                        }
                        // A null response records nothing, but the worker still reaches the
                        // barrier in finally.
                        if(resp != null){
                            resp = resp.trim();
                            JSONObject jsonObject = JSON.parseObject(resp);
                            // The "data" array is re-parsed into a list of maps; a body without it
                            // throws, and the catch below logs that at debug level.
                            List<Map<String,Object>> list = JSON.parseObject(((JSONArray)jsonObject.get("data")).toJSONString(), List.class);
                            // With N = datasourceNum: if the list has at least N entries, the
                            // "weaverDruidDataSource" entry plus the first N-1 entries are
                            // recorded, otherwise every entry is. For example, N = 3 with 5
                            // entries gives the named one plus positions 0 and 1, while N = 3 with
                            // 2 entries records both.
                            if(list.size() >= Integer.parseInt(finalDatasourceNum)){
                                for (Map<String, Object> map : list) {
                                    if("weaverDruidDataSource".equals(map.get("Name"))){
                                        poolInfo = DruidPoolInfo.mapToDruidPoolInfo(map);
                                        //活动连接超过50个时 通过反射处理MySQL SQL日志
                                        if (poolInfo.getActiveCount() > 50) {
                                            // 构造 sqlUtils全类名
                                            String sqlUtilsClassName = "weaver.monitor.rule.common.ui.util.SqlUtils";
                                            Class<?> sqlUtilsClass = null;
                                            try {
                                                // SqlUtils is resolved through the class loader of
                                                // the latest "rule-ui" rule and its static method is
                                                // called with a null receiver and the server id; any
                                                // failure is only logged, and the pool data is still
                                                // stored below.
                                                sqlUtilsClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(sqlUtilsClassName);
                                                // 获取processMysqlSqlLog
                                                Method processSqlLogMethod = sqlUtilsClass.getDeclaredMethod("processMysqlSqlLog", String.class);
                                                processSqlLogMethod.invoke(null, serverInfo.getId());
                                            } catch (Exception e) {
                                                logger.error("反射失败", e);
                                            }
                                        }

                                        String serverId = serverInfo.getId();
                                        baseDbService.insertDruidPoolInfo(poolInfo, serverId);
                                        writePoolInfo(poolInfo, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                                    }
                                }
                                // Takes list positions 0 to N-2 in list order, whatever their
                                // names.
                                if(Integer.parseInt(finalDatasourceNum)>1){
                                    for (int i = 0; i < Integer.parseInt(finalDatasourceNum)-1; i++) {
                                        poolInfo = DruidPoolInfo.mapToDruidPoolInfo(list.get(i));
                                        String serverId = serverInfo.getId();
                                        baseDbService.insertDruidPoolInfo(poolInfo, serverId);
                                        writePoolInfo(poolInfo, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                                    }
                                }
                            }else {
                                // Fewer entries than configured, so all of them are kept.
                                for (int i = 0; i < list.size(); i++) {
                                    poolInfo = DruidPoolInfo.mapToDruidPoolInfo(list.get(i));
                                    String serverId = serverInfo.getId();
                                    baseDbService.insertDruidPoolInfo(poolInfo, serverId);
                                    writePoolInfo(poolInfo, serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                                }
                            }

                        }
                        
                    } catch (Throwable e) {
                        // A failure for one server is logged and leaves the other workers
                        // untouched.
                        logger.debug("druid连接池收集异常", e);
                    } finally {
                        try {
                            // A worker whose wait times out breaks the barrier, so the remaining
                            // waiters get BrokenBarrierException, which is ignored.
                            barrier.await(5, TimeUnit.SECONDS);
                        } catch (TimeoutException e) {
                            logger.error("获取代理druid连接池信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        } catch (BrokenBarrierException e) {
                        } catch (InterruptedException e) {
                            logger.error("获取代理druid连接池信息线程中断退出等待!");
                        }
                    }
                });
            }
            try {
                // The scheduling thread waits at most five seconds and then returns; workers still
                // running keep writing afterwards.
                barrier.await(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.error("获取代理druid连接池信息线程超时退出等待!");
            } catch (BrokenBarrierException e) {
            } catch (InterruptedException e) {
                logger.error("获取代理druid连接池信息线程中断退出等待!");
            }
        } catch (Throwable e) {
            // Setup failures, such as listing servers, end the run silently.
            return;
        }

    }

    /**
     * @Description: 记录本地数据池日志
     */
    public static void writePoolInfo(DruidPoolInfo poolInfo, String ip, String servername) {
        FileWriter fw = null;
        try {
            // Names that could point outside a single file are rejected before any file is
            // touched.
            if (!isSingleFileName(servername)) {
                return;
            }
            // BaseConfig picks the file from the IP and server name.
            File cFile = BaseConfig.getCurrentPoolInfoFile(ip, servername);
            // Lets the header be written only when this call created the file.
            Boolean createNewFile = false;
            if (!cFile.exists()) {
                cFile.createNewFile();
                createNewFile = true;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String dateStr = sdf.format(System.currentTimeMillis());
            // Appends, so each call adds exactly one row below earlier ones.
            fw = new FileWriter(cFile, true);
            // The header's double tab between INITIALSIZE and MAX matches the empty column in each
            // row, keeping columns aligned.
            if (createNewFile) {
                // 日志文件初始化，添加标头
                fw.append("ALIAS").append(split).append("INFO_TIME").append(split)
                        .append("ACTIVE").append(split).append("INITIALSIZE").append(split).append(split).append("MAX").append(split)
                        .append("SERVED").append(split)
                        .append("NAME").append(split);
                fw.append(SystemUtils.LINE_SEPARATOR);
            }

            // Row columns: the literal "e10", timestamp, active count, initial size, an empty
            // column, max active, server name, pool name, each followed by a tab.
            fw.append("e10").append(split).append(dateStr).append(split)
                    .append(poolInfo.getActiveCount() + "").append(split)
                    .append(poolInfo.getInitialSize() + "").append(split).append(split)
                    .append(poolInfo.getMaxActive() + "").append(split)
                    .append(servername + "").append(split)
                    .append(poolInfo.getName() + "").append(split);
            fw.append(SystemUtils.LINE_SEPARATOR);
        } catch (Exception e) {
            // Any I/O failure drops this row without notice.
            return;
        } finally {
            // Also runs on the early return, when fw is still null.
            IOUtils.closeQuietly(fw);
        }

    }

    /**
     * Accepts a name only if it has no '/', '\\' or NUL, is not "." or "..", and equals its own
     * File.getName(); for example "node1" passes and "a/b" fails, while null is accepted.
     */
    private static boolean isSingleFileName(String name) {
        if (name == null) {
            return true;
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            return false;
        }
        return !".".equals(name) && !"..".equals(name) && new File(name).getName().equals(name);
    }

}
