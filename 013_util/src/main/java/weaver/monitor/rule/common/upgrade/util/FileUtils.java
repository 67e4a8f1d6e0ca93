package weaver.monitor.rule.common.upgrade.util;

/**
 * The file helpers of the upgrade code: commons-io's FileUtils (read, write, copy, move, delete of
 * files and directories), whose static methods the upgrade states call through this name.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
