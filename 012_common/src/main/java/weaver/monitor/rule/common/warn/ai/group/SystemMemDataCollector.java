package weaver.monitor.rule.common.warn.ai.group;

/**
 * After a memory (or CPU, load) warning: the ten processes using the most memory, and the end of
 * the system's message log.
 */
public class SystemMemDataCollector extends BaseCollector {

    public void saveProcessMemTop10(String ip) {
        collect(ip, "memTop10", "ps aux --sort=-%mem | head -n 11");
    }

    public void saveLinuxMessageLogInfo(String ip) {
        collect(ip, "messages", "tail -n 500 /var/log/messages 2>/dev/null || tail -n 500 /var/log/syslog");
    }
}
