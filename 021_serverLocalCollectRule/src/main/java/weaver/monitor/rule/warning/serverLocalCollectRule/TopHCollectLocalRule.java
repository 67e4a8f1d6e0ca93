/*
 * Scheduled task that gathers top -H output on this node and saves it under the node's intranet
 * IP; the static block loads the max task lines setting once, when the class loads.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.util.TopHLogUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * @description: 在本地采集 top -H 日志
 */
public class TopHCollectLocalRule extends CronScheduledExecutableTemplate {
    static {
        // 程序启动时，先拉取一遍配置
        TopHLogUtil.getMaxTaskLines();
    }

    @Override
    public void process() {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows 环境下暂不执行
            return;
        }
        // Any exception is logged and not rethrown, so a failed run never propagates out of
        // process().
        try {
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            TopHLogUtil.collectAndSave(ip);
        }
        catch (Exception e) {
            logger.error("采集 top -H 日志异常: ", e);
        }
    }
}
