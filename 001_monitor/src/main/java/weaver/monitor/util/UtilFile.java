package weaver.monitor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path helpers.
 */
public class UtilFile {

    /**
     * The path without its last segment: "/opt/em/app" and "/opt/em/app/" give "/opt/em".
     */
    public static String subDirPath(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getAbsoluteFile().getParent();
    }

    /**
     * Every file under dirPath, recursively, as its path with rootPath cut off the front, so with
     * rootPath equal to dirPath "/x/Y.java" is returned for dirPath/x/Y.java. addDir also lists the
     * directories.
     */
    public static List<String> getAllFile(String dirPath, boolean addDir, String rootPath) {
        List<String> files = new ArrayList<>();
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return files;
        }
        String root = new File(rootPath).getAbsolutePath();
        for (File child : children) {
            if (child.isDirectory()) {
                if (addDir) {
                    files.add(child.getAbsolutePath().substring(root.length()));
                }
                files.addAll(getAllFile(child.getAbsolutePath(), addDir, rootPath));
            } else {
                files.add(child.getAbsolutePath().substring(root.length()));
            }
        }
        return files;
    }
}
