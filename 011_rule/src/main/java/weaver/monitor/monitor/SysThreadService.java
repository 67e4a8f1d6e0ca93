package weaver.monitor.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

/**
 * The monitor's own JVM: its memory and threads written to the H2 log before a long database
 * operation, so that what the monitor was doing can be seen afterwards.
 */
public class SysThreadService {

    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);

    public void getMonitorInfo() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        logger.info("运维平台内存: heap=" + memory.getHeapMemoryUsage() + ", nonHeap=" + memory.getNonHeapMemoryUsage());
        StringBuilder threads = new StringBuilder();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            threads.append(info);
        }
        logger.info("运维平台线程:\n" + threads);
    }
}
