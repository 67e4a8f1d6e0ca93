/*
 * Mirrors the installation's WEB-INF classes and lib folders into secDevClasses and secDevLib
 * under a repository root. sync first checks both sources: each must be a readable directory with
 * no symbolic links anywhere inside. It then loads the ignore list from the classes target and
 * syncs each pair. For each target, syncDirectory deletes every file that would be synced, prunes
 * directories left empty, and copies the current source files. shouldSync is the one filter for
 * both deleting and copying, so files it rejects stay in the target untouched.
 */
package weaver.monitor.upgrade.dockerup.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Synchronizes the secondDev classes and jars of the installation into the Gradle repository.
 */
final class GradleSecondDevFileSync {

    private GradleSecondDevFileSync() {
    }

    /**
     * Example: installPath /opt/app copies /opt/app/webapps/ROOT/WEB-INF/classes into
     * repositoryPath/secDevClasses.
     */
    static void sync(final Path installPath, final Path repositoryPath) throws IOException {
        final Path classesSource = installPath.resolve("webapps/ROOT/WEB-INF/classes");
        final Path libSource = installPath.resolve("webapps/ROOT/WEB-INF/lib");
        // Both sources are checked before any target is touched, so a bad source throws before
        // anything is deleted.
        requireSourceDirectory(classesSource);
        requireSourceDirectory(libSource);

        final Path classesTarget = repositoryPath.resolve("secDevClasses");
        final Path ignoreFile = classesTarget.resolve("ignore.url");
        final Set<String> ignoredFiles = new HashSet<String>();
        if (Files.exists(ignoreFile)) {
            // Each line is matched exactly as written against a forward-slash path relative to the
            // target, such as com/x/A.class. Surrounding spaces are not trimmed.
            ignoredFiles.addAll(Files.readAllLines(ignoreFile, StandardCharsets.UTF_8));
        }
        // Listing ignore.url protects the list itself: the deletion pass keeps it and the copy
        // pass never overwrites it.
        ignoredFiles.add("ignore.url");

        syncDirectory(classesSource, classesTarget, ignoredFiles, false);
        // The lib target has no ignore list but syncs jars only. Non-jar files already in
        // secDevLib are neither deleted nor replaced.
        syncDirectory(libSource, repositoryPath.resolve("secDevLib"), Collections.<String>emptySet(), true);
    }

    private static void requireSourceDirectory(final Path path) throws IOException {
        if (!Files.isDirectory(path) || !Files.isReadable(path)) {
            throw new IOException("二开服务同步源目录不存在或不可读: " + path);
        }
        // walkFileTree does not follow links, so a linked file or directory arrives at visitFile
        // and fails the whole sync before any deletion.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                rejectSourceSymbolicLink(file, attrs);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void rejectSourceSymbolicLink(final Path file, final BasicFileAttributes attrs) throws IOException {
        if (attrs.isSymbolicLink()) {
            throw new IOException("二开服务同步源不支持软链接，请使用实际目录或文件: " + file);
        }
    }

    private static void syncDirectory(final Path source, final Path target, final Set<String> ignoredFiles,
                                      final boolean jarsOnly) throws IOException {
        // Makes sure the target exists, so the first sync's walk does not fail on a missing
        // directory.
        Files.createDirectories(target);
        // Remove previously synced files from the target and prune directories left empty
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                // Deleting with the copy filter removes files that have vanished from the source.
                // Example: target holds old/B.class and the source no longer does, so it is
                // deleted and never copied back.
                if (shouldSync(target.relativize(file), ignoredFiles, jarsOnly)) {
                    Files.delete(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException error) throws IOException {
                // A directory that could not be listed aborts the whole sync.
                if (error != null) {
                    throw error;
                }
                // The target root is always kept. Child directories are visited first, so nested
                // empty directories are removed from the bottom up.
                if (!dir.equals(target)) {
                    try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
                        if (!children.iterator().hasNext()) {
                            Files.delete(dir);
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Copy the current source files into the target
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                // Checked again in case a link appeared after validation.
                rejectSourceSymbolicLink(file, attrs);
                final Path relativePath = source.relativize(file);
                // Only regular files are copied. Parent directories are created on demand, so
                // empty source directories are not reproduced.
                if (attrs.isRegularFile() && shouldSync(relativePath, ignoredFiles, jarsOnly)) {
                    final Path destination = target.resolve(relativePath);
                    Files.createDirectories(destination.getParent());
                    Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static boolean shouldSync(final Path relativePath, final Set<String> ignoredFiles,
                                      final boolean jarsOnly) {
        // Backslashes become slashes so Windows paths match the list. Example: com\x\A.class is
        // compared as com/x/A.class. The .jar check is case-sensitive, so X.JAR is skipped.
        return (!jarsOnly || relativePath.getFileName().toString().endsWith(".jar"))
                && !ignoredFiles.contains(relativePath.toString().replace('\\', '/'));
    }
}
