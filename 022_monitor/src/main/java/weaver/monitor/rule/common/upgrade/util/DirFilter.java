package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The entries of a directory whose names end with the suffix given (e.g. ".lnk").
 */
public class DirFilter implements FilenameFilter {
    private final String suffix;

    public DirFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
