package weaver.monitor.rule.common.warn.ai.group;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.cluster.CreateServerService;

/**
 * The clocks that SystemTimeWarning compares: this host's and a machine's, read through its robot.
 */
public class SystemTimeCollector extends BaseCollector {

    public Long getLocalSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * The machine's time in ms (from its robot's "date +%s%3N"), or null when it can't be read.
     */
    public Long getOtherSystemTime(String ip) {
        Map<String, Object> rs = CreateServerService.remoteExeShellForWarning(ip, "date +%s%3N", "systemTime");
        String out = StringUtils.trimToEmpty(String.valueOf(rs.get("msg")));
        if (!Boolean.TRUE.equals(rs.get("success")) || !StringUtils.isNumeric(out)) {
            return null;
        }
        return Long.parseLong(out);
    }
}
