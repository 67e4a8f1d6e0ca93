package weaver.monitor.robot.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Space of the file store (partition) that holds a directory.
 */
public class DiskUtil {

    /**
     * Used share of the partition in percent, two decimals.
     */
    public static double getDiskUsage(String dirPath) {
        try {
            FileStore store = Files.getFileStore(Paths.get(dirPath));
            long total = store.getTotalSpace();
            if (total == 0) {
                return 0;
            }
            return new BigDecimal(total - store.getUnallocatedSpace()).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(total), 2, RoundingMode.HALF_UP).doubleValue();
        } catch (IOException e) {
            throw new UncheckedIOException("read file store of " + dirPath + " error", e);
        }
    }

    /**
     * Space the robot's user may still write on the partition, in MB.
     */
    public static long getDiskFree(String dirPath) {
        try {
            return Files.getFileStore(Paths.get(dirPath)).getUsableSpace() / 1024 / 1024;
        } catch (IOException e) {
            throw new UncheckedIOException("read file store of " + dirPath + " error", e);
        }
    }
}
