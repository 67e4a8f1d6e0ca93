/*
 * Scheduled rule built on the cron template that holds an agent service and a machine mapper, but
 * its run does nothing.
 */
package weaver.monitor.rule.common.scanRobot;

import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanErrorRobotClean extends CronScheduleRuleTemplate {

    private MonitorAgentService server = new MonitorAgentService();

    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    /**
     * The body is empty, so a scheduled run returns without touching agents or the database.
     */
    @Override
	public void process() {
    }

}
