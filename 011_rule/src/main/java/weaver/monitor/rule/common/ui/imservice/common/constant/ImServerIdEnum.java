package weaver.monitor.rule.common.ui.imservice.common.constant;

/**
 * The server ids of an IM instance's parts (the key of imConfig.txt and its base id); the n-th
 * instance adds n * 1000 to each base id.
 */
public enum ImServerIdEnum {
    IM_SERVER("WEAVER_IM_SERVER_ID", 1),
    IM_GATEWAY("WEAVER_IM_GATEWAY_ID", 2),
    IM_PUSH("WEAVER_IM_PUSH_ID", 3),
    IM_LEVELDB("WEAVER_IM_LEVELDB_ID", 4);

    private final String name;
    private final int id;

    ImServerIdEnum(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
