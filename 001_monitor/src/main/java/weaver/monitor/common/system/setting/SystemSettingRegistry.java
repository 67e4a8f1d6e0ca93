/*
 * Holds a fixed catalog of system setting definitions and answers lookups over it. Each definition
 * has a key, label, group, input type, default value, optional choices, two apply-timing flags and
 * a description. The single instance is created when the class is initialised. Its constructor
 * calls buildItems, which lists every definition in display order, then indexes them by key into
 * an insertion-ordered map wrapped as read-only. Callers read the catalog through getAll, getByKey
 * and containsKey, and no method changes it after construction.
 */
package weaver.monitor.common.system.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemSettingRegistry {
    /**
     * Created eagerly during class initialisation, which the JVM runs once, so getInstance never
     * returns null and does no lazy setup.
     */
    private static final SystemSettingRegistry INSTANCE = new SystemSettingRegistry();

    /**
     * Key-to-definition index whose iteration follows the order of buildItems; the read-only
     * wrapper throws UnsupportedOperationException on put or remove.
     */
    private final Map<String, SystemSettingItem> itemMap;

    public static SystemSettingRegistry getInstance() {
        return INSTANCE;
    }

    private SystemSettingRegistry() {
        // The full list is built first so that map insertion follows the listed order, which is
        // the order getAll later returns.
        List<SystemSettingItem> items = buildItems();
        Map<String, SystemSettingItem> map = new LinkedHashMap<>();
        for (SystemSettingItem item : items) {
            // Every key in buildItems is distinct, so each definition gets its own entry; a
            // repeated key would replace the earlier value but keep the earlier position.
            map.put(item.getKey(), item);
        }
        // Wrapping makes the index read-only; the local map is not referenced anywhere else after
        // this.
        itemMap = Collections.unmodifiableMap(map);
    }

    /**
     * Returns a new ArrayList on each call, so callers can sort or edit it without touching the
     * registry; the definition objects in it are the same ones held in the map.
     */
    public List<SystemSettingItem> getAll() {
        return new ArrayList<>(itemMap.values());
    }

    /**
     * Yields null for any key not in the catalog, including a null key; for example,
     * getByKey("httpclient.maxTotal") gives the definition with default "10", immediate false and
     * restartRequired true.
     */
    public SystemSettingItem getByKey(String key) {
        return itemMap.get(key);
    }

    /**
     * Agrees with getByKey returning non-null, since no stored value is null.
     */
    public boolean containsKey(String key) {
        return itemMap.containsKey(key);
    }

    /**
     * Defaults are strings whatever the input type: switches use "0" or "1", numbers are plain
     * decimal text such as "60000" or "0.95", and text values may carry units such as "5m". The
     * two booleans after the default are, in order, immediate and restartRequired.
     */
    private static List<SystemSettingItem> buildItems() {
        List<SystemSettingItem> list = new ArrayList<>();

        // ===== PLATFORM =====
        list.add(item("datasourceNum", "E10 数据源采集数量", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.NUMBER, "1", true, false,
                "设置 E10 数据源采集数量，通常保持为 1。"));
        // select fixes the type to SELECT and attaches choices; the default "ansible" is the
        // value, not the label, of the first option.
        list.add(select("agentUpgrade", "代理升级方式", SystemSettingGroup.PLATFORM, "ansible",
                Arrays.asList(option("Ansible", "ansible"), option("HTTP", "http")),
                true, false, "代理节点升级时所使用的传输方式。"));
        list.add(item("autoUpgrade", "自动升级", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否开启代理自动升级功能。"));
        list.add(item("openStatus", "扫描检测总开关", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.SWITCH, "0", true, false,
                "控制扫描检测类功能的总开关。"));
        list.add(item("temporaryUpDown", "允许临时启停", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否允许对服务进行临时上下线操作。"));
        list.add(item("autoRestart", "服务异常自动重启", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.SWITCH, "0", true, false,
                "服务异常时是否自动尝试重启。"));
        list.add(item("secretOpen", "登录二次验证（TOTP）总开关", SystemSettingGroup.PLATFORM,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否开启登录二次验证（TOTP）。"));

        // ===== LOGIN =====
        list.add(item("system.login.strongPass", "强密码策略", SystemSettingGroup.LOGIN,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用登录强密码校验。"));
        list.add(item("captcha.check", "登录验证码检查", SystemSettingGroup.LOGIN,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用登录验证码校验。"));

        // ===== DOMAIN =====
        list.add(item("e10-domain-name", "E10 访问域名", SystemSettingGroup.DOMAIN,
                SystemSettingItemType.TEXT, "", true, false,
                "指定前端访问运维平台时使用的域名。"));

        // ===== HTTP_POOL =====
        list.add(item("httpclient.maxTotal", "连接池最大连接数", SystemSettingGroup.HTTP_POOL,
                SystemSettingItemType.NUMBER, "10", false, true,
                "HTTP 连接池最大总连接数，修改后需重启生效。"));
        // The pool sizing and timeout entries pass immediate false and restartRequired true,
        // matching descriptions that say a restart is needed; autoExpansion below uses the
        // opposite pair.
        list.add(item("httpclient.defaultMaxPerRoute", "每路由最大连接数", SystemSettingGroup.HTTP_POOL,
                SystemSettingItemType.NUMBER, "10", false, true,
                "每个路由的最大 HTTP 连接数，修改后需重启生效。"));
        list.add(item("httpclient.socketTimeout", "Socket 超时时间（毫秒）", SystemSettingGroup.HTTP_POOL,
                SystemSettingItemType.NUMBER, "60000", false, true,
                "HTTP Socket 超时时间（毫秒），修改后需重启生效。"));
        list.add(item("httpclient.connectTimeout", "连接超时时间（毫秒）", SystemSettingGroup.HTTP_POOL,
                SystemSettingItemType.NUMBER, "60000", false, true,
                "HTTP 连接超时时间（毫秒），修改后需重启生效。"));
        list.add(item("httpclient.autoExpansion", "连接池自动扩容", SystemSettingGroup.HTTP_POOL,
                SystemSettingItemType.SWITCH, "1", true, false,
                "HTTP 连接池是否允许自动扩容。"));

        // ===== H2 =====
        list.add(item("h2.stable.enable", "H2 稳定模式开关", SystemSettingGroup.H2,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 H2 数据库稳定性检测功能。"));
        // This percentage is a whole number such as 50, unlike g1Threshold in the WARN group,
        // which is a fraction between 0 and 1.
        list.add(item("h2.stable.threshold.compact", "H2 压缩阈值（%）", SystemSettingGroup.H2,
                SystemSettingItemType.NUMBER, "50", true, false,
                "H2 数据库压缩触发阈值百分比。"));
        list.add(item("h2.compact.size", "H2 单次压缩大小（MB）", SystemSettingGroup.H2,
                SystemSettingItemType.NUMBER, "20", true, false,
                "H2 数据库单次压缩大小阈值（MB）。"));
        // The default "cp" matches the value of the first option; each option is built as label
        // first, value second.
        list.add(select("h2.backup.type", "H2 备份方式", SystemSettingGroup.H2, "cp",
                Arrays.asList(option("文件拷贝", "cp"), option("SQL 备份", "sql")),
                true, false, "H2 数据库备份方式。"));

        // ===== SERVER_CONTROL =====
        list.add(item("stop.server.elegantShutdown", "集群环境优雅停机", SystemSettingGroup.SERVER_CONTROL,
                SystemSettingItemType.SWITCH, "1", true, false,
                "集群环境下是否启用优雅停机。"));
        list.add(item("stop.server.sapi.httpTimeout", "SAPI 停机接口超时（毫秒）", SystemSettingGroup.SERVER_CONTROL,
                SystemSettingItemType.NUMBER, "3000", true, false,
                "调用 SAPI 停机接口的超时时间（毫秒）。"));
        // With this default interval of 3000 ms and the count of 10 below, the polling the
        // descriptions mention spans up to 10 × 3000 = 30000 ms.
        list.add(item("stop.server.sapi.interval", "SAPI 停机轮询间隔（毫秒）", SystemSettingGroup.SERVER_CONTROL,
                SystemSettingItemType.NUMBER, "3000", true, false,
                "SAPI 停机轮询间隔（毫秒）。"));
        list.add(item("stop.server.sapi.count", "SAPI 停机轮询次数", SystemSettingGroup.SERVER_CONTROL,
                SystemSettingItemType.NUMBER, "10", true, false,
                "SAPI 停机轮询最大次数。"));
        list.add(item("start.server.runtime.warn.threshold", "服务启动耗时告警阈值（秒）", SystemSettingGroup.SERVER_CONTROL,
                SystemSettingItemType.NUMBER, "30", true, false,
                "服务启动耗时超过该阈值（秒）将触发告警。"));

        // ===== SERVER_CHECK =====
        list.add(item("check.server.status.nacos", "Nacos 状态检查开关", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 Nacos 服务状态检查。"));
        list.add(item("check.server.status.elasticsearch", "Elasticsearch 状态检查开关", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 Elasticsearch 服务状态检查。"));
        list.add(item("check.server.status.mongo.onlyPort", "MongoDB 仅端口检查", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "MongoDB 状态检查是否仅检测端口。"));
        list.add(item("check.server.status.weaver-im.newMode", "IM 服务新检测模式", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "IM 服务状态检查是否使用新模式。"));
        list.add(item("check.server.weaver-im.onlylocal", "IM 服务仅本地访问", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "IM 服务状态检查是否仅本地访问。"));
        list.add(item("start.server.check.db", "启动前检查数据库", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "1", true, false,
                "服务启动前是否检查数据库可用性。"));
        list.add(item("elk.elasticsearch.outside.install", "ELK 使用外部 Elasticsearch", SystemSettingGroup.SERVER_CHECK,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否使用外部 Elasticsearch 作为 ELK 后端。"));

        // ===== CHARSET =====
        list.add(item("start.server.check.charset", "启动脚本字符集检查", SystemSettingGroup.CHARSET,
                SystemSettingItemType.SWITCH, "1", true, false,
                "启动脚本是否进行字符集检查。"));
        list.add(item("start.server.check.charset.reset", "启动脚本字符集自动重置", SystemSettingGroup.CHARSET,
                SystemSettingItemType.SWITCH, "1", true, false,
                "发现启动脚本字符集异常时是否自动重置。"));

        // ===== WARN =====
        list.add(item("warn.db.connect.count", "数据库连接数告警阈值", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "3", true, false,
                "数据库连接数达到该阈值时触发告警。"));
        list.add(item("warn.es.health.yellow", "ES 集群 Yellow 状态告警", SystemSettingGroup.WARN,
                SystemSettingItemType.SWITCH, "0", true, false,
                "ES 集群状态为 Yellow 时是否触发告警。"));
        list.add(item("warn.DMLastAnalyzedWarning.params.day", "DM 表未分析告警天数", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "15", true, false,
                "DM 表超过该天数未分析则触发告警。"));
        // Window and interval are TEXT rather than NUMBER because their defaults carry a unit
        // suffix ("5m", "30s") instead of a bare number.
        list.add(item("warn.pnHttpResponseTime.lastTime", "PN 响应时间统计窗口", SystemSettingGroup.WARN,
                SystemSettingItemType.TEXT, "5m", true, false,
                "PN HTTP 响应时间统计窗口，如 5m。"));
        list.add(item("warn.pnHttpResponseTime.interval", "PN 响应时间统计间隔", SystemSettingGroup.WARN,
                SystemSettingItemType.TEXT, "30s", true, false,
                "PN HTTP 响应时间统计间隔，如 30s。"));
        list.add(item("warn.pnHttpResponseTime.percent", "PN 响应时间百分位", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "90.0", true, false,
                "PN HTTP 响应时间告警百分位。"));
        // Default 0.95 lies in the 0–1 range the description names; the next entry's 600000 ms
        // equals 10 minutes.
        list.add(item("g1Threshold", "G1 GC 告警阈值", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "0.95", true, false,
                "G1 GC 触发 OOM 告警的阈值（0-1 之间）。"));
        list.add(item("g1AlarmFrequency", "G1 GC 告警最小间隔（毫秒）", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "600000", true, false,
                "G1 GC 告警的最小触发间隔（毫秒）。"));
        // Like the HTTP pool sizing entries, this one is marked not immediate and
        // restart-required, since the description ties it to a shared thread pool.
        list.add(item("warn.rule.executor.size", "告警规则线程池大小", SystemSettingGroup.WARN,
                SystemSettingItemType.NUMBER, "10", false, true,
                "告警规则并行执行的共享线程池大小。数值越大并行度越高，同时占用的线程也越多。修改后需重启生效。"));

        // ===== REDIS =====
        list.add(item("redis-bigKey", "Redis 大 Key 采集", SystemSettingGroup.REDIS,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 Redis 大 Key 监控采集。"));
        list.add(item("redis-info", "Redis INFO 采集", SystemSettingGroup.REDIS,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 Redis INFO 信息采集。"));
        list.add(item("redis-slowLog", "Redis 慢日志采集", SystemSettingGroup.REDIS,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否启用 Redis 慢日志采集。"));
        list.add(item("cpuProcessInfo", "本地 CPU 进程信息采集", SystemSettingGroup.REDIS,
                SystemSettingItemType.SWITCH, "1", true, false,
                "是否采集本机 CPU 进程信息。"));
        list.add(item("memProcessInfo", "本地内存进程信息采集", SystemSettingGroup.REDIS,
                SystemSettingItemType.SWITCH, "1", true, false,
                "是否采集本机内存进程信息。"));

        // ===== SCAN_SECURITY =====
        list.add(item("allow-scanning-into-storage", "允许扫描写入 server_info", SystemSettingGroup.SCAN_SECURITY,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否允许扫描发现的服务写入 server_info 表。"));
        list.add(item("allow-scanning-into-install-storage", "允许扫描写入 server_machine", SystemSettingGroup.SCAN_SECURITY,
                SystemSettingItemType.SWITCH, "0", true, false,
                "是否允许扫描发现的服务写入 server_machine 表。"));

        // Only the constructor uses this list, indexing it by key; afterwards the map alone holds
        // the definitions.
        return list;
    }

    /**
     * Builds a definition without choices by passing null options, so only entries made through
     * select carry a choice list.
     */
    private static SystemSettingItem item(String key, String label, SystemSettingGroup group,
            SystemSettingItemType type, String defaultValue, boolean immediate, boolean restartRequired, String description) {
        return new SystemSettingItem(key, label, group, type, defaultValue, null, immediate, restartRequired, description);
    }

    /**
     * The type is always SELECT here; the default is not checked against the option values at this
     * point.
     */
    private static SystemSettingItem select(String key, String label, SystemSettingGroup group,
            String defaultValue, List<SystemSettingOption> options, boolean immediate, boolean restartRequired, String description) {
        return new SystemSettingItem(key, label, group, SystemSettingItemType.SELECT, defaultValue, options, immediate, restartRequired, description);
    }

    /**
     * Arguments are label then value, the same order used in each call above.
     */
    private static SystemSettingOption option(String label, String value) {
        return new SystemSettingOption(label, value);
    }
}
