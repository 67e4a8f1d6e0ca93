package weaver.monitor.rule.common.ui.imservice.common.util;

/**
 * The IM config's file helpers: those of weaver.monitor.util.FileUtils (copy of a file or a
 * folder).
 */
public class FileUtils extends weaver.monitor.util.FileUtils {
}
