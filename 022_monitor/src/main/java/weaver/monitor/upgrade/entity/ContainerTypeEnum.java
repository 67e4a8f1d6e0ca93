package weaver.monitor.upgrade.entity;

/**
 * Where the upgraded services run: directly on the machines, or in containers.
 */
public enum ContainerTypeEnum {
    NO_CONTAINER("0", "微服务升级"),
    DOCKER("1", "容器化升级");

    private final String key;
    private final String name;

    ContainerTypeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * The type the containerType switch holds; NO_CONTAINER for none.
     */
    public static ContainerTypeEnum keyOf(String key) {
        for (ContainerTypeEnum type : values()) {
            if (type.key.equals(key) || type.name().equalsIgnoreCase(key)) {
                return type;
            }
        }
        return NO_CONTAINER;
    }
}
