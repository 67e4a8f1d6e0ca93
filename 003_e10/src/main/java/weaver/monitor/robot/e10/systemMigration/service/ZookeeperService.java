package weaver.monitor.robot.e10.systemMigration.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 迁移用的文件读取
 */
public class ZookeeperService {

    /**
     * 读取文件全部内容（平台默认编码，与 ZipFolderService.replaceFileStr 的读写一致）
     */
    public static String readFileToString(String filePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filePath)));
    }
}
