package weaver.monitor.robot.core.util;

/**
 * The robot's name for commons-io's FileUtils.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
