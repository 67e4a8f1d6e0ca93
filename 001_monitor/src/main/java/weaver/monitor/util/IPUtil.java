package weaver.monitor.util;

import cn.hutool.core.lang.Validator;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;

/**
 * Local addresses and the one format ips are stored in: ipv4 as is, ipv6 without brackets or zone.
 */
public class IPUtil {

    private static final Logger logger = Logger.getLogger(IPUtil.class);

    /**
     * True when install.properties sets useipv6=1.
     */
    public static boolean useIpv6() {
        return "1".equals(PlatformConfigHelper.useipv6);
    }

    /**
     * "[fe80::1%eth0]" and " fe80::1 " both give "fe80::1"; "10.0.0.1" stays as it is.
     */
    public static String formatIpWithUrl(String ip) {
        if (ip == null) {
            return null;
        }
        String formatted = ip.trim();
        if (formatted.startsWith("[") && formatted.endsWith("]")) {
            formatted = formatted.substring(1, formatted.length() - 1);
        }
        int zone = formatted.indexOf('%');
        if (formatted.contains(":") && zone > 0) {
            formatted = formatted.substring(0, zone);
        }
        return formatted.toLowerCase();
    }

    /**
     * Addresses of the interfaces that are up, loopback and link-local ones left out; ipv6 ones
     * only when ipv6 is in use.
     */
    public static List<String> getInnerIps() {
        List<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address || (address instanceof Inet6Address && useIpv6())) {
                        ips.add(formatIpWithUrl(address.getHostAddress()));
                    }
                }
            }
        } catch (SocketException e) {
            logger.error("获取本机ip失败", e);
        }
        return ips;
    }

    /**
     * The first inner ip, or 127.0.0.1 when the machine has none.
     */
    public static String getInnerIp() {
        List<String> ips = getInnerIps();
        return ips.isEmpty() ? "127.0.0.1" : ips.get(0);
    }

    /**
     * An IPv4 address, or with ipv6 also an IPv6 one.
     */
    public static boolean isIp(String ip, boolean ipv6) {
        return Validator.isIpv4(ip) || (ipv6 && Validator.isIpv6(ip));
    }

    /**
     * The text with each ip:port (IPv4) replaced by name, e.g. for a pod named instead of its address.
     */
    public static String replaceIpPort(String text, String name) {
        return text == null ? null : text.replaceAll("\\b\\d{1,3}(\\.\\d{1,3}){3}:\\d+\\b", java.util.regex.Matcher.quoteReplacement(name));
    }
}
