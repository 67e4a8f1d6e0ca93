package weaver.monitor.rule.common.base;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * The install's JDK on the machines: a machine whose jdkPath/bin/java is missing gets the
 * monitor's jdkPath, packed, sent through its robot and unpacked at the same place.
 */
public class JdkInstallHelper {

    /** true when the machine of ip has the JDK at jdkPath (sent first when it lacks it) */
    public boolean sendJdk(String ip, String jdkPath) {
        if (StringUtils.isBlank(jdkPath)) {
            LogUtil.writeLog("install", "", "jdk路径未配置");
            return false;
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            return false;
        }
        File jdk = new File(jdkPath);
        String check = "test -x " + jdk.getAbsolutePath() + "/bin/java && echo true";
        if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
            return XcShellUtils.doLinuxShellLocal(check).contains("true");
        }
        if (XcShellUtils.doLinuxShellRemote(ip, check).contains("true")) {
            return true;
        }
        if (!new File(jdk, "bin/java").isFile()) {
            LogUtil.writeLog("install", "", "本机jdk不存在：" + jdkPath);
            return false;
        }
        File pack = new File(RuntimeUtil.getTmpPath(), jdk.getName() + ".tar.gz");
        pack.getParentFile().mkdirs();
        XcShellUtils.doLinuxShellLocal("tar czf " + pack.getAbsolutePath() + " -C " + jdk.getParent() + " " + jdk.getName());
        String parent = jdk.getParent();
        boolean sent = XcShellUtils.sendFileRemote(ip, pack.getAbsolutePath(), parent);
        if (sent) {
            XcShellUtils.doLinuxShellRemote(ip, "cd " + parent + " && tar xzf " + pack.getName() + " && rm -f " + pack.getName());
        }
        pack.delete();
        boolean ok = sent && XcShellUtils.doLinuxShellRemote(ip, check).contains("true");
        LogUtil.writeLog("install", "", "[" + ip + "]jdk发送" + (ok ? "成功" : "失败") + "：" + jdkPath);
        return ok;
    }
}
