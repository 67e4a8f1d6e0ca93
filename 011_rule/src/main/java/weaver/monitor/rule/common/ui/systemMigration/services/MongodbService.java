package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * The E10 MongoDB data of a migration: mongodump on the source (in its install or its container
 * "mongodb"), packed as mongoData.tar.gz in the migration folder, and mongorestore on the target.
 * Connection as the services use it (weaver-inc-biz-service.properties' spring.data.mongodb.*),
 * the admin account.
 */
public class MongodbService {

    private static final String CONFIG = "weaver-inc-biz-service.properties";
    private static final String ARCHIVE = "mongoData.tar.gz";

    /**
     * mongodump of the mongodb installed on its machine, pulled into migrationDir/uuid.
     */
    public static boolean MangodbBak(String migrationUuid, String migrationDir, MigrationWsUtil wsUtil) {
        return dump(migrationUuid, migrationDir + File.separator + migrationUuid, wsUtil, false);
    }

    /**
     * The same for a mongodb running in the container "mongodb"; the message for the page.
     */
    public static String dockerMongoDataHandler(String dir, String migrationUuid, MigrationWsUtil wsUtil) {
        return dump(migrationUuid, dir, wsUtil, true) ? "容器mongo数据备份成功" : "容器mongo数据备份失败";
    }

    /**
     * Restores the packed dump into the mongodb of this environment; true when there is none to restore.
     */
    public static boolean importMongoDbData(String migrationUuid) {
        File archive = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid, ARCHIVE);
        ServerInfo mongo = mongodb();
        if (!archive.isFile() || mongo == null) {
            SystemMigrationLogger.info("没有需要导入的mongo数据:" + archive.getAbsolutePath());
            return true;
        }
        String ip = mongo.getMachineInfo().getIp();
        String work = mongo.getInstallPath() + "/mongoData_" + migrationUuid;
        if (!XcShellUtils.sendFileRemote(ip, archive.getAbsolutePath(), mongo.getInstallPath())) {
            return false;
        }
        String restore = ServiceUtil.isContainerServer("mongodb") ? "docker cp " + work + " mongodb:/tmp/ && docker exec -i mongodb mongorestore " + connection(mongo) + " --drop /tmp/mongoData_" + migrationUuid
                : mongo.getInstallPath() + "/bin/mongorestore " + connection(mongo) + " --drop " + work;
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + mongo.getInstallPath() + " && tar xzf " + ARCHIVE + " && " + restore);
        SystemMigrationLogger.info("mongo数据导入:" + result.isSuccess());
        return result.isSuccess();
    }

    private static boolean dump(String migrationUuid, String localDir, MigrationWsUtil wsUtil, boolean container) {
        ServerInfo mongo = mongodb();
        if (mongo == null) {
            SystemMigrationLogger.info("当前环境没有mongodb，不做mongo数据备份");
            return true;
        }
        String ip = mongo.getMachineInfo().getIp();
        String name = "mongoData_" + migrationUuid;
        String dump = container ? "docker exec -i mongodb mongodump " + connection(mongo) + " -o /tmp/" + name + " && docker cp mongodb:/tmp/" + name + " ."
                : mongo.getInstallPath() + "/bin/mongodump " + connection(mongo) + " -o " + name;
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + mongo.getInstallPath() + " && rm -rf " + name + " && " + dump + " && tar czf " + ARCHIVE + " " + name);
        boolean succ = result.isSuccess() && XcShellUtils.getFileFromRemote(ip, mongo.getInstallPath() + "/" + ARCHIVE, localDir).isSuccess();
        if (wsUtil != null) {
            wsUtil.sendWsMessage("mongo数据备份" + (succ ? "成功" : "失败"), 0);
        }
        return succ;
    }

    private static String connection(ServerInfo mongo) {
        String host = StringUtils.defaultIfBlank(NacosUtil.getSingleConfigByDataId(CONFIG, "spring.data.mongodb.host"), mongo.getMachineInfo().getIp());
        String port = StringUtils.defaultIfBlank(NacosUtil.getSingleConfigByDataId(CONFIG, "spring.data.mongodb.port"), mongo.getServerport());
        String password = StringUtils.defaultIfBlank(NacosUtil.getSingleConfigByDataId(CONFIG, "spring.data.mongodb.password"), "admin");
        return "-h " + host + " --port " + port + " -u admin -p '" + password.replace("'", "'\\''") + "' --authenticationDatabase admin";
    }

    private static ServerInfo mongodb() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mongodb");
        return servers.isEmpty() ? null : servers.get(0);
    }
}
