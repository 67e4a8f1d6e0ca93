package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;

public class StartMigrationService {

    /**
     * This is null until a caller assigns it. handlerRedisConfig calls sendWsMessage on several
     * paths, so it must be set first.
     */
    public MigrationWsUtil wsUtil = null;

    /**
     * 获取当前环境，并处理对应配置
     */
    public boolean handlerRedisConfig(String migrationUUid) throws IOException {
        String installType = "0";
        String redisUrl = getUrlForCluster("redis"); // 拿到redis信息
        SystemMigrationLogger.info("handlerRedisConfig--->redisUrl:" + redisUrl);
        // installType becomes "1" (sentinel) whenever the Redis address holds a comma, meaning
        // more than one node; a single address keeps "0" (standalone). For example,
        // "h1:6379,h2:6379" gives "1" and "h1:6379" gives "0".
        if (redisUrl.contains(",")) {
            installType = "1";
        }

        //  处理elasticsearch配置文件
        try {
            // Each of the three preliminary steps has its own try, so a failure in one does not
            // stop the others or the Redis rewrite. Only an Elasticsearch failure is reported to
            // the user.
            hadleEsearchNeedModify(migrationUUid);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("处理elasticsearch配置文件失败");
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系张工处理", 0);
        }

        try {
            handlerBackServerApplication();
        } catch (Exception e) {
            SystemMigrationLogger.info("处理backServerApplication配置文件失败");
            e.printStackTrace();
        }

        // 处理weaver.im.driver.url和spring.rabbitmq.host配置
        try {
            handlerWeaverProperties(migrationUUid);
        } catch (Exception e) {
            SystemMigrationLogger.info("处理weaver.im.driver.url和spring.rabbitmq.host配置问题");
            e.printStackTrace();
        }

        String cachePath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                + File.separator + "weaver-cache.properties"; // 缓存配置文件地址
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists() || !cacheFile.isFile()) {
            // 如果没有缓存配置文件，直接跳出
            wsUtil.sendWsMessage("找不到" + cachePath + "文件，请联系张工处理", 0);
            // A missing cache file is the only case that returns false. The three preliminary
            // steps have already run by then.
            return false;
        }
        SystemMigrationLogger.info("开始处理weaver-cache.properties文件");
        Properties cachePro = PropUtil.getProperties(cacheFile);
        // Cache values become ${env...} placeholders that resolve against weaver-env.properties.
        // The env keys written below must keep exactly these names.
        cachePro.setProperty("weaver.cache.layering-cache.redis.deploy", "${env.weaver.cache.layering-cache.redis.deploy}");
        cachePro.setProperty("weaver.standalone.redis.addr", "${env.weaver.standalone.redis.addr}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.cluster", "${env.weaver.cache.layering-cache.redis.cluster}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.database", "${env.weaver.cache.layering-cache.redis.database}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.host", "${env.weaver.cache.layering-cache.redis.host}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.port", "${env.weaver.cache.layering-cache.redis.port}");
        cachePro.setProperty("weaver.cache.layering-cache.redis.password", "${env.weaver.cache.layering-cache.redis.password}");

        if ("1".equals(installType)) {
            cachePro.setProperty("weaver.cache.redis.sentinel.nodes", "${env.weaver.cache.redis.sentinel.nodes}");
            cachePro.setProperty("weaver.cache.redis.sentinel.master", "${env.weaver.cache.redis.sentinel.master}");
        }

        SystemMigrationLogger.info("installType:===" + installType);
        if ("0".equals(installType)) {
            if (cachePro.containsKey("weaver.cache.redis.sentinel.nodes")) {
                cachePro.remove("weaver.cache.redis.sentinel.nodes");
                // The key is dropped from the file and from the loaded copy. Removing it only from
                // the file would let the write of cachePro below put it back.
                PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.nodes");
            }
            if (cachePro.containsKey("weaver.cache.redis.sentinel.master")) {
                cachePro.remove("weaver.cache.redis.sentinel.master");
                PropUtil.remove(cachePath, "weaver.cache.redis.sentinel.master");
            }
        }
        PropUtil.putSafeObjectProperties(cacheFile.getAbsolutePath(), new HashMap<>(cachePro));

