package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * An upgrade package of a task: the file uploaded, its code and label, the check code it was
 * verified with and where it was decrypted and kept.
 */
@Data
public class UpPackageFile {
    private String pgCode;
    private String pgFileName;
    private String pgFullPath;
    private String decryptPgFullPath;
    private String historyFullPath;
    private String lable;
    private String md5;
    private String checkCode;
    /** 1 once the package was checked and parsed */
    private int checkpass;
    private long pglength;
    private String pglengthStr;
    private String sysVersion;
    private String pgStatus;
    private String createTime;
}
