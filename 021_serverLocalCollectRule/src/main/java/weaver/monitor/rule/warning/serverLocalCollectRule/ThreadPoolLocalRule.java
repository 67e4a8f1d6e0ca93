/*
 * Collects thread pool statistics from application servers and stores one row per pool, but only
 * when the configured E10 version is later than 10.0.2510.01. process filters servers to types
 * E10_MICRO and ecology and submits one task per server to a fixed pool of 10 threads. Each task
 * requests serverUrl plus THREAD_URL, reads the data array and inserts a ThreadPoolInfo row tagged
 * with that server's id. A CyclicBarrier sized to the server count plus one lets the scheduling
 * thread wait for the tasks, each party giving up after 5 seconds. Any error is caught and logged,
 * either per task or for the whole run.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.ThreadPoolInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ThreadPoolLocalRule extends CronScheduleRuleTemplate {

    private final static String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";

    private static String split = "\t";

    private final static BaseDbService baseDbService = BaseDbService.getInstance();

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static ThreadPoolInfoMapper threadPoolInfoMapper = SpringContextUtil.getBean(ThreadPoolInfoMapper.class);

    /**
     * Every HTTP call gets 10-second limits for connecting, leasing a pooled connection and
     * reading.
     */
    private final static RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(10 * 1000)
            .setConnectionRequestTimeout(10 * 1000)
            .setSocketTimeout(10 * 1000).build();

    private static final String THREAD_URL = "/sapi/dynamic/common/config/thread";

    /**
     * Compares dot-separated numeric versions segment by segment, padding the shorter one with
     * zeros; null sorts below any value. Example: "10.0.2511.01" against "10.0.2510.01" differs at
     * the third segment, 2511 > 2510, giving 1, while "10.0.2510.1" equals "10.0.2510.01" because
     * "01" parses to 1. A non-numeric segment throws NumberFormatException, which process catches
     * and logs.
     */
    private static int compareVersion(String version1, String version2) {
        if (version1 == null && version2 == null) {
            return 0;
        }
        if (version1 == null) {
            return -1;
        }
        if (version2 == null) {
            return 1;
        }

        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        int maxLength = Math.max(v1Parts.length, v2Parts.length);

        for (int i = 0; i < maxLength; i++) {
            int v1 = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
            int v2 = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;

            if (v1 > v2) {
                return 1;
            } else if (v1 < v2) {
                return -1;
            }
        }

        return 0; // 版本相等，返回0
    }

    @Override
    public void process() {
        try {
            String version = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.E10_VERSION);
            // Because of the <= 0 test, a missing version, an empty version or exactly
            // 10.0.2510.01 skips collection; only strictly later versions go on.
            if (version == null || version.isEmpty() || compareVersion(version, "10.0.2510.01") <= 0) {
                return;
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
                    .stream()
                    .filter(serverInfo -> "E10_MICRO".equals(serverInfo.getServertype()) || "ecology".equals(serverInfo.getServertype()))
                    .collect(Collectors.toList());
            // With more than 10 servers, queued tasks can start only after running ones leave
            // their barrier wait.
            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            // 用来挂起主线程的CyclicBarrier
            CyclicBarrier endGate = new CyclicBarrier(serverInfoList.size() + 1);
            for (ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    try {


                        ThreadPoolInfo threadPoolInfo = null;

                        String url = serverInfo.getServerUrl() + THREAD_URL;

                        String resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
                        // A null response stores nothing; a response without a data array fails on
                        // the cast or toJSONString and ends in the debug log below.
                        if (resp != null) {
                            resp = resp.trim();
                            JSONObject jsonObject = JSON.parseObject(resp);

                            JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                            List<Map<String, Object>> list = JSON.parseObject(jsonArray.toJSONString(), List.class);

                            for (int i = 0; i < list.size(); i++) {
                                threadPoolInfo = ThreadPoolInfo.mapToDruidPoolInfo(list.get(i));
                                // Each pool row is rebuilt with six pool fields from the mapped
                                // object plus the owning server's id.
                                threadPoolInfoMapper.insert(ThreadPoolInfo.builder().maximunPoolSize(threadPoolInfo.getMaximunPoolSize())
                                        .activeThreadNum(threadPoolInfo.getActiveThreadNum())
                                        .corePoolSize(threadPoolInfo.getCorePoolSize())
                                        .blockQueueWarningSize(threadPoolInfo.getBlockQueueWarningSize())
                                        .pooname(threadPoolInfo.getPooname())
                                        .queueThreadNum(threadPoolInfo.getQueueThreadNum())
                                        .serverId(serverInfo.getId())
                                        .build());

                            }

                        }
                    } catch (Throwable t) {
                        logger.debug("druid连接池收集异常", t);
                    } finally {
                        try {
                            // The await sits in finally so every task arrives even after an error;
                            // when any waiter times out the barrier breaks, and the others leave
                            // through the empty BrokenBarrierException branch.
                            endGate.await(5, TimeUnit.SECONDS);
                        } catch (TimeoutException e) {
                            logger.debug("获取代理druid连接池信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        } catch (BrokenBarrierException e) {
                        } catch (InterruptedException e) {
                            logger.debug("获取代理druid连接池信息线程中断退出等待!");
                        }
                    }
                });

            }
            try {
                // Caps the scheduling thread's wait at 5 seconds; tasks still running afterwards
                // keep inserting after process returns.
                endGate.await(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.debug("获取代理druid连接池信息线程超时退出等待!");
            } catch (BrokenBarrierException e) {
            } catch (InterruptedException e) {
                logger.debug("获取代理druid连接池信息线程中断退出等待!");
            }
        } catch (Throwable t) {
            // The outer catch covers errors before or while submitting tasks, including the
            // version parse.
            logger.error("线程池信息收集异常", t);
        }

    }

}
