/*
 * Moves zip archives out of a backup staging directory. For each immediate subdirectory of source,
 * it creates a subdirectory of the same name under destination and moves every .zip file directly
 * inside into it. Files at the top of source, non-zip files and nested folders stay where they
 * are.
 */
package weaver.monitor.robot.upgrade.microup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 把source下各子目录中的zip文件移动到destination下的同名子目录中
 */
final class BackupArchiveMover {

    private BackupArchiveMover() {
    }

    static void move(Path source, Path destination) throws IOException {
        if (!Files.isDirectory(source)) {
            throw new IOException("备份临时目录不存在或不是目录: " + source);
        }

        List<Path> dayDirs;
        try (Stream<Path> daySources = Files.list(source)) {
            dayDirs = daySources.filter(Files::isDirectory).collect(Collectors.toList());
        }
        for (Path day : dayDirs) {
            Path target = destination.resolve(day.getFileName());
            Files.createDirectories(target);
            List<Path> zips;
            try (Stream<Path> archives = Files.list(day)) {
                // The extension test ignores case, so "a.ZIP" moves too, and an archive of the
                // same name already in the target is replaced.
                zips = archives.filter(path -> path.toString().toLowerCase().endsWith(".zip"))
                        .collect(Collectors.toList());
            }
            for (Path zip : zips) {
                Files.move(zip, target.resolve(zip.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
