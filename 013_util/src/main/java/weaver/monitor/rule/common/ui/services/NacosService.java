package weaver.monitor.rule.common.ui.services;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * How the E10 services are deployed and where they read their configs: from the config center
 * (Nacos, located by NacosUtil) or from local files under their install paths.
 */
public class NacosService {
    private static final Logger logger = Logger.getLogger(NacosService.class);

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * A standalone (单体) deploy: no install task deployed merged or micro services.
     */
    public static boolean isStandAlone() {
        Integer count = jdbcTemplate().queryForObject("select count(*) from server_install_task where deleted = 0 and (deploy = ? or deploy = ?)",
                Integer.class, "merge", "micro");
        return count == null || count == 0;
    }

    /**
     * The services read local configs: no config center can be located (neither the setting
     * nacos.addr nor a nacos service).
     */
    public static boolean useLocalConfig() {
        return StringUtils.isBlank(NacosUtil.getNacosAddr());
    }

    /**
     * Like useLocalConfig; false as well when the task itself installs the nacos service.
     */
    public static boolean useLocalConfig(String taskId) {
        Integer nacos = jdbcTemplate().queryForObject("select count(*) from server_machine where task_id = ? and server_name = ? and deleted = 0",
                Integer.class, taskId, "nacos");
        return (nacos == null || nacos == 0) && useLocalConfig();
    }

    /**
     * The task installs secondev services only (weaver-secondev*).
     */
    public static boolean onlySecondev(String taskId) {
        List<String> names = jdbcTemplate().queryForList("select distinct server_name from server_machine where task_id = ? and deleted = 0",
                String.class, taskId);
        return !names.isEmpty() && names.stream().allMatch(n -> n != null && n.startsWith("weaver-secondev"));
    }

    /**
     * Keeps the configs of the registered services as the config center holds them now, one row a
     * data id in server_config_info_history; a config the center lacks is skipped.
     */
    public void saveInstallConfigHistory() {
        for (String dataId : MicroServerManager.getInstance().queryAllMicroDataId()) {
            String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
            if (content == null) {
                logger.info("配置中心没有配置, dataId: " + dataId);
                continue;
            }
            jdbcTemplate().update("insert into server_config_info_history(id, data_id, content, create_time, deleted) values (?, ?, ?, ?, 0)",
                    UUID.randomUUID().toString(), dataId, content, new Date());
        }
    }
}
