package weaver.monitor.robot.core.base.scan.manager;

import lombok.Data;

/**
 * A scan rule as configured in conf/scanRule.json. A process is taken when its line
 * ("pid command line") matches processMatch; group 1 of serverDirRegex in the command line gives
 * the server directory; group 1 of portRegex gives the port, found in the file webConfFile under
 * the server directory or, when webConfFile is empty, in the command line; serverName, when set,
 * names the server.
 */
@Data
public class ScanRuleGui {
    private String ruleName;
    private String processMatch;
    private String serverDirRegex;
    private String webConfFile;
    private String portRegex;
    private String serverName;
}
