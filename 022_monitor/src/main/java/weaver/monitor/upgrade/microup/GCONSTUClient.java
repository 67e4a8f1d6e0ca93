/*
 * Derives fixed locations under the monitor root path: work folders for packages, unpacking,
 * backups and container files, plus the config, SQL and log paths of the upgrade center. Every
 * value is computed once at class load by string concatenation, and static fields initialise in
 * source order, so each constant must come after the constants it builds on. getUnzipTempPath is
 * the only lookup that depends on a server record.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

/**
 * Path constants used by the upgrade client.
 */
public class GCONSTUClient {
    /**
     * This is the root of every path below; formatPath runs over it with a trailing separator
     * already appended, so child paths append names directly.
     */
    public static final String emonitorRootPath = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH+File.separator);
	/**
	 * Directory constants end in a separator and file constants such as this one do not, so
	 * callers can join names onto directories without adding one.
	 */
	public static final String e10_SysVersionPath = emonitorRootPath+"ecology"+File.separator+"install"+File.separator+"ver"+File.separator+"ecology.ver";
	public static final String versionupgradePath = emonitorRootPath+"versionupgrade"+File.separator;
	public static final String uploadPackage_master = versionupgradePath + "uploadpackage" + File.separator;
	public static final String historyPackage_master = versionupgradePath + "historypackage" + File.separator;
	public static final String localPackage_master = versionupgradePath + "localpackage" + File.separator;
	public static final String onlinePackage = versionupgradePath + "onlinepackage" + File.separator;
	public static final String unzipVersionTempPath = versionupgradePath + "unzipVersionTempPath" + File.separator;
	public static final String jarupgradePackage_master = versionupgradePath + "jarupgradePackage" + File.separator;
	public static final String bakRecordPath = versionupgradePath + "bakRecord" + File.separator;
	public static final String upgradeCenterPath = emonitorRootPath + "app" + File.separator +"upgradeCenter" + File.separator;
	public static final String upgradeSettingPath = upgradeCenterPath+"config"+File.separator+"upgradeSetting.properties";
	public static final String upgradeMaintenanceNoticePath = upgradeCenterPath+"config"+File.separator+"upMaintenanceNotice.properties";
	public static final String bakFileFilterRules = upgradeCenterPath+"config"+File.separator+"bakFileFilterRules.properties";
	public static final String versionJsonPath = versionupgradePath+"versionJsonPath"+File.separator;
	public static final String initsqlRootPath = upgradeCenterPath + "initsql"+File.separator;
	public static final String sqlExecuteRootPath = upgradeCenterPath + "sqlexecute"+File.separator;
	public static final String sysupgradeLogRootPath = upgradeCenterPath + "sysupgradelog"+File.separator;
	public static final String allinoneToolsPath = upgradeCenterPath+"sqlexecute/public/allinoneTools/";
	public static final String emonitorPackagePath = upgradeCenterPath+"sqlexecute/public/emonitorPackage/";
	public static final String versionInfoHisPath = upgradeCenterPath+"sqlexecute/public/versionInfoHis/";
	public static final String e10AllinoneToolsLatestPath = upgradeCenterPath+"e10-allinone-tools-latest"+File.separator;
	public static final String e10AllinoneToolsLatestVerPropPath = e10AllinoneToolsLatestPath+"conf"+File.separator+"e10-allinone-tools_version.properties";
	// docker related paths
	public static final String dockerTemp = versionupgradePath +"dockertemp"+File.separator;
	public static final String dockerServer = versionupgradePath+"dockerserver"+File.separator+"ecology"+File.separator;
	public static final String dockerImage = versionupgradePath+"dockerimage"+File.separator;
	public static final String dockerUrl = versionupgradePath+"dockerurl"+File.separator;
	public static final String dockerSettingPath = upgradeCenterPath+"config"+File.separator+"dockerSetting.properties";
	/**
	 * Unlike its neighbours, this field is not final, so code elsewhere can reassign it at
	 * runtime.
	 */
	public  static String hotfixUpgradeAfterInstallConfig = upgradeCenterPath+"config"+File.separator+"hotfixUpgradeAfterInstall.properties";
	public static final String downloadPath = emonitorRootPath + "app" + File.separator +"download" + File.separator;
	public static final String fileChangeLogPath = emonitorRootPath + "app" + File.separator + "log" + File.separator +"filechange" + File.separator;
	//下载的Manifest
	public static final String upManifestPath=emonitorRootPath+"app"+File.separator+"log"+File.separator+"upManifest"+File.separator;
	private static UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
	private GCONSTUClient() {
		super();
	}
	/**
	 * The instance is built eagerly at class load, and the private constructor leaves getInstance
	 * as the only way to obtain it, even though every other member is static.
	 */
	private static  GCONSTUClient GCONSTUClient_ins=new GCONSTUClient();
	public static  GCONSTUClient getInstance() {
		return GCONSTUClient_ins;
	}

	/**
	 * Returns the unzip temp directory of a server; e10-front uses the parent of its install path.
	 */
	public static  String getUnzipTempPath(String serverId) throws Exception {
		// The first record for the id decides; an unknown id makes get(0) throw, and the exception
		// propagates to the caller.
		UpServerInfo serverInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
		// For the one server name tested here, compared without regard to case, the unzip folder
		// sits beside the install directory rather than inside it: install /srv/a/front gives
		// /srv/a/versionupgrade/unziptemp/, and any other server gets
		// /srv/a/front/versionupgrade/unziptemp/, before formatPath.
		if("e10-front".equalsIgnoreCase(serverInfo.getServerName())){
			return UpFileUtil.formatPath(UpFileUtil.getParentPath(serverInfo.getInstallPath())+File.separator+"versionupgrade"+File.separator+"unziptemp"+File.separator);
		}else{
			return UpFileUtil.formatPath(serverInfo.getInstallPath()+File.separator+"versionupgrade"+File.separator+"unziptemp"+File.separator);
		}
	}
}
