package weaver.monitor.rule.warning.serverLocalCollectRule.util;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;

/**
 * The read and write speed of this machine's disks (where no iostat runs), from OSHI's byte
 * counters.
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

        /**
         * Reads each disk's counters, waits a second and reads them again: the difference per
         * second of the disk's own time stamps.
         */
        public List<DiskSpeedData> getAllDiskSpeeds() {
            List<HWDiskStore> disks = new SystemInfo().getHardware().getDiskStores();
            List<long[]> before = disks.stream().map(d -> new long[]{d.getReadBytes(), d.getWriteBytes(), d.getTimeStamp()}).collect(Collectors.toList());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return disks.stream().map(disk -> {
                long[] first = before.get(disks.indexOf(disk));
                disk.updateAttributes();
                double seconds = Math.max(disk.getTimeStamp() - first[2], 1) / 1000.0;
                return new DiskSpeedData(disk.getName(), (disk.getReadBytes() - first[0]) / 1024.0 / seconds,
                        (disk.getWriteBytes() - first[1]) / 1024.0 / seconds);
            }).collect(Collectors.toList());
        }
    }
}
