package weaver.monitor.robot.util;

import java.io.File;

import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * 升级插件在robot上用到的目录，都以分隔符结尾
 */
public class GCONSTUClient {
    public static final String monitorRootPath = new File(RuntimeUtil.getMonitorPath()).getAbsolutePath() + File.separator;
    public static final String versionupgradePath = monitorRootPath + "versionupgrade" + File.separator;
    public static final String uploadPackagePath = versionupgradePath + "uploadpackage" + File.separator;
    public static final String bakRecordPath = versionupgradePath + "bakRecord" + File.separator;

    private static final GCONSTUClient instance = new GCONSTUClient();

    private GCONSTUClient() {
    }

    public static GCONSTUClient getInstance() {
        return instance;
    }
}
