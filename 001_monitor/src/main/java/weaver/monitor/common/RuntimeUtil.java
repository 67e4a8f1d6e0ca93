/*
 * Resolves the monitor webapp's file locations from JVM system properties, mainly "webapp.root",
 * and builds nearly every path by joining a subfolder name onto that root. The static initializer
 * calls MonitorPropertyPlaceholderConfigurer.initSystemProp only when webapp.root is still unset,
 * then derives E_MONITOR_ROOT_PATH. Several getters store their first result in static fields and
 * create the directory at that point. The server-version checks store a Boolean read from
 * MonitorConfig.
 */
package weaver.monitor.common;

import java.io.File;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.util.UtilFile;

public class RuntimeUtil {
    /**
     * Set once at class load by passing the webapp root through UtilFile.subDirPath; it stays null
     * if the initializer throws.
     */
    public static String E_MONITOR_ROOT_PATH;
    /**
     * Lazily filled caches: once set, they keep the path built from the webapp.root value at that
     * time, and later changes to the property are not seen.
     */
    private static String cmd_path = null;
    private static String pstools_path = null;
    /**
     * Null means the check has not run yet; after the first call it holds the result for good.
     */
    private static Boolean isResin2 = null;
    private static Boolean isResin3 = null;
    private static String dump_path = null;
    private static String thread_path = null;
    /**
     * Null until setScanJavaCmdInfo is called; this class only stores and returns it.
     */
    private static String scanJavaCmdInfo;
    static {
        // Order matters: initSystemProp runs before webapp.root is read, so any property it sets
        // is visible when E_MONITOR_ROOT_PATH is derived.
        try {
            String webappsDir = System.getProperty("webapp.root");
            if (webappsDir ==null) {
                //初始化相关参数
                MonitorPropertyPlaceholderConfigurer.initSystemProp();
            }
            E_MONITOR_ROOT_PATH = UtilFile.subDirPath(getWebAppRootPath());
        }catch (Exception e){
            // Errors are printed rather than rethrown, so the class still loads.
            System.out.println("RuntimeUtil init error!");
            e.printStackTrace();
        }
    }

    /**
     * e-monitor webapp 路径
     */
    public static String getWebAppRootPath() {
        // Can return null when the property is absent; every path getter below concatenates onto
        // this value.
        return System.getProperty("webapp.root");
    }
    public static String getExtConfigFilePath() {
        return System.getProperty("configFilePath");
    }

    public static String getRuleDataFilePath() {
        return System.getProperty("ruleDataFilePath");
    }

    public static String getUpgradeFilePath() {
        return System.getProperty("upgradeFilePath");
    }

    public static String getAnsibleConfPath(){
        return getMonitorAppConf()+"/ansible";
    }

    public static String getAroundConfPath(){
        return getMonitorAppConf()+"/around";
    }

    public static String getSplitServerPath(){
        return getWebAppRootPath()+ File.separator +"splitServer"+File.separator+"package";
    }

    /**
     * Falls back to 9010 when the property is missing or not an integer, e.g. "abc" throws
     * NumberFormatException and yields 9010, while "9011" yields 9011.
     */
    public static int getOriResinJmxPort(){
        try {
            String port = System.getProperty("oriResinJmxPort");
            if(port==null){
                return 9010;
            }
            return Integer.parseInt(port);
        } catch (Exception e) {
            return 9010;
        }
    }

    /**
     * log/ 根目录
     */
    public static String getLogRootPath() {
        return getWebAppRootPath() + "/log";
    }

    public static String getTmpPath() {
        return getWebAppRootPath() + "/tmp";
    }

    /**
     * log/app
     */
    public static String getAppLogPath() {
        return getLogRootPath() + "/app";
    }

    /**
     * 自定义监测数据真实存放路径
     */
    public static String getCustomLogPath() {
        return getLogRootPath() + "/custom";
    }


    /**
     * log/toSubmit
     */
    public static String getToSubmitLogPath() {
        return getLogRootPath() + "/toSubmit";
    }

