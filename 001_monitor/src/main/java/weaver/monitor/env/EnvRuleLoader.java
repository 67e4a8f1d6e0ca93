package weaver.monitor.env;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.scan.ScannerRule;

/**
 * In DEV mode the rule clusters are the project folders beside the webapp: every directory next
 * to webapp.root named rule-... that holds a rule.properties.
 */
public class EnvRuleLoader {

    private static final EnvRuleLoader INSTANCE = new EnvRuleLoader();

    private EnvRuleLoader() {
    }

    public static EnvRuleLoader getInstance() {
        return INSTANCE;
    }

    public File[] getRuleDirs() {
        File rootDir = new File(RuntimeUtil.getWebAppRootPath()).getAbsoluteFile().getParentFile();
        File[] dirs = rootDir.listFiles(file -> file.isDirectory()
                && file.getName().startsWith(ScannerRule.RULE_PREFIX)
                && new File(file, "rule.properties").isFile());
        return dirs == null ? new File[0] : dirs;
    }
}
