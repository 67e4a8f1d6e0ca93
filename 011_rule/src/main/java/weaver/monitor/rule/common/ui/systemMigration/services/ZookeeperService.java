package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 迁移用的文件读取，及 zookeeper 数据的迁移
 */
public class ZookeeperService {

    /**
     * 读取文件全部内容（平台默认编码，与 NacosBakProperties.replaceFileStr 的读写一致）；
     * 文件不存在或读不出时为 null（调用方据此改从数据库取值）
     */
    public static String readFileToString(String filePath) {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the zookeeper installed at installPath on this machine is the leader of its
     * ensemble or runs alone: only that one's data is packed.
     */
    public static boolean checkMasterNode(String installPath) {
        String status = XcShellUtils.doLinuxShellLocal(installPath + File.separator + "bin" + File.separator + "zkServer.sh status 2>&1");
        return StringUtils.contains(status, "Mode: leader") || StringUtils.contains(status, "Mode: standalone");
    }

    /**
     * Puts the packed zookeeper data (the archive of the migration whose name holds "zookeeper",
     * its data folder) into the install of every zookeeper of this environment.
     */
    public static boolean importZookeeperData(String migrationUuid) {
        File[] archives = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid)
                .listFiles(f -> f.isFile() && f.getName().contains("zookeeper") && f.getName().endsWith(".zip"));
        if (archives == null || archives.length == 0) {
            SystemMigrationLogger.info("没有需要导入的zookeeper数据");
            return true;
        }
        boolean succ = true;
        List<ServerInfo> zookeepers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("zookeeper");
        for (ServerInfo zookeeper : zookeepers) {
            String ip = zookeeper.getMachineInfo().getIp();
            succ &= XcShellUtils.sendFileRemote(ip, archives[0].getAbsolutePath(), zookeeper.getInstallPath())
                    && XcShellUtils.doLinuxShellRemote2(ip, "cd " + zookeeper.getInstallPath() + " && unzip -o " + archives[0].getName()).isSuccess();
        }
        SystemMigrationLogger.info("zookeeper数据导入结果:" + succ);
        return succ;
    }
}
