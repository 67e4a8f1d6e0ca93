package weaver.monitor.robot.server.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.robot.server.util.LargeDirectoryFinder.DirectoryInfo;

/**
 * The biggest files under a path.
 */
public class LargeSizeFinder {

    /**
     * The topN biggest files under path, biggest first, leaving out the directories in
     * skipPaths (such as those LargeDirectoryFinder reported).
     */
    public static List<DirectoryInfo> find(String path, int topN, List<DirectoryInfo> skipPaths) {
        Set<Path> skips = skipPaths == null ? java.util.Collections.emptySet()
                : skipPaths.stream().map(d -> Paths.get(d.getPath())).collect(Collectors.toSet());
        PriorityQueue<DirectoryInfo> top = new PriorityQueue<>((a, b) -> Long.compare(a.getSize(), b.getSize()));
        try {
            walk(Paths.get(path), skips, top, topN);
        } catch (IOException e) {
            throw new UncheckedIOException("walk " + path + " error", e);
        }
        List<DirectoryInfo> result = new ArrayList<>(top);
        result.sort((a, b) -> Long.compare(b.getSize(), a.getSize()));
        return result;
    }

    private static void walk(Path root, Set<Path> skips, PriorityQueue<DirectoryInfo> top, int topN) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                return skips.contains(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    top.add(new DirectoryInfo(file.toString(), attrs.size()));
                    if (top.size() > topN) {
                        top.poll();
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
