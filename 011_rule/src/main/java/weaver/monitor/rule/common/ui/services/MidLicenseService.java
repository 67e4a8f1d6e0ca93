package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * The licence of the middleware the services and the monitor run in (license.dat): the install
 * keeps it under package/middleware/license/ and pushes it into the install root of the services'
 * machines.
 */
public class MidLicenseService {

    public static final String LICENSE_FILE = "license.dat";

    public static File getLicenseFile() {
        return new File(InstallConstant.PACKAGE_PATH + "middleware" + File.separator + "license", LICENSE_FILE);
    }

    /**
     * Pushes the licence into the install root of the task's service machines (only the machine
     * of ip when given); false when there is no licence or a push fails.
     */
    public boolean pushMicroLicense(String taskId, String ip) {
        File license = getLicenseFile();
        if (!license.isFile()) {
            LogUtil.writeLog("install", "", "中间件License不存在，不推送：" + license);
            return false;
        }
        Set<String> targets = new LinkedHashSet<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            String installPath = (String) row.get("install_path");
            if ("around_server".equals(row.get("server_type")) || StringUtils.isBlank(installPath)
                    || (StringUtils.isNotBlank(ip) && !ip.equals(row.get("ip")))) {
                continue;
            }
            targets.add(row.get("machine_id") + "\n" + installPath.split(InstallConstant.SERVERPATH)[0]);
        }
        boolean ok = true;
        for (String target : targets) {
            String[] t = target.split("\n");
            ok &= new InstallBaseService().sendFile(t[0], LICENSE_FILE, license.getParent(), t[1]);
        }
        LogUtil.writeLog("install", "", "中间件License推送" + (ok ? "成功" : "失败") + "：" + targets.size() + "个安装目录");
        return ok;
    }
}
