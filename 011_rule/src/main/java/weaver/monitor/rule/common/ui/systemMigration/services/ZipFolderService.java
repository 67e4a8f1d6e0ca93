package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;

public class ZipFolderService {
    public MigrationWsUtil wsUtil;

    public ZipFolderService() {}

    public ZipFolderService(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    /**
     * emonitorRootPath is joined without a separator, so it must already end with one for these
     * files to land inside the migration folder.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";

    public static String BAK_DB_IP_BAK = MIGRATION_DIR + File.separator + "BakDBSouce";
    
    public static String SERVERNAME_DBID_MAP = MIGRATION_DIR + "/servernameDbidMap.info";

    public static String REGISTER_MODE = MIGRATION_DIR + "/RegisterMode.info";

    private static final String PACK_STATUS_FILE = MIGRATION_DIR + File.separator + "pack_status.properties";

    /**
     * 写入打包状态到 properties 文件
     *
     * @param status 打包状态，如 "running"、"completed"
     * @param migrationUuid 迁移 UUID 标识
     * @param zipFileName 生成的 zip 文件名
     */
    public static void writePackStatus(String status, String migrationUuid, String zipFileName) {
        try {
            File dir = new File(MIGRATION_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            Properties props = new Properties();
            // A null UUID or zip name is stored as an empty string. A null status makes
            // setProperty throw, which the catch below only logs.
            props.setProperty("migrationUuid", migrationUuid != null ? migrationUuid : "");
            props.setProperty("status", status);
            props.setProperty("zipFileName", zipFileName != null ? zipFileName : "");
            // Only "running" records startTime and any other status records completeTime. The
            // whole file is rewritten, so an earlier startTime is not kept.
            if ("running".equals(status)) {
                props.setProperty("startTime", TimeUtil.getCurrentTimeString());
            } else {
                props.setProperty("completeTime", TimeUtil.getCurrentTimeString());
            }

            // 原子性：先写临时文件，再重命名
            String tmpFile = PACK_STATUS_FILE + ".tmp";
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                props.store(fos, "Pack status");
            }
            File tmp = new File(tmpFile);
            File target = new File(PACK_STATUS_FILE);
            // File.renameTo can fail on some platforms when the target exists, hence the delete
            // first. Between the two calls there is no file, so isPackCompleted reports false.
            if (target.exists()) {
                target.delete();
            }
            tmp.renameTo(target);

            SystemMigrationLogger.info("写入打包状态文件成功:" + status + "//" + migrationUuid);
        } catch (Exception e) {
            SystemMigrationLogger.info("写入打包状态文件失败:" + e.toString());
        }
    }

    /**
     * 检查打包状态是否为 completed
     */
    private static boolean isPackCompleted() {
        // A missing file, an unreadable file or any status other than exactly "completed" all
        // yield false.
        File statusFile = new File(PACK_STATUS_FILE);
        if (!statusFile.exists()) {
            return false;
        }
        try {
            try (FileInputStream fis = new FileInputStream(statusFile)) {
                Properties props = new Properties();
                props.load(fis);
                return "completed".equals(props.getProperty("status", ""));
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean closeServer(ServerInfo info) {
        // With stop mode off, every server except "weaver-im" keeps running and counts as stopped.
        // "weaver-im" is always stopped.
        if (!EnvCheck.getStopOrStartMigration() && !info.getServerName().equals("weaver-im")) {
            SystemMigrationLogger.info("默认进行不停服打包模式:" + info.getIpPortServerName());
            return true;
        }
        Map<String, Object> requestBody = new HashMap<>();
        requestBody .put("id", info.getId());
        boolean restartRes = false;
        try {
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }
        // False on exception or when stopServer reports failure.
        return restartRes;
    }

    public boolean startServer(ServerInfo info) {
        boolean restartRes = false;
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody .put("id", info.getId());
            restartRes = ServerAction.getInstance().startServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("启动服务抛出异常:" + info.getServerName());
        }
        return restartRes;
    }

    public void startWeaverImByMigrationEd() {
        // weaver-im-leveldb instances start before weaver-im. Each result is only logged, so one
        // failure does not skip the rest.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im-leveldb");
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                SystemMigrationLogger.info("启动服务weaver-im-leveldb结果:" + startServer(info));
            }
        }

        List<ServerInfo> infoListIM = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
        if (null != infoListIM && infoListIM.size() > 0) {
            for (ServerInfo info : infoListIM) {
                SystemMigrationLogger.info("启动服务weaver-im结果:" + startServer(info));
            }
        }
    }


    public AtomicBoolean serverPackFlag = new AtomicBoolean(true);

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    /**
     * Null until assigned; volatile so another thread reading it sees the latest assigned latch.
     */
    public static volatile CountDownLatch latch = null;

    private void showMsg(String msg) {
        showMsg(msg, 0);
    }

    private void showMsg(String msg, int type) {
        // Requires wsUtil, which the no-argument constructor leaves null.
        wsUtil.sendWsMessage(msg, type);
        SystemMigrationLogger.info(msg);
        LogUtil.writeLog("transfer", "", msg);
    }

}
