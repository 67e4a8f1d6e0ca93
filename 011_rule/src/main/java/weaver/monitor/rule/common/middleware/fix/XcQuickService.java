package weaver.monitor.rule.common.middleware.fix;

import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Quick fixes on the machines of an XC (Linux) deployment, by type: a command on the monitor's
 * machine or on another machine through its robot, and a file sent to or fetched from a machine.
 */
public class XcQuickService {

    public String routing(String type, String arg01, String arg02, String arg03, String arg04) {
        if ("localShell".equals(type)) {
            return XcShellUtils.doLinuxShellLocal(arg01);
        }
        if ("remoteShell".equals(type)) {
            return text(XcShellUtils.doLinuxShellRemote2(arg01, arg02));
        }
        if ("sendFile".equals(type)) {
            return text(XcShellUtils.sendFileRemoteWithResult(arg01, arg02, arg03));
        }
        if ("getFile".equals(type)) {
            return text(XcShellUtils.getFileFromRemote(arg01, arg02, arg03));
        }
        return "不支持的类型:" + type + "，可选 localShell(命令)、remoteShell(ip,命令)、sendFile(ip,本地文件,远程目录)、getFile(ip,远程文件,本地目录)";
    }

    private static String text(XcShellResult result) {
        return (result.isSuccess() ? "success:" : "fail:") + result.getResult();
    }
}
