package weaver.monitor.robot.server.util;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;

/**
 * Read and write speed of each physical disk, from the byte counters OSHI reads.
 */
public class DiskSpeedDataCollector {

    @Data
    @AllArgsConstructor
    public static class DiskSpeedData {
        private String diskName;
        private double readSpeedKBps;
        private double writeSpeedKBps;
    }

    public static class DiskSpeedCollector {

        private static final long SAMPLE_MILLIS = 1000;

        /**
         * Samples every disk's counters twice, one second apart.
         */
        public List<DiskSpeedData> getAllDiskSpeeds() {
            List<HWDiskStore> disks = new SystemInfo().getHardware().getDiskStores();
            long[] reads = new long[disks.size()];
            long[] writes = new long[disks.size()];
            long[] stamps = new long[disks.size()];
            for (int i = 0; i < disks.size(); i++) {
                reads[i] = disks.get(i).getReadBytes();
                writes[i] = disks.get(i).getWriteBytes();
                stamps[i] = disks.get(i).getTimeStamp();
            }
            try {
                Thread.sleep(SAMPLE_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<DiskSpeedData> result = new ArrayList<>();
            for (int i = 0; i < disks.size(); i++) {
                HWDiskStore disk = disks.get(i);
                disk.updateAttributes();
                double seconds = Math.max(disk.getTimeStamp() - stamps[i], 1) / 1000.0;
                result.add(new DiskSpeedData(disk.getName(),
                        (disk.getReadBytes() - reads[i]) / 1024.0 / seconds,
                        (disk.getWriteBytes() - writes[i]) / 1024.0 / seconds));
            }
            return result;
        }
    }
}
