package weaver.monitor.upgrade.entity;

/**
 * The kind of an upgrade package, as its check code (pgType) and its label file (upgradeType)
 * give it by code: an ordinary patch, the SDK tools or the JVM configuration alone.
 */
public enum PackageTypeEnum {
    DEFAULT_TYPE(0, "补丁包"),
    SDK_UP(1, "SDK工具包"),
    JVM_UP(2, "JVM配置包"),
    BASE_LINE(3, "基线包");

    private final int code;
    private final String name;

    PackageTypeEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return name;
    }

    /**
     * The type of a code; null for an unknown one.
     */
    public static PackageTypeEnum parse(int code) {
        for (PackageTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
