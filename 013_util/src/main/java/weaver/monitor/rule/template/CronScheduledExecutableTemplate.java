package weaver.monitor.rule.template;

import java.io.File;
import java.util.Properties;

import weaver.monitor.common.Priority;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduleExecutable;
import weaver.monitor.util.PropUtil;

/**
 * Base of the rules run on a cron schedule. A rule takes its schedule from the rule.properties of
 * its cluster: "&lt;class name&gt;.cron" (for example 0 0 2 * * ?), else the cluster-wide "cron";
 * timeout (milliseconds, 0 for none) and priority are read the same way. Without a cron the rule
 * runs once.
 */
public abstract class CronScheduledExecutableTemplate implements CronScheduleExecutable {

    protected Logger logger = Logger.getLogger(getClass());

    private final Properties settings = loadSettings();

    @Override
    public String getCron() {
        return getSetting("cron", null);
    }

    @Override
    public long getTimeout() {
        return Long.parseLong(getSetting("timeout", "0").trim());
    }

    @Override
    public Priority getPriority() {
        return Priority.toPriority(getSetting("priority", null), Priority.DEFALUT_LEVEL);
    }

    /**
     * The key prefixed with this class's name wins over the cluster-wide key.
     */
    protected String getSetting(String key, String defaultValue) {
        return settings.getProperty(getClass().getName() + "." + key, settings.getProperty(key, defaultValue));
    }

    /**
     * RuleRecorder records the cluster before it creates the rule instances, so the cluster's
     * directory is known here. An instance made outside a cluster has no settings.
     */
    private Properties loadSettings() {
        RuleRecorder ruleRecorder = RuleRecorder.getInstance();
        String clusterId = ruleRecorder.getClusterId(getClass().getName());
        RuleClusterInfo clusterInfo = clusterId == null ? null : ruleRecorder.getLatestRule(clusterId);
        if (clusterInfo == null || clusterInfo.getRulePath() == null) {
            logger.warn("no rule cluster for {}, the rule has no schedule", getClass().getName());
            return new Properties();
        }
        return PropUtil.getProperties(new File(clusterInfo.getRulePath(), "rule.properties"));
    }
}
