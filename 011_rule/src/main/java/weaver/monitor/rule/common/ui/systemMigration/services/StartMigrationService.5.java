package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Rewrites migrated configuration files under ZipFolderService.MIGRATION_DIR/<migration id>/ using
 * the peripheral addresses that AroundServerManager returns for each type, such as "redis",
 * "rabbitmq", "mongodb", "elasticsearch" and "nginx".
 */
public class StartMigrationService {
    /**
     * Must be assigned before any method here reports a failure over the websocket. It starts as
     * null, so a failed workflow or ES rewrite, or a missing standalone redis address, would throw
     * at the send call.
     */
    public MigrationWsUtil wsUtil=null;
    private static boolean flag = false;


    /**
     * Each file is rewritten only when it exists, has the key, and the value does not contain
     * "env". The cluster addresses are looked up even when the files are absent. Always returns
     * true.
     */
    public boolean handlerWeaverProperties(String migrationUUid) {
        String WEAVER_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver.properties";
        String rabbitmqUrl = getUrlForCluster("rabbitmq");

        if (new File(WEAVER_PROPERTIES_PATH).exists()) {
            Properties properties = weaver.monitor.util.PropUtil.getProperties(new File(WEAVER_PROPERTIES_PATH));
            if (properties.containsKey("spring.rabbitmq.host")) {
                String value = properties.getProperty("spring.rabbitmq.host");
                // A value containing "env" is treated as a reference into weaver-env.properties
                // and left as it is; only literal addresses are replaced.
                if (null != value && !value.contains("env")) {
                    String temp = "spring.rabbitmq.host";
                    SystemMigrationLogger.info("把" + "weaver.properties文件中" + temp + "的值从" + value + ",修改为" + rabbitmqUrl);
                    properties.setProperty(temp, rabbitmqUrl);
                    weaver.monitor.util.PropUtil.putSafeObjectProperties(WEAVER_PROPERTIES_PATH, new HashMap<>(properties));
                }
            }
        }

        String WEAVER_IM_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
        String mongodbUrl = getUrlForCluster("mongodb");
        if (new File(WEAVER_IM_PROPERTIES_PATH).exists()) {
            Properties properties = weaver.monitor.util.PropUtil.getProperties(new File(WEAVER_IM_PROPERTIES_PATH));
            if (properties.containsKey("weaver.im.mongodb.addrs")) {
                String value = properties.getProperty("weaver.im.mongodb.addrs");
                if (null != value && !value.contains("env")) {
                    String temp = "weaver.im.mongodb.addrs";
                    SystemMigrationLogger.info("把" + "weaver-im.properties文件中" + temp + "的值从" + value + ",修改为" + mongodbUrl);
                    properties.setProperty(temp, mongodbUrl);
                    weaver.monitor.util.PropUtil.putSafeObjectProperties(WEAVER_IM_PROPERTIES_PATH, new HashMap<>(properties));
                }
            }
        }
        return true;
    }

