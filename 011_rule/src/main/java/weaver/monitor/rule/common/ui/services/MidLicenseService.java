package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The licence of the middleware the services and the monitor run in (license.dat): the install
 * keeps it under package/middleware/license/ and pushes it into the install root of the services'
 * machines. No licence file, or one without a readable expiry date, is refused.
 */
public class MidLicenseService {

    public static final String LICENSE_FILE = "license.dat";
    private static final Pattern EXPIRE = Pattern.compile("(?im)^\\s*[\\w.]*expire\\w*\\s*[=:]\\s*(\\d{4}-\\d{2}-\\d{2})");

    public static File getLicenseFile() {
        return new File(InstallConstant.PACKAGE_PATH + "middleware" + File.separator + "license", LICENSE_FILE);
    }

    /**
     * Pushes the licence into the install root of the task's service machines (only the machine
     * of ip when given); false when there is no licence or a push fails.
     */
    public boolean pushMicroLicense(String taskId, String ip) {
        File license = getLicenseFile();
        if (!license.isFile() || !isValid(readLocal(license))) {
            LogUtil.writeLog("install", "", "中间件License不存在或已过期，不推送：" + license);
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

    /** the licence in the monitor folder of the machine at ip exists and has not expired */
    public boolean checkLicenseInfo(String ip) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            return false;
        }
        return isValid(RemoteFileUtil.read(machine.getMonitorDir() + File.separator + LICENSE_FILE, machine.getId()));
    }

    private static String readLocal(File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** the licence names an expiry date (yyyy-MM-dd) not yet passed */
    static boolean isValid(String content) {
        Matcher m = content == null ? null : EXPIRE.matcher(content);
        if (m == null || !m.find()) {
            return false;
        }
        try {
            Date expire = new SimpleDateFormat("yyyy-MM-dd").parse(m.group(1));
            return expire.getTime() + 24L * 3600 * 1000 > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }
}
