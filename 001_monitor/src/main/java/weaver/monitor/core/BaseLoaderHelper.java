package weaver.monitor.core;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * Looks up where a rule cluster was last loaded from, as RuleRecorder records it in
 * rule-reload.properties.
 */
public class BaseLoaderHelper {

    private static final BaseLoaderHelper INSTANCE = new BaseLoaderHelper();

    private BaseLoaderHelper() {
    }

    public static BaseLoaderHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The saved directory of the cluster ("<clusterId>.dirPath"), null when never loaded.
     */
    public String queryRuleConfig(String clusterId) {
        File reloadFile = new File(RuntimeUtil.getExtConfigFilePath(), "rule-reload.properties");
        return PropUtil.getProperties(reloadFile).getProperty(clusterId + ".dirPath");
    }
}
