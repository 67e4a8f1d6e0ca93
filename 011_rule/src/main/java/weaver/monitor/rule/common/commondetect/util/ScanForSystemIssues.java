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
    private static final String CHARSET = "locale charmap";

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

    /**
     * The machines whose character set is not UTF-8, as "ip:charset".
     */
    public static List<String> detectServerEncoding() {
        List<String> found = new ArrayList<>();
        for (String ip : serviceIps()) {
            String charset = StringUtils.trim(XcShellUtils.doLinuxShellRemote(ip, CHARSET));
            if (!StringUtils.equalsIgnoreCase("UTF-8", charset)) {
                found.add(ip + ":" + charset);
            }
        }
        return found;
    }

    /**
     * The machines (ips, all the services' machines when null) whose time zone differs from the
     * monitor's, as "ip:zone". With options.includeMonitor the monitor's own machine is checked
     * against the database server (dbType names it in the message) too.
     */
    public static List<String> detectServerTimezone(List<String> ips, String dbType, TimezoneDetectionOptions options) {
        String local = StringUtils.trim(XcShellUtils.doLinuxShellLocal(TIMEZONE));
        List<String> found = new ArrayList<>();
        for (String ip : ips == null ? serviceIps() : new LinkedHashSet<>(ips)) {
            String zone = StringUtils.trim(XcShellUtils.doLinuxShellRemote(ip, TIMEZONE));
            if (!StringUtils.equals(local, zone)) {
                found.add(ip + ":" + zone);
            }
        }
        if (options != null && options.includeMonitor && StringUtils.isBlank(local)) {
            found.add(dbType + ":" + local);
        }
        return found;
    }

    /**
     * How detectServerTimezone checks: includeMonitor also reports the monitor's own zone when it
     * cannot be read.
     */
    public static class TimezoneDetectionOptions {
        private final boolean includeMonitor;

        private TimezoneDetectionOptions(boolean includeMonitor) {
            this.includeMonitor = includeMonitor;
        }

        public static TimezoneDetectionOptions create(boolean includeMonitor) {
            return new TimezoneDetectionOptions(includeMonitor);
        }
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
