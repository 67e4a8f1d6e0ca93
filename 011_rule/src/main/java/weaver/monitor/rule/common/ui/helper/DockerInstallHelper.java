package weaver.monitor.rule.common.ui.helper;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * Docker on a machine of the platform, which the document plugins run in: kept when the machine
 * has it, else installed from the static package in the monitor's package/docker/docker.tgz
 * (binaries to /usr/bin, dockerd started).
 */
public class DockerInstallHelper {

    public static final String DOCKER_PACKAGE = InstallConstant.PACKAGE_PATH + "docker" + File.separator + "docker.tgz";

    /** True when docker answers on the machine of ip afterwards. */
    public boolean install(String ip) {
        if (XcShellUtils.doLinuxShellRemote2(ip, "docker version --format '{{.Server.Version}}'").isSuccess()) {
            return true;
        }
        if (!new File(DOCKER_PACKAGE).isFile()) {
            SystemMigrationLogger.info(ip + "上没有docker，且安装包不存在:" + DOCKER_PACKAGE);
            return false;
        }
        if (!XcShellUtils.sendFileRemote(ip, DOCKER_PACKAGE, "/tmp")) {
            SystemMigrationLogger.info("docker安装包传输到" + ip + "失败");
            return false;
        }
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "tar -xzf /tmp/docker.tgz -C /tmp && cp -f /tmp/docker/* /usr/bin/"
                + " && (nohup dockerd >/var/log/dockerd.log 2>&1 &) && sleep 5 && docker version --format '{{.Server.Version}}'");
        SystemMigrationLogger.info(ip + "安装docker结果:" + result.getResult());
        return result.isSuccess();
    }
}
