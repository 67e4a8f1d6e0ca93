package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import weaver.monitor.upgrade.entity.PackageTypeEnum;

/**
 * An upgrade package (a row of up_package_file, and one of a task's packages): the file uploaded
 * (.wes) and its decrypted zip, its code (the digest of its content), label and kind, the check
 * code it was verified with, and what its unpacking found (the services' directories and
 * versions, a bundled monitor package).
 */
@Data
public class UpPackageFile {
    private String pgCode;
    private String pgFileName;
    private String pgFullPath;
    private String decryptPgFullPath;
    private String historyFullPath;
    private String lable;
    /** the directory the package unpacks into (with _pgCode) */
    private String rootDir = "ecology";
    /** what the package upgrades */
    private weaver.monitor.upgrade.entity.PackageCategoryEnum pgCategory = weaver.monitor.upgrade.entity.PackageCategoryEnum.ECOLOGY;
    /** the digest of the .wes, which the check code's md5 must match */
    private String md5Code;
    private String checkCode;
    /** 1 once the package was checked and parsed */
    private int checkpass;
    private long pglength;
    private String pglengthStr;
    private String sysVersion;
    private PackageTypeEnum pgType = PackageTypeEnum.DEFAULT_TYPE;
    private PackageStatusEnum pgStatus = PackageStatusEnum.NORMAL;
    private String createTime;
    private String emonitorUpgPath;
    private String forceUpgradeVer;
    /** 1 a hotfix to install after the system's install, 2 a package downloaded online, else 0 */
    private int upgradeAfterInstall;
    private List<String> serverDirNames = new ArrayList<>();
    private Map<String, UpPackageVersion> packageVersionMap;

    public enum PackageStatusEnum {
        NORMAL, LOSE, AUTO_CLEAR, DELETED
    }

    /**
     * The versions of one service a package brings.
     */
    @Data
    public static class UpPackageVersion {
        private String serverName;
        private List<String> curServiceVer = new ArrayList<>();
    }
}
