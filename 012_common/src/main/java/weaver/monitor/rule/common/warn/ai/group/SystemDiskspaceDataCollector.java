package weaver.monitor.rule.common.warn.ai.group;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * After a disk space warning: the largest files of the warned mount (the first path in the
 * warning text, else /).
 */
public class SystemDiskspaceDataCollector extends BaseCollector {

    private static final Pattern PATH = Pattern.compile("(/[^\\s,，(（)）]*)");

    public void saveLargeFiles(String warnContent, String ip) {
        Matcher matcher = PATH.matcher(warnContent == null ? "" : warnContent);
        String path = matcher.find() ? matcher.group(1) : "/";
        collect(ip, "largeFiles", "find '" + path.replace("'", "") + "' -xdev -type f -size +100M -exec ls -l {} + 2>/dev/null | sort -k5 -rn | head -n 50");
    }
}
