package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.ServerRelation;

/**
 * Folders of the monitor's installation.
 */
public class InstallConstant {

    /** the monitor's package folder, where LogUtil writes package/logs/&lt;mark&gt;.log */
    public static final String PACKAGE_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator;

    /** the init SQL of the services' databases that upgrades bring, a folder per service */
    public static final String UP_SQLFILE_PATH = PACKAGE_PATH + "upgrade" + File.separator + "sqlfile" + File.separator;

    /** the install configuration package/config/install.properties (as InstallConfigConstant names it) */
    public static final String INSTALL_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "install.properties";

    /** the configs an install pulls from and pushes to Nacos, a folder per task or step */
    public static final String NACOS_FILE_PATH = PACKAGE_PATH + "nacos" + File.separator;

    /** the E10 product folder of the monitor: the services' config templates, the front-end project, the tools */
    public static final String ECOLOGY_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "ecology" + File.separator;
    public static final String ECOLOGY_SERVICE = ECOLOGY_PATH + "install" + File.separator + "service" + File.separator;
    public static final String ECOLOGY_PROJECT = ECOLOGY_PATH + "project";
    public static final String ECOLOGY_TOOLS = ECOLOGY_PATH + "tools";
    /** the tools the XC (Linux) installs send to the machines */
    public static final String XC_TOOLS_XC = ECOLOGY_TOOLS + File.separator + "xc" + File.separator;
    public static final String E10MONITOR_JAR = XC_TOOLS_XC + "e10monitor.jar";
    public static final String SERVER_JAR = XC_TOOLS_XC + "server.jar";
    public static final String BES_WEBSOCKET = XC_TOOLS_XC + "bes-websocket.jar";
    public static final String infor_WEBSOCKET = XC_TOOLS_XC + "infor-websocket.jar";

    /** where the migration's packed services and the front-end build arrive */
    public static final String TRANSFER_DIR = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "transfer" + File.separator;

    /** the work folder of a tomcat install under the install configs */
    public static final String TOMCAT = "tomcat";

    /** the e10-serverN folder in a service's install path (a pattern: the path before it is the install root) */
    public static final String SERVERPATH = "[/\\\\]e10-server\\d+";

    /**
     * The services an install knows, by name, with their relations (ServerRelation.need: runs on
     * two nodes when memory allows); kept for the monitor's run.
     */
    public static final Map<String, ServerRelation> SERVER_MAP = new ConcurrentHashMap<>();
}
