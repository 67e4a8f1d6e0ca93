package weaver.monitor.robot.server.util;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

public class OshiUtil {

    private static final CentralProcessor PROCESSOR = new SystemInfo().getHardware().getProcessor();

    /**
     * Busy share of all processors in percent, measured over waitMillis.
     */
    public static double getCpuUsage(long waitMillis) {
        long[] ticks = PROCESSOR.getSystemCpuLoadTicks();
        try {
            Thread.sleep(waitMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return PROCESSOR.getSystemCpuLoadBetweenTicks(ticks) * 100;
    }
}
