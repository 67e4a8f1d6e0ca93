package weaver.monitor.rule.common.warn.ai.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The directories under a path whose size reaches a threshold (MB), the largest first.
 */
public class LargeDirectoryFinder {

    public static List<Map<String, Object>> find(String path, long thresholdMb, boolean recursive) {
        List<Map<String, Object>> found = new ArrayList<>();
        walk(new File(path), thresholdMb * 1024 * 1024, recursive, found);
        found.sort((a, b) -> Long.compare((Long) b.get("size"), (Long) a.get("size")));
        return found;
    }

    private static void walk(File dir, long threshold, boolean recursive, List<Map<String, Object>> found) {
        File[] children = dir.listFiles(File::isDirectory);
        for (File child : children == null ? new File[0] : children) {
            long size = FileUtils.sizeOfDirectory(child);
            if (size >= threshold) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("path", child.getAbsolutePath());
                row.put("size", size);
                found.add(row);
                if (recursive) {
                    walk(child, threshold, true, found);
                }
            }
        }
    }
}
