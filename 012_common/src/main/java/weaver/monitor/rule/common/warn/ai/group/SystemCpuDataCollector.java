package weaver.monitor.rule.common.warn.ai.group;

/**
 * After a CPU warning: the ten processes using the most CPU.
 */
public class SystemCpuDataCollector extends BaseCollector {

    public void saveProcessCpuTop10(String ip) {
        collect(ip, "cpuTop10", "ps aux --sort=-%cpu | head -n 11");
    }
}
