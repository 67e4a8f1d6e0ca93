package weaver.monitor.rule.common.ui.services.aroundService;

/**
 * Checks on the names of the uploaded middleware packages.
 */
public class FileTypeDetector {

    /**
     * A plain file name: not blank, no path separator, no "..", no control character.
     */
    public static boolean isSafeFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty() || fileName.contains("..")
                || fileName.contains("/") || fileName.contains("\\")) {
            return false;
        }
        return fileName.chars().noneMatch(Character::isISOControl);
    }
}