    /**
     * Only the first "weaver-intunifyauth-backserver" entry is handled, because both branches
     * return. Returns false only when no such server is registered.
     */
    public boolean handlerBackServerApplication() {


        //进行redis处理 已设置 redis port
        String redisUrl = getUrlForCluster("redis");
        String redisHost = "";
        String redisPort = getRedisPort();
        SystemMigrationLogger.info("redisUrl:" + redisUrl + " redisHost:" + redisHost + " redisPort:" + redisPort);

        if (redisUrl.contains(",")) {
            String[] redisUrls = redisUrl.split(",");
            for (String url : redisUrls) {
                redisHost += "," + url.split(":")[0];
            }
            // Drops the leading comma left by the loop, which prefixes every host with ",".
            redisHost = redisHost.replaceFirst(",", "");
        } else {
            redisHost = redisUrl.split(":")[0];
        }


        //weaver-intunifyauth-backserver



        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        if (infoList.size() > 0) {

            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";


                //指定机器直接修改文件，其他机器通过代理节点处理
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    // On the local machine a missing application.properties counts as success, and
                    // nothing is sent to the agent.
                    File file = new File(appProFilePath);
                    if (!file.exists()) {
                        SystemMigrationLogger.info("找不到application.properties文件，不需要处理");
                        return true;
                    }

                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("cas.ticket.registry.redis.host", redisHost);
                    properties.setProperty("cas.ticket.registry.redis.port", redisPort);

                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    SystemMigrationLogger.info("处理" + appProFilePath + "文件中redis地址和端口完成");
                    return true;
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    map.put("redisHost", redisHost);
                    map.put("redisPort", redisPort);

                    // 6 * 3600 * 1000 = 21,600,000, which is six hours when read as milliseconds.
                    // The response is only logged, so this path returns true whatever the agent
                    // answers.
                    String respon = HttpClient.doPostSecurity("handlerBackServerApplication", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Points the workflow ES settings at ${env...} placeholders, so their real values come from
     * weaver-env.properties. A failure is reported through wsUtil, and the method still returns
     * true.
     */
    public boolean handleWorkflowFile(File file) {
        Properties workflowPro = weaver.monitor.util.PropUtil.getProperties(file);

        try {
            workflowPro.setProperty("spring.elasticsearch.rest.uris", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            workflowPro.setProperty("spring.elasticsearch.rest.username", "${env.weaver.common.esearch.client.elasticsearch.account}");
            workflowPro.setProperty("spring.elasticsearch.rest.password", "${env.weaver.common.esearch.client.elasticsearch.password}");

            weaver.monitor.util.PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(workflowPro));
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理workflow配置文件失败，请联系王明检查" + file.getAbsolutePath(), 0);

        }
        return true;
    }

    /**
     * Returns false only when weaver.eteams.internal.url contains "null" and no nginx row exists;
     * in that case the file is not written. Write errors are reported through wsUtil and still
     * return true.
     */
    public boolean handleEsearchFile(File file) {
        Properties esPro = PropUtil.getProperties(file);
        try {


            esPro.setProperty("weaver.common.esearch.client.elasticsearch.hosts", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.account", "${env.weaver.common.esearch.client.elasticsearch.account}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.password", "${env.weaver.common.esearch.client.elasticsearch.password}");

            if (esPro.containsKey("weaver.eteams.internal.url")) {
                String value = esPro.getProperty("weaver.eteams.internal.url");
                // Only a value that still contains "null" is replaced; an existing address is
                // kept.
                if (value.contains("null")) {

                    //nginx当前地址
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");

                    if (null == mapList || mapList.size() < 1) {

                        SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
                        return false;
                    }

                    // With several nginx rows, the last row's ip:port wins.
                    String nowNginxUrl = "";
                    for (Map<String, Object> map : mapList) {
                        String ip = map.get("ip") + "";
                        String port = map.get("port") + "";
                        nowNginxUrl = ip + ":" + port;
                    }

                    esPro.setProperty("weaver.eteams.internal.url", nowNginxUrl);
                }
            }

            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(esPro));
            SystemMigrationLogger.info("处理" + file.getAbsolutePath() + "文件中ES地址完成");
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系王明检查" + file.getAbsolutePath(), 0);

        }
        return true;
    }

    /**
     * Uses only the first redis row. A row without a password yields the string "null" because of
     * the + "" concatenation; no rows yields "".
     */
    public String getRedistPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("redis");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }


    /**
     * Same rule as getRedistPassword, applied to the first "elasticsearch" row.
     */
    public String getESAccountPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }


    /**
     * Returns the first row's port. It falls back to "20100" only when there are no redis rows; a
     * row without a port gives "null".
     */
    public String getRedisPort() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String port = mapObj.get("port") + "";
                SystemMigrationLogger.info("getRedisPort获取到redis端口:" + port);

                return port;
            }
        }
        SystemMigrationLogger.info("getRedisPort获取不到redis端口，请检查around_server表");

        return "20100";
    }


    public String getUrlForCluster(String type) {
        String url = "";
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(type);
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                if (null != ip && ip.length() > 0 && ip.contains(",")) {
                    String[] ips = ip.split(",");
                    for (String strIp : ips) {
                        url += "," + strIp + ":" + port;
                    }
                    url = url.replaceFirst(",", "");
                } else {
                    url = ip + ":" + port;
                }
            }
        }
        // Missing ip or port fields were concatenated as the text "null"; every occurrence is
        // removed before returning.
        if (url.contains("null")) {
            url = url.replaceAll("null", "");
        }
        SystemMigrationLogger.info("getUrlForCluster获取到" + type + "集群地址:" + url);
        return url;
    }


    //是否有weaver-env文件
    public boolean hasEnvFile(String migrationUUid) {
        // True only for an existing regular file; a directory with that name does not count.
        String WEAVER_ENV_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(WEAVER_ENV_PROPERTIES_PATH);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    //redis和es是否是集群
    public boolean isCluster() {
        List<Map<String, Object>> mapListRedis = AroundServerManager.getInstance().queryByType("redis");
        List<Map<String, Object>> mapListEs = AroundServerManager.getInstance().queryByType("elasticsearch");

        if (null != mapListRedis && mapListRedis.size() > 0
                && null != mapListEs && mapListEs.size() > 0) {

            String redisIp = mapListRedis.get(0).get("ip") + "";
            String esIp = mapListEs.get(0).get("ip") + "";

            if (redisIp.contains(",") && esIp.contains(",")) {
                return true;
            } else if (redisIp.contains(",") || !esIp.contains(",")) {
                SystemMigrationLogger.info("redis和es配置是否是集群不一致，请检查around_server表");
                return false;
            }
        } else {
            SystemMigrationLogger.info("检测不到ES和REDIS的配置，请检查around_server表");
        }
        return false;
    }


    /**
     * Returns the first redis row as ip:port. With no rows it logs, sends a websocket message
     * (this needs wsUtil), and returns "".
     */
    public String getUrlForStandAloneRedis() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                return ip + ":" + port;
            }
        }
        SystemMigrationLogger.info("周边单机环境，获取不到redis地址，请联系王明检查");
        wsUtil.sendWsMessage("周边单机环境，获取不到redis地址，请联系王明检查", 0);

        return "";
    }


    public String getRedisHostsFromUrl(String url) {
        String hosts = "";
        if (url.contains(",") && url.contains(":")) {
            String[] arr = url.split(",");
            for (String s : arr) {
                String[] ipPort = s.split(":");
                if (ipPort.length == 2) {
                    hosts += "," + ipPort[0];
                }
            }
        }
        if (hosts.contains(",")) {
            return hosts.replaceFirst(",", "");
        }
        return "";
    }


    //////////////以下为处理weaver-env.properties的方法////////////

    /**
     * 处理weaver-env.properties，并分发到二开和IM目录
     */
    public boolean handleWeaverEnvProperties(String migrationUUid) {
        // Order matters. The env file in nacosData is rewritten first, then copied, so the copies
        // carry the new addresses. A rewrite exception is only logged and copying still runs.
        // Always returns true, including when the file is absent.
        SystemMigrationLogger.info("开始weaver-env.properties文件");
        String WEAVER_ENV_PROPERTIES_PATH = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(WEAVER_ENV_PROPERTIES_PATH);


        // This local flag shadows the static field. The copy results are only logged and do not
        // change the return value.
        boolean flag = false;
        if (file.exists() && file.isFile()) {
            try {
                handleEnvFileRabbitMq(file);
                handleEnvFileMomgo(file);
                SystemMigrationLogger.info("调用FixClusterOrSentinelRedis方法，处理env和cache里的redis配置文件处理完成");
                SystemMigrationLogger.info("weaver-env.properties文件处理完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理weaver-env.properties文件异常:" + e.toString());
            }


            SystemMigrationLogger.info("将处理完的weaver-env.properties文件分发到二开和IM目录下");
            //复制到二开
            File secondevPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
            // A target is overwritten only if it already has a weaver-env.properties; no new copy
            // is created in a directory that lacks one.
            if (secondevPath.exists() && secondevPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(
                        file.getAbsolutePath(),
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties"
                );
                SystemMigrationLogger.info("weaver-env.properties文件分发secondev完成:" + flag);
            }

            //复制到IM
            File imPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
            if (imPath.exists() && imPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(
                        file.getAbsolutePath(),
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties"
                );
                SystemMigrationLogger.info("weaver-env.properties文件分发weaver-im完成:" + flag);


                //处理weaver-im-fix.properties文件
                String weaverImFix = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im-fix.properties";
                FileUtil.copyFileUsingFileChannels(
                        weaverImFix,
                        ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im-fix.properties"
                );
            }

            return true;

        } else {
            SystemMigrationLogger.info("weaver-env.properties文件不存在，无需处理");
            return true;
        }
    }


    //处理ES  env
    public void handleEnvFileES(File filePath, Properties properties) {
        //ES 信息
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("elasticsearch");
        // Keys are rewritten only if already present; no new key is added. The file is saved once
        // per elasticsearch row, so with several rows the last row's values end up on disk.
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";

                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.account")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.account", username);
                }
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.password")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.password", password);
                }

                // Hosts are replaced only when the current value is set and does not contain
                // "null". Example: ip "a,b" and port 9200 give "a:9200,b:9200".
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts") && !properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts").contains("null")) {

                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);

                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
                    } else {
                        SystemMigrationLogger.info("单机环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + ip + ":" + port);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", ip + ":" + port);
                    }
                }

                // Same rule and format as the hosts key above. Only the cluster case is logged.
                if (null != properties.getProperty("env.spring.elasticsearch.rest.uris") && !properties.getProperty("env.spring.elasticsearch.rest.uris").contains("null")) {
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");


                        SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:" + url);
                        properties.setProperty("env.spring.elasticsearch.rest.uris", url);
                    } else {
                        properties.setProperty("env.spring.elasticsearch.rest.uris", ip + ":" + port);
                    }
                }
                SystemMigrationLogger.info("处理es配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }
    }


    //处理RabbitMQ
    public void handleEnvFileRabbitMq(File filePath) {
        // Reads the file once; each rabbitmq row then overwrites the same Properties and saves, so
        // with several rows the last row wins.
        Properties properties = weaver.monitor.util.PropUtil.getProperties(filePath);

        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("rabbitmq");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";

                // Each key is replaced only when present and not containing "null". Hosts get the
                // bare ip field, and ports are set through their own keys.
                if (null != properties.getProperty("env.spring.rabbitmq.host") && !properties.getProperty("env.spring.rabbitmq.host").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.host", ip);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.host") && !properties.getProperty("env.weaver.rabbitmq.host").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.host", ip);
                }

                if (null != properties.getProperty("env.spring.rabbitmq.password") && !properties.getProperty("env.spring.rabbitmq.password").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.password", password);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.pwd") && !properties.getProperty("env.weaver.rabbitmq.pwd").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.pwd", password);
                }

                if (null != properties.getProperty("env.spring.rabbitmq.port") && !properties.getProperty("env.spring.rabbitmq.port").contains("null")) {
                    properties.setProperty("env.spring.rabbitmq.port", port);
                }

                if (null != properties.getProperty("env.weaver.rabbitmq.port") && !properties.getProperty("env.weaver.rabbitmq.port").contains("null")) {
                    properties.setProperty("env.weaver.rabbitmq.port", port);
                }

                SystemMigrationLogger.info("处理rrabbitmq配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }
    }

}
