package weaver.monitor.robot.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Addresses of this machine.
 */
public class IPUtil {

    private static final Logger logger = LogManager.getLogger(IPUtil.class);

    /**
     * The first site-local IPv4 address of an interface that is up, else the first non-loopback
     * IPv4 address, else the address of the host name.
     */
    public static String getInnerIp() {
        List<String> ips = getLocalIps();
        for (String ip : ips) {
            try {
                if (InetAddress.getByName(ip).isSiteLocalAddress()) {
                    return ip;
                }
            } catch (Exception e) {
                logger.error("getInnerIp error", e);
            }
        }
        if (!ips.isEmpty()) {
            return ips.get(0);
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("getInnerIp error", e);
            return null;
        }
    }

    /**
     * True when the ip belongs to this machine, so data recorded under another address (for
     * example before an IP change) is told apart.
     */
    public static boolean decideIp(String ip) {
        return ip != null && (getLocalIps().contains(ip) || ip.equals(getInnerIp()));
    }

    private static List<String> getLocalIps() {
        List<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getLocalIps error", e);
        }
        return ips;
    }
}
