package weaver.monitor.upgrade.entity;

/**
 * The steps of an upgrade task in their order: the value orders them (a task at or past a step
 * compares greater or equal), the key names the step, also as the action the robot's upgrade
 * plugin is sent for it (BAK_FILES).
 */
public enum Status {
    CREATE_TASK(1, "创建任务"),
    START_UPGRADE(2, "开始升级"),
    UPLOAD_PACKAGE(3, "上传补丁包"),
    VERIFY_CHECKCODE(4, "校验补丁包"),
    SELECT_SERVERS(5, "选择服务"),
    TRANSFER_PACKAGE(6, "传输补丁包"),
    CHECK_DB(7, "检测数据库"),
    CUSTOMER_VERIFY_DBBAK(7.5, "确认数据库备份"),
    BAK_FILES(8, "备份文件"),
    BAK_DB(9, "备份数据库"),
    UNZIP_PACKAGE(10, "解压补丁包"),
    OVERWRITE_FILE(11, "覆盖文件"),
    PRODUCT_IMAGE(11.5, "制作镜像"),
    EXECUTE_SQL(12, "执行脚本"),
    CONFIG_FILE_PROCESS(12.5, "处理配置文件"),
    STOP_SERVER(13, "停止服务"),
    RESTART_SERVER(14, "重启服务"),
    AUTO_UPDATE_IMAGE(14.5, "更新镜像"),
    UPGRADE_SUCCESS(15, "升级完成"),
    LAST_WORK(16, "收尾工作");

    private final double value;
    private final String name;

    Status(double value, String name) {
        this.value = value;
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public String getKey() {
        return name();
    }

    public String getName() {
        return name;
    }

    /**
     * The step a stored status names (its key, case ignored); null for none.
     */
    public static Status keyOf(String key) {
        for (Status status : values()) {
            if (status.name().equalsIgnoreCase(key)) {
                return status;
            }
        }
        return null;
    }
}