        SystemMigrationLogger.info("weaver-cache.properties文件处理完成,开始处理weaver-env.properties文件");

        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                + File.separator + "weaver-env.properties"; // 环境配置文件地址
        File envFile = new File(envPath);
        if (!envFile.exists() || !envFile.isFile()) {
            envFile.createNewFile();
            // 如果没有环境配置文件文件，创建一个
        }

        Properties envPro = PropUtil.getProperties(envFile);
        String redisPassword = getRedistPassword();
        SystemMigrationLogger.info("redisUrl:" + redisUrl);
        SystemMigrationLogger.info("redisPassword:" + (redisPassword == null || redisPassword.isEmpty() ? "" : "******"));
        SystemMigrationLogger.info("env.weaver.cache.layering-cache.redis.cluster的值修改为" + redisUrl);
        envPro.setProperty("env.weaver.cache.layering-cache.redis.cluster", redisUrl);
        // The database index is always written as "0", whatever the source used.
        envPro.setProperty("env.weaver.cache.layering-cache.redis.database", "0");
        String redisHost = "";
        if (redisUrl.contains(",")) {
            // This collects only the host part of each node. For example, "h1:6379,h2:6379" first
            // builds ",h1,h2", and replaceFirst then strips the leading comma to give "h1,h2". A
            // single "h1:6379" gives "h1".
            String redisUrls[] = redisUrl.split(",");
            for (String url : redisUrls) {
                redisHost = redisHost + "," + url.split(":")[0];
            }
            redisHost = redisHost.replaceFirst(",", "");
        } else {
            redisHost = redisUrl.split(":")[0];
        }
        SystemMigrationLogger.info("redisHost:" + redisHost);
        envPro.setProperty("env.weaver.cache.layering-cache.redis.host", redisHost);
        envPro.setProperty("env.weaver.cache.layering-cache.redis.port", getRedisPort());
        // Properties.setProperty throws NullPointerException on a null value, so the password must
        // not be null at this point.
        envPro.setProperty("env.weaver.cache.layering-cache.redis.password", redisPassword);

