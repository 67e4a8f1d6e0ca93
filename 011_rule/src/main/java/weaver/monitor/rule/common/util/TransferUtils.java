package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Packs the E10 services for a migration or a node copy: each service's folder is zipped on its
 * machine and brought to the monitor's transfer folder, transfer/&lt;service folder&gt;/: a war
 * service as webapps.zip (its webapps and version folders), a gateway as &lt;name&gt;.jar.zip
 * (its jar and version folder). The results of the last run are kept for getTransferInfos.
 */
public class TransferUtils {

    /** where the packed services arrive */
    public static final String workDir = InstallConstant.TRANSFER_DIR;
    /** the folders of a packed service that hold its version, beside webapps */
    public static final String warDirs = "version";

    private static final List<TransferInfo> transferInfos = new ArrayList<>();

    /**
     * A fresh packing of the services (all of them, or those named): the earlier results are
     * dropped first.
     */
    public static synchronized void doGenerateAllServerWar(String type, List<String> serverNames, String targetPage) {
        transferInfos.clear();
        generateAllServerWar(type, serverNames, targetPage);
    }

    /**
     * Packs the E10 services (all of them, or those named) and adds their results; type (all,
     * addNode) and targetPage only name the run in the transfer log.
     */
    public static synchronized void generateAllServerWar(String type, List<String> serverNames, String targetPage) {
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos()) {
            if (serverNames != null && !serverNames.contains(server.getServerName())) {
                continue;
            }
            transferInfos.removeIf(t -> StringUtils.equals(t.getName(), new File(server.getInstallPath()).getName()));
            transferInfos.add(pack(server));
            LogUtil.writeLog("transfer", type + " " + StringUtils.defaultString(targetPage), server.getServerName() + " 打包完成");
        }
    }

    public static synchronized ArrayList<TransferInfo> getTransferInfos() {
        return new ArrayList<>(transferInfos);
    }

    private static TransferInfo pack(ServerInfo server) {
        TransferInfo info = new TransferInfo();
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(server.getMachineId());
        String name = new File(server.getInstallPath()).getName();
        info.setName(name);
        info.setIp(machine == null ? null : machine.getIp());
        boolean jar = server.getServerName().matches("weaver-gateway|weaver-open-gateway");
        String archive = jar ? name + ".jar.zip" : "webapps.zip";
        String content = jar ? name + ".jar" : "webapps";
        String relative = "transfer" + File.separator + name + File.separator + archive;
        File local = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, relative);
        local.getParentFile().mkdirs();
        local.delete();
        if (machine == null) {
            info.setReason(server.getServerName() + "的机器不存在");
            return info;
        }
        String cmd = "cd " + server.getInstallPath() + " && zip -r -q -y %s " + content + " $(test -d " + warDirs + " && echo " + warDirs + ")";
        if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
            XcShellUtils.doLinuxShellLocal(String.format(cmd, local.getAbsolutePath()), "transfer");
        } else {
            String remote = machine.getMonitorDir() + "/package/transfer/" + name + "/" + archive;
            XcShellUtils.doLinuxShellRemote(machine.getIp(), "mkdir -p " + new File(remote).getParent() + " && rm -f " + remote + " && "
                    + String.format(cmd, remote));
            XcShellUtils.getFileFromRemote(machine.getIp(), remote, local.getParent());
        }
        info.setSuccess(local.isFile());
        info.setServerPathInEmonitor(relative);
        if (!info.isSuccess()) {
            info.setReason(server.getServerName() + "在" + machine.getIp() + "上打包失败");
        }
        return info;
    }
}
