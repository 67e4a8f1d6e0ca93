package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Directories under a path that hold at least a given size.
 */
public class LargeDirectoryFinder {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DirectoryInfo {
        private String path;
        /**
         * Bytes.
         */
        private long size;
    }

    /**
     * The directories of at least thresholdMB, the deepest first found: a directory is listed
     * only when none of its sub-directories reaches the threshold on its own, biggest first.
     * With currentPartitionOnly, directories on another file store (mount) are skipped.
     */
    public static List<DirectoryInfo> find(String path, long thresholdMB, boolean currentPartitionOnly) {
        Path root = new File(path).toPath();
        FileStore store = null;
        try {
            store = currentPartitionOnly ? Files.getFileStore(root) : null;
        } catch (IOException e) {
            throw new UncheckedIOException("read file store of " + path + " error", e);
        }
        List<DirectoryInfo> result = new ArrayList<>();
        walk(root, thresholdMB * 1024 * 1024, store, result);
        result.sort(Comparator.comparingLong(DirectoryInfo::getSize).reversed());
        return result;
    }

    /**
     * Returns the size of dir and adds dir to result when it qualifies.
     */
    private static long walk(Path dir, long threshold, FileStore store, List<DirectoryInfo> result) {
        long size = 0;
        boolean childListed = false;
        File[] children = dir.toFile().listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            Path childPath = child.toPath();
            if (Files.isSymbolicLink(childPath)) {
                continue;
            }
            if (Files.isDirectory(childPath, LinkOption.NOFOLLOW_LINKS)) {
                if (store != null && !sameStore(childPath, store)) {
                    continue;
                }
                int before = result.size();
                size += walk(childPath, threshold, store, result);
                childListed |= result.size() > before;
            } else {
                size += child.length();
            }
        }
        if (size >= threshold && !childListed) {
            result.add(new DirectoryInfo(dir.toString(), size));
        }
        return size;
    }

    private static boolean sameStore(Path path, FileStore store) {
        try {
            return store.equals(Files.getFileStore(path));
        } catch (IOException e) {
            return false;
        }
    }
}