    /**
     * log/submit
     */
    public static String getSubmitedLogPath() {
        return getLogRootPath() + "/submit";
    }

    /**
     * cmd 路径
     */
    public static String getCmdPath() {
        // The directory is created only on the first call; later calls return the cached string
        // without checking the disk again, and the mkdirs result is not checked.
        if (cmd_path == null) {
            cmd_path = getWebAppRootPath() + "/cmd";
            File cmdDir = new File(cmd_path);
            if (!cmdDir.isDirectory()) {
                cmdDir.mkdirs();
            }
        }
        return cmd_path;
    }

    /**
     * pstools 路径
     */
    public static String getPstoolsPath() {
        // Unlike getCmdPath, this only caches the string and never creates the directory.
        if (pstools_path == null) {
            pstools_path = getWebAppRootPath() + "/PSTools";
        }
        return pstools_path;
    }

    public static boolean isResin2() {
        try {
            if (isResin2 == null) {
                // A value such as "2.x" gives true; any exception from the lookup or startsWith is
                // cached as false, so later calls do not retry.
                isResin2 = MonitorConfig.getProperty("ecologyServerVersion").startsWith("2");
            }
        } catch (Exception e) {
            isResin2 = false;
        }
        return isResin2;
    }

    public static boolean isResin3() {
        try {
            if (isResin3 == null) {
                isResin3 = MonitorConfig.getProperty("ecologyServerVersion").startsWith("3");
            }
        } catch (Exception e) {
            isResin3 = false;
        }
        return isResin3;
    }

    /**
     * DUMP输出路径
     * webapp/data/dump
     */
    public static String getDumpDirPath() {
        // Same first-call pattern as getCmdPath, under data/dump.
        if (dump_path == null) {
            dump_path = getWebAppRootPath() + "/data/dump";
            File dumpDir = new File(dump_path);
            if (!dumpDir.isDirectory()) {
                dumpDir.mkdirs();
            }
        }
        return dump_path;
    }

    public static String getThreadInfoPath() {
        if (thread_path == null) {
            thread_path = getWebAppRootPath() + "/data/thread";
            File dumpDir = new File(thread_path);
            if (!dumpDir.isDirectory()) {
                dumpDir.mkdirs();
            }
        }
        return thread_path;
    }


    /**
     * webapp/WEB-INF/classes
     */
    public static String getWebAppRootWEBINFClassesPath() {
        // getAbsolutePath resolves a relative webapp root against the JVM's working directory.
        return new File(getWebAppRootPath(), "WEB-INF/classes").getAbsolutePath();
    }



    /**
     * E-monitor根目录路径
     */
    public static String getMonitorPath(){
        // Returns the parent folder of the webapp root, e.g. "/opt/monitor/webapp" gives
        // "/opt/monitor"; File.getParent returns null when the path has no parent.
        File file =new File(getWebAppRootPath());
        return file.getParent();
    }

    /**
     * 系统配置 路径
     *  webapp/config
     */
    public static String getMonitorConf(){
        return getWebAppRootPath()+File.separator+"config";
    }

    /**
     * 下载目录路径
     *  webapp/download
     */
    public static String getAppDownLoadPath(){
        return getWebAppRootPath()+File.separator+"download";
    }

    /**
     * 数据目录
     */
    public static String getAppDataPath() {
        return getWebAppRootPath() + File.separator + "data";
    }

    /**
     * 监测配置目录
     */
    public static String getMonitorAppConf() {
        // Builds the same path as getMonitorConf; the ansible and around folders sit under it.
        return getWebAppRootPath() + File.separator + "config";
    }

    /**
     * 扫描程序配置
     */
    public static String getScanConfig(){
        return getWebAppRootPath() + File.separator + "scanRule";
    }

    public static String getScanJavaCmdInfo() {
        return scanJavaCmdInfo;
    }

    public static void setScanJavaCmdInfo(String scanJavaCmdInfo) {
        RuntimeUtil.scanJavaCmdInfo = scanJavaCmdInfo;
    }
}
