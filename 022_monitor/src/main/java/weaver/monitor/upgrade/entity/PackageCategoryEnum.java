package weaver.monitor.upgrade.entity;

/**
 * What an upgrade package upgrades: the ecology (E10) product itself.
 */
public enum PackageCategoryEnum {
    ECOLOGY("ecology");

    private final String info;

    PackageCategoryEnum(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
