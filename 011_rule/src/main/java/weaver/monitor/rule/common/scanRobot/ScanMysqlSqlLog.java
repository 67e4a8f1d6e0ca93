/*
 * Rule built on CronScheduleRuleTemplate whose process step hands all its work to SqlUtils.
 */
package weaver.monitor.rule.common.scanRobot;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.SqlUtils;

public class ScanMysqlSqlLog extends CronScheduleRuleTemplate
{
    public ScanMysqlSqlLog()
    {
    }

    public void process()
    {
        // Passes null as the only argument, so this rule supplies no input of its own.
        SqlUtils.processMysqlSqlLog(null);
    }
}
