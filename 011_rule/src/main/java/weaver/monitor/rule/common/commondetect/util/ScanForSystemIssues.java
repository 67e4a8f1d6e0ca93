package weaver.monitor.rule.common.commondetect.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Checks of the machines that run E10 services, through their robots.
 */
public class ScanForSystemIssues {

    private static final String SOFFICE = "command -v soffice libreoffice; ls /opt/libreoffice*/program/soffice 2>/dev/null";
    private static final String TIMEZONE = "date +%z";

    /**
     * The machines without LibreOffice (no soffice on the path or under /opt/libreoffice*).
     */
    public static List<ServerDetInfo> libreofficeDet() {
        List<ServerDetInfo> found = new ArrayList<>();
        for (String ip : serviceIps()) {
            if (StringUtils.isBlank(XcShellUtils.doLinuxShellRemote(ip, SOFFICE))) {
                found.add(ServerDetInfo.builder().ip(ip).serverName("libreoffice").msg("未安装libreoffice，文档转换不可用").build());
            }
        }
        return found;
    }

    /**
     * The machines whose time zone differs from the monitor's.
     */
    public static List<ServerDetInfo> timezoneDet() {
        String local = StringUtils.trim(XcShellUtils.doLinuxShellLocal(TIMEZONE));
        List<ServerDetInfo> found = new ArrayList<>();
        for (String ip : serviceIps()) {
            String zone = StringUtils.trim(XcShellUtils.doLinuxShellRemote(ip, TIMEZONE));
            if (!StringUtils.equals(local, zone)) {
                found.add(ServerDetInfo.builder().ip(ip).serverName("")
                        .msg("时区检测：服务器时区" + zone + "与运维平台时区" + local + "不一致").build());
            }
        }
        return found;
    }

    private static Set<String> serviceIps() {
        Set<String> ips = new LinkedHashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList()) {
            if (serverInfo.getMachineInfo() != null && StringUtils.isNotBlank(serverInfo.getMachineInfo().getIp())) {
                ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        return ips;
    }
}
