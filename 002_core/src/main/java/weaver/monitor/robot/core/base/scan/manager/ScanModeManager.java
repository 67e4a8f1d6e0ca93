package weaver.monitor.robot.core.base.scan.manager;

/**
 * The scan mode, "scanMode" of conf/scanRule.json: locate (the default) hands the rules only the
 * processes an adapter locates, full_all_adapters hands them every process.
 */
public class ScanModeManager {

    public static final String LOCATE = "locate";

    public static final String FULL_ALL_ADAPTERS = "full_all_adapters";

    private static volatile String scanMode = LOCATE;

    public static void init() {
        scanMode = FULL_ALL_ADAPTERS.equals(ScanRuleManager.loadScanConf().getString("scanMode")) ? FULL_ALL_ADAPTERS : LOCATE;
    }

    public static String getScanMode() {
        return scanMode;
    }
}
