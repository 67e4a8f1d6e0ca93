package weaver.monitor.rule.common.ui.util;

import java.util.Properties;
import java.io.StringReader;
import java.io.IOException;

/**
 * The checks before a service's local config file is read or written from the console: a plain
 * file name, properties content that parses, and a file that already exists on each node.
 */
public class LocalConfigFileGuard {

    /** A file name of letters, digits, '.', '_' and '-' only (no path), at most 255 long. */
    public static void requireSafeDataId(String dataId) {
        if (dataId == null || dataId.length() > 255 || !dataId.matches("[A-Za-z0-9._-]+") || dataId.startsWith(".")) {
            throw new IllegalArgumentException("dataId不合法");
        }
    }

    /** Content that parses as properties and holds no NUL character. */
    public static void requireSafePropertiesContent(String content) {
        if (content == null || content.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("配置内容不合法");
        }
        try {
            new Properties().load(new StringReader(content));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("配置内容不是合法的properties: " + e.getMessage());
        }
    }

    /** The config file must be on the node already: the console changes files, it makes none. */
    public static void requireExistingConfigFile(String dataId, boolean exists) {
        if (!exists) {
            throw new IllegalArgumentException("配置文件不存在: " + dataId);
        }
    }
}
