package weaver.monitor.rule.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;

/**
 * The Windows Defender firewall of the monitor's machine, and the age of the states robots report
 * (stamped yyyy-MM-dd HH:mm:ss by E10CheckDefenderHandler).
 */
public class WindowsFirewallStateUtils {

    private static final Logger logger = Logger.getLogger(WindowsFirewallStateUtils.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * True when this machine runs Windows and the firewall's public profile is on.
     */
    public static boolean checkLocaleDefenderPublic() {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return false;
        }
        try {
            CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult(
                    "powershell.exe -NoProfile -ExecutionPolicy Bypass -Command \"(Get-NetFirewallProfile -Name Public).Enabled\"");
            return result.isSuccess() && result.getOutputLines().stream().anyMatch(line -> "True".equalsIgnoreCase(line.trim()));
        } catch (Exception e) {
            logger.error("检测防火墙状态失败", e);
            return false;
        }
    }

    /**
     * True when the time lies more than one minute back, or is missing or unreadable.
     */
    public static boolean isEarlierThanOneMinute(String time) {
        if (StringUtils.isBlank(time)) {
            return true;
        }
        try {
            return LocalDateTime.parse(time.trim(), FORMATTER).isBefore(LocalDateTime.now().minusMinutes(1));
        } catch (Exception e) {
            logger.error("时间格式错误: " + time, e);
            return true;
        }
    }
}
