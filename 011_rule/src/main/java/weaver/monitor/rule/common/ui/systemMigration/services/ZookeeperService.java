package weaver.monitor.rule.common.ui.systemMigration.services;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 迁移用的文件读取
 */
public class ZookeeperService {

    /**
     * 读取文件全部内容（平台默认编码，与 NacosBakProperties.replaceFileStr 的读写一致）；
     * 文件不存在或读不出时为 null（调用方据此改从数据库取值）
     */
    public static String readFileToString(String filePath) {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (Exception e) {
            return null;
        }
    }
}
