package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.util.ZipUtils;

/**
 * The migration pack of a monitor on Windows: the install folders of the services on the
 * monitor's own machine and the monitor's home, each zipped into the migration's folder, with
 * uuidFileWindowsToLinux.txt marking the pack for a Linux target. migrationFlag is set while a
 * pack runs.
 */
public class WindowsZipFolderService {

    public static volatile boolean migrationFlag = false;

    private final MigrationWsUtil wsUtil;

    public WindowsZipFolderService(String targetPage) {
        this.wsUtil = new MigrationWsUtil(targetPage);
    }

    /** Zips into MIGRATION_DIR/&lt;uuid&gt;/; true when every folder was packed. */
    public boolean widnowsZipServerFolder(String migrationUuid) {
        if (migrationFlag) {
            wsUtil.sendWsMessage("已有打包任务在执行", 1);
            return false;
        }
        migrationFlag = true;
        try {
            File dir = new File(ZipFolderService.MIGRATION_DIR, migrationUuid);
            dir.mkdirs();
            new ZipFolderService().writerMigrationIdToFile(migrationUuid);
            FileUtils.writeStringToFile(new File(dir, WinParsePackToLinuxService.WINDOWS_TO_LINUX_FILE), migrationUuid, StandardCharsets.UTF_8);
            List<String> folders = new ArrayList<>(localServerFolders());
            folders.add(RuntimeUtil.E_MONITOR_ROOT_PATH);
            for (int i = 0; i < folders.size(); i++) {
                File folder = new File(folders.get(i));
                if (!folder.isDirectory()) {
                    wsUtil.sendWsMessage("目录不存在，跳过:" + folder);
                    continue;
                }
                String name = folder.getAbsolutePath().equals(new File(RuntimeUtil.E_MONITOR_ROOT_PATH).getAbsolutePath()) ? "e-monitor" : folder.getName();
                MigrationWsUtil.setProcess(i * 100 / folders.size());
                wsUtil.sendWsMessage("开始打包:" + folder);
                // the migration folder lies in the monitor's home: the monitor's zip leaves it out
                packExcluding(folder, new File(dir, name + ".zip"), new File(ZipFolderService.MIGRATION_DIR));
            }
            MigrationWsUtil.setProcess(100);
            wsUtil.sendWsMessage("打包完成:" + dir.getAbsolutePath(), 2);
            return true;
        } catch (Exception e) {
            wsUtil.sendWsMessage("打包失败:" + e.getMessage(), 1);
            return false;
        } finally {
            migrationFlag = false;
        }
    }

    private static Set<String> localServerFolders() {
        Set<String> folders = new LinkedHashSet<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo info : infoList == null ? new ArrayList<ServerInfo>() : infoList) {
            String path = StringUtils.defaultIfBlank(info.getInstallPath(), info.getServerDir());
            if (StringUtils.isNotBlank(path) && MachineInfoManager.getInstance().isMasterMonitor(info.getMachineId())) {
                folders.add(path);
            }
        }
        return folders;
    }

    private static void packExcluding(File folder, File zip, File excluded) throws Exception {
        File[] children = folder.listFiles();
        List<String> entries = new ArrayList<>();
        for (File child : children == null ? new File[0] : children) {
            if (!child.getAbsoluteFile().toPath().normalize().startsWith(excluded.getAbsoluteFile().toPath().normalize())) {
                entries.add(child.getAbsolutePath());
            }
        }
        ZipUtils.packDirs(entries, zip);
    }
}