        if ("1".equals(installType)) {
            // 在redis环境配置属性中加入sentinel的相关属性
            envPro.setProperty("env.weaver.cache.redis.sentinel.master", "mymaster");
            envPro.setProperty("env.weaver.cache.redis.sentinel.nodes", redisUrl);
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "sentinel");
        }

        if ("0".equals(installType)) {
            //单机
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "standalone");
            envPro.setProperty("env.weaver.standalone.redis.addr", redisUrl);

            if (envPro.containsKey("env.weaver.cache.redis.sentinel.nodes")) {
                envPro.remove("env.weaver.cache.redis.sentinel.nodes");
                // The same double removal as in the cache file, so the write of envPro cannot
                // restore the sentinel keys.
                PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.nodes");
                SystemMigrationLogger.info("删除了env.weaver.cache.redis.sentinel.nodes");
            }
            if (envPro.containsKey("env.weaver.cache.redis.sentinel.master")) {
                PropUtil.remove(envPath, "env.weaver.cache.redis.sentinel.master");
                envPro.remove("env.weaver.cache.redis.sentinel.master");
            }
        }
        if ("2".equals(installType)) {
            envPro.setProperty("env.weaver.cache.layering-cache.redis.deploy", "cluster");
        }
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));
        SystemMigrationLogger.info("weaver-env.properties文件处理完成,开始处理weaver-im文件");

        //判断是否单机版，nacosData_weaver-im这个目录名是单机版的。
        String imPath = "";
        // This runs on the env file before any IM check, so it also applies on the early returns
        // below.
        handlerLessIMForMongoConfig(envFile.getAbsolutePath(), migrationUUid);
        // A standalone install keeps IM config in nacosData_weaver-im. Otherwise it sits in
        // nacosData next to the env and cache files.
        if (NacosService.isStandAlone()) {
            //判断nacosData_weaver-im目录是否存在
            String imDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im";
            if (!new File(imDirPath).exists()) {
                SystemMigrationLogger.info("没有" + imDirPath + "目录，不需要进行IM相关配置处理");
                //查询一下是否存在nacosData_weaver-secondev-service，存在则复制下weaver-cache.properties和weaver-env.properties文件
                String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
                // The copies are taken only after both env and cache have been written, so they
                // carry the rewritten values.
                if (new File(secondEnvPath).exists()) {
                    String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                    boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                    String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                    boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                    SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                    SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
                }
                // A missing IM directory is not a failure and still returns true.
                return true;
            }

            imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator
                    + "weaver-im.properties"; // 即时通讯配置文件信息
            File imFile = new File(imPath);
            if (!imFile.exists() || !imFile.isFile()) {
                // 如果没有即时通讯配置文件，跳出
                SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                wsUtil.sendWsMessage("存在" + imDirPath + "目录，但没有weaver-im.properties文件，请联系张工检查", 0);
                // An IM directory without its properties file is reported to the user, but it
                // still returns true.
                return true;
            }
        } else {
            imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                    + File.separator + "weaver-im.properties"; // 即时通讯配置文件信息
            File imFile = new File(imPath);
            if (!imFile.exists() || !imFile.isFile()) {
                // 如果没有即时通讯配置文件，跳出
                SystemMigrationLogger.info("找不到weaver-im.properties文件，不需要处理");
                return true;
            }
        }


        SystemMigrationLogger.info("开始处理weaver-im.properties文件");

        Properties imPro = PropUtil.getProperties(new File(imPath));
        //根据单机、双机(sentinel)、集群三种部署方式进行相应的写入
        if ("0".equals(installType)) {
            //单机
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.standalone.redis.addr}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            // The redis type is "1" for standalone and "0" for sentinel. The standalone branch
            // also drops the state senmaster key from both the file and the copy.
            imPro.setProperty("weaver.dbproxy.redis.type", "1");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.standalone.redis.addr}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "1");

            if (imPro.containsKey("weaver.state.redis.senmaster")) {
                PropUtil.remove(imPath, "weaver.state.redis.senmaster");
                imPro.remove("weaver.state.redis.senmaster");
            }
        }

        if ("1".equals(installType)) {
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.redis.sentinel.nodes}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.dbproxy.redis.type", "0");
            imPro.setProperty("weaver.dbproxy.redis.senmaster", "mymaster");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.redis.sentinel.nodes}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "0");
            imPro.setProperty("weaver.state.redis.senmaster", "mymaster");
        }

        if ("2".equals(installType)) {
            imPro.setProperty("weaver.dbproxy.redis.ip", "${env.weaver.cache.layering-cache.redis.cluster}");
            imPro.setProperty("weaver.dbproxy.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.dbproxy.redis.type", "0");
            imPro.setProperty("weaver.state.redis.addr", "${env.weaver.cache.layering-cache.redis.cluster}");
            imPro.setProperty("weaver.state.redis.pwd", "${env.weaver.cache.layering-cache.redis.password}");
            imPro.setProperty("weaver.state.redis.type", "0");
        }
        SystemMigrationLogger.info("weaver-im.properties文件处理完成,开始拷贝env和cache以及weaver-im文件到对应目录");

        PropUtil.putSafeObjectProperties(imPath, new HashMap<>(imPro));

        // This must run after the IM file has been written above. The method reads the file from
        // disk and writes it back, so running it before the write of imPro would let that write
        // overwrite its Mongo changes.
        handlerLessIMForMongoConfig(imPath, migrationUUid);

        if (NacosService.isStandAlone()) {
            String imDestPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData"
                    + File.separator + "weaver-im.properties"; //目标即时通讯配置文件信息
            // This places the rewritten IM file in nacosData as well, skipping the copy when
            // source and target are the same path.
            if (!imPath.equals(imDestPath)) {
                // 如果路径不一致，则复制文件
                boolean transferFlag = FileUtil.copyFileUsingFileChannels(imPath, imDestPath);
                SystemMigrationLogger.info("复制weaver-im.properties文件到" + imDestPath + "目录成功:" + transferFlag);
                if (!transferFlag) {
                    wsUtil.sendWsMessage("复制weaver-im.properties文件到" + imDestPath + "目录失败，请联系张工处理", 0);
                }
            }


            //处理nacosData_weaver-secondev-service文件夹
            String secondEnvPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service";
            if (new File(secondEnvPath).exists()) {
                String destEnvPath = secondEnvPath + File.separator + "weaver-env.properties";
                boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                String destCachePath = secondEnvPath + File.separator + "weaver-cache.properties";
                boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
            }

            //处理nacosData_weaver-im文件夹
            String imDestDirPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                    + File.separator + "nacosData_weaver-im";
            // This directory existed at the check above, so reaching this point means the env and
            // cache files are copied into it.
            if (new File(imDestDirPath).exists()) {
                String destEnvPath = imDestDirPath + File.separator + "weaver-env.properties";
                boolean transferEnvFlag = FileUtil.copyFileUsingFileChannels(envPath, destEnvPath);
                String destCachePath = imDestDirPath + File.separator + "weaver-cache.properties";
                boolean transferCacheFlag = FileUtil.copyFileUsingFileChannels(cachePath, destCachePath);
                SystemMigrationLogger.info("复制weaver-env.properties文件到" + destEnvPath + "目录成功:" + transferEnvFlag);
                SystemMigrationLogger.info("复制weaver-cache.properties文件到" + destCachePath + "目录成功:" + transferCacheFlag);
            }

            SystemMigrationLogger.info("处理E10单体环境Redishe配置完成");
            wsUtil.sendWsMessage("配置处理完成,正在推送到各个节点服务上请等待...", 0);
        } else {
            SystemMigrationLogger.info("微服务环境Redis配置处理完成");
            wsUtil.sendWsMessage("配置处理完成,正在推送到nacos上请等待...", 0);
        }

        return true;
    }


    /**
     * windows迁移到linux且不存在IM服务时，修改配置文件中的mongodb地址
     */
    public boolean handlerLessIMForMongoConfig(String fileAbsPath, String migrationUUid) {
        //区分windows到linux和linux到linux的mongdob配置问题
        String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid
                + File.separator + "uuidFileWindowsToLinux.txt";
        // Every exit of this method returns true, including the exception path, so the result does
        // not tell whether anything was changed.
        if (!new File(windowsToLinuxFile).exists() || new File(windowsToLinuxFile).isFile() || !NacosService.isStandAlone()) {
            SystemMigrationLogger.info("非windows迁移linux环境，不进行IM的mongdob配置检测处理");
            return true;
        }
        try {
            // Any registered weaver-im server means no Mongo address is rewritten.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            if (null != infoList && infoList.size() > 0) {
                SystemMigrationLogger.info("存在IM服务，不需要进行mongodb配置处理");
                return true;
            }
            Properties fileProp = PropUtil.getProperties(new File(fileAbsPath));
            Set<String> keySet = fileProp.stringPropertyNames();
            for (String key : keySet) {
                // Any key containing both "mongodb." and "host" (or "addrs") gets the same fixed
                // address. A key that matches both checks is simply set twice to the same value.
                if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("host")) {
                    SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                    fileProp.setProperty(key, "127.0.0.1:20500");
                }

                if (null != key && key.length() > 0 && key.contains("mongodb.") && key.contains("addrs")) {
                    SystemMigrationLogger.info("开始处理ELK配置envProperties key:" + key);
                    fileProp.setProperty(key, "127.0.0.1:20500");
                }
            }
            // The whole property set is written back, not just the changed keys.
            PropUtil.putSafeObjectProperties(fileAbsPath, new HashMap<>(fileProp)); // 存储文件内容
            SystemMigrationLogger.info("windwos迁移Linux，并且不存在IM的情况，进行mongodb配置处理完成：" + fileAbsPath);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("handlerLessIMForMongoConfig处理异常，请联系管理员:" + e.toString());
        }
        return true;
    }


}
