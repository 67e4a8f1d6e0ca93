package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.upgrade.entity.UpSettingEnum;

/**
 * The MD5 of the merged services' files as they are now, for the version export: scanned at each
 * export into realTimemd5/ (the export clears it after reading), leaving out the files whose path
 * holds one of the comma-separated names of scanRealTimeFileExclude.
 */
public class ScanRealTimeFileUtil {

    public static final String SIGN_PATH = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "mergeRealTimeMD5Info.properties";
    private static final String REAL_TIME_MD5_PATH = GCONSTUClient.upgradeCenterPath + "realTimemd5" + File.separator;

    public static synchronized JSONObject getScanResult() {
        List<String> excludes = Arrays.stream(UpSettingEnum.SCAN_REALTIME_FILE_EXCLUDE.getPropVal("").split(","))
                .map(String::trim).filter(name -> !name.isEmpty()).toList();
        JSONObject scanned = ScanInstallFilesUtil.scan(REAL_TIME_MD5_PATH, SIGN_PATH, path -> excludes.stream().anyMatch(path::contains));
        return scanned.getIntValue("status") == 1 ? ScanInstallFilesUtil.readScan(SIGN_PATH) : scanned;
    }
}
