package weaver.monitor.rule.common.warn.context;

import org.apache.commons.lang3.StringUtils;

/**
 * The short name of a warn option in warning texts: its name without a trailing part in
 * brackets, e.g. "CPU使用率(%)" gives "CPU使用率".
 */
public class WarnOptionSimpleContent {

    private WarnOptionSimpleContent() {
    }

    public static String simpleName(String warnName) {
        if (StringUtils.isBlank(warnName)) {
            return "";
        }
        String name = warnName.trim();
        int bracket = Math.max(name.lastIndexOf('('), name.lastIndexOf('（'));
        if (bracket > 0 && (name.endsWith(")") || name.endsWith("）"))) {
            return name.substring(0, bracket).trim();
        }
        return name;
    }
}
