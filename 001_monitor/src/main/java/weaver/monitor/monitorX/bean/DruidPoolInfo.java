package weaver.monitor.monitorX.bean;

import java.util.Map;

import lombok.Data;

/**
 * One druid data source of an E10 service, as its /remote/emonitor/druid/datasource answer lists
 * it (druid's own stat names: Name, ActiveCount, InitialSize, MaxActive).
 */
@Data
public class DruidPoolInfo {
    private String name;
    private int activeCount;
    private int initialSize;
    private int maxActive;

    public static DruidPoolInfo mapToDruidPoolInfo(Map<String, Object> map) {
        DruidPoolInfo info = new DruidPoolInfo();
        info.setName(map.get("Name") == null ? null : map.get("Name").toString());
        info.setActiveCount(toInt(map.get("ActiveCount")));
        info.setInitialSize(toInt(map.get("InitialSize")));
        info.setMaxActive(toInt(map.get("MaxActive")));
        return info;
    }

    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
    }
}
