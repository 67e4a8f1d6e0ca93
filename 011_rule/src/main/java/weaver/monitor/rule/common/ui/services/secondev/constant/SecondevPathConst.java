package weaver.monitor.rule.common.ui.services.secondev.constant;

/**
 * The folders under the monitor's web app root that hold the secondary-development files.
 */
public class SecondevPathConst {

    /** the master's backup copy of each service's secondev files (WEB-INF/lib, WEB-INF/classes) */
    public static final String monitBackDir = "weaSecondev" + java.io.File.separator + "monitorBack";

    /** the copies downloaded from the share for a restart on another node, one folder per node ip */
    public static final String monitorRestartByIp = "weaSecondev" + java.io.File.separator + "restartByIp";

    /** the jars taken out of a service's lib because the secondev library deleted them */
    public static final String secDevDelBackDir = "weaSecondev" + java.io.File.separator + "delBack";
}
