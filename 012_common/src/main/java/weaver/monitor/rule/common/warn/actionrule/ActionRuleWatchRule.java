/*
 * A scheduled job that runs every registered action rule against the Java application servers.
 * process fetches all server infos and keeps those whose servertype is E10_MICRO or ecology. It
 * drops the names listed in NOT_JAVA_SERVERS and passes each remaining server to each rule's
 * watch. Rule instances are static, so their per-server sustained state carries over from one run
 * to the next.
 */
package weaver.monitor.rule.common.warn.actionrule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

public class ActionRuleWatchRule extends CronScheduleRuleTemplate {
    private static final Logger logger = Logger.getLogger(ActionRuleWatchRule.class);

    /**
     * Filled once when the class loads. Servers are checked rule by rule, in the order the rules
     * were added.
     */
    private static final List<AbstractActionRule<ServerInfo>> RULES = new ArrayList<>();

    private static final List<String> NOT_JAVA_SERVERS = new ArrayList<String>() {{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
    }};

    static {
        RULES.add(new HighActiveConnJstackRule());
    }

    @Override
    public void process() {
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
                    .stream()
                    .filter(serverInfo -> "E10_MICRO".equals(serverInfo.getServertype())
                            || "ecology".equals(serverInfo.getServertype()))
                    .filter(serverInfo -> !NOT_JAVA_SERVERS.contains(serverInfo.getServerName()))
                    .collect(Collectors.toList());
            // An empty list skips the run, so the rules' existing states are neither advanced nor
            // cleared.
            if (serverInfos.isEmpty()) {
                return;
            }
            // All servers and rules in one run are measured against the same instant, which keeps
            // sustain durations consistent within the run.
            long now = System.currentTimeMillis();
            for (AbstractActionRule<ServerInfo> rule : RULES) {
                for (ServerInfo serverInfo : serverInfos) {
                    // Caught per rule and server, so one failing server does not stop the others
                    // from being checked.
                    try {
                        rule.watch(serverInfo, now);
                    } catch (Throwable t) {
                        logger.error("规则{}处理服务{}异常",
                                new Object[]{rule.getClass().getSimpleName(), serverInfo.getIpPortServerName(), t});
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("ActionRuleWatchRule执行异常", t);
        }
    }
}
