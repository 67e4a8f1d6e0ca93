/*
 * Runs on a cron schedule and pushes fixed corrections into configuration held in Nacos. Each
 * process call reloads three option lists from an external properties file. It then gets the
 * distinct data ids of non-deleted history rows, seeding them through NacosService when there are
 * none, and works on a local copy of each data id's properties. The modify list overwrites
 * differing values of existing keys, the add list inserts absent keys, and the delete list removes
 * keys by exact value, exact name or name prefix. Each change is written locally, pushed with
 * NacosUtil and recorded in the operation log, while keys that have a logging level config record
 * for their data id are left alone.
 */
package weaver.monitor.rule.listening.nacos;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class NacosListenerRule extends CronScheduledExecutableTemplate {

    private static final String PROP_NAME = "nacos-listener.properties";
    private static final String AUTO_MODIFY_OPTION = "autoModifyOption";
    private static final String AUTO_ADD_OPTION = "autoAddOption";
    private static final String AUTO_DELETE_OPTION = "autoDeleteOption";
    private static final String SELECT_CONFIG_SQL = "select data_id from server_config_info_history where deleted=0 group by data_id";
    /**
     * Shared by all instances and fetched when the class loads, so the Spring context must already
     * be available then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Loaded at construction but replaced at the start of every process call, so edits to the file
     * take effect from the next run.
     */
    Properties nacosListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), PROP_NAME));
    /**
     * Local working directory; each data id's copy is a file directly under it, named after the
     * id.
     */
    private static final String NACOS_LISTENER_SOURCE_PATH = new File(RuntimeUtil.getWebAppRootPath(), "listener/nacos/").getAbsolutePath();
    /**
     * Used only by checkModify to count logging level config records.
     */
    private LogginfLevelConfigMapper logginfLevelConfigMapper;

    public NacosListenerRule() {
        this.logginfLevelConfigMapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);
    }

    /**
     * Rebuilt on every run: if an option becomes empty or absent later, its list is emptied and no
     * longer applied.
     */
    List<String> autoModifyOption = new ArrayList<>();
    List<String> autoAddOption = new ArrayList<>();
    List<String> autoDeleteOption = new ArrayList<>();

    @Override
    public void process() {
        nacosListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), PROP_NAME));
        // If no properties are loaded, the run ends at once and no data id is checked.
        if (nacosListenerConfig.size() == 0) {
            return;
        }
        String autoModifyString = nacosListenerConfig.getProperty(AUTO_MODIFY_OPTION);
        String autoAddString = nacosListenerConfig.getProperty(AUTO_ADD_OPTION);
        String autoDeleteString = nacosListenerConfig.getProperty(AUTO_DELETE_OPTION);
        autoModifyOption = new ArrayList<>();
        autoAddOption = new ArrayList<>();
        autoDeleteOption = new ArrayList<>();
        if (StringUtils.isNotEmpty(autoModifyString)) {
            // Entries are separated by the literal text $EMONITOR_SPLIT$, with the dollar signs
            // escaped for the regex; for example, a=1$EMONITOR_SPLIT$b=2 gives the entries a=1 and
            // b=2.
            autoModifyOption = new ArrayList<>(Arrays.asList(autoModifyString.split("\\$EMONITOR_SPLIT\\$")));
        }
        if (StringUtils.isNotEmpty(autoAddString)) {
            autoAddOption = new ArrayList<>(Arrays.asList(autoAddString.split("\\$EMONITOR_SPLIT\\$")));
        }
        if (StringUtils.isNotEmpty(autoDeleteString)) {
            autoDeleteOption = new ArrayList<>(Arrays.asList(autoDeleteString.split("\\$EMONITOR_SPLIT\\$")));
        }

        // group by makes each data id appear once, and rows whose deleted is not 0 are ignored.
        List<String> dataIds = jdbcTemplate.queryForList(SELECT_CONFIG_SQL, String.class);
        if (dataIds.size() == 0) {
            // An empty history is seeded and then queried again, so the first run already has ids
            // to check; if seeding adds none, the loop has no work.
            new NacosService().saveInstallConfigHistory();
        }
        dataIds = jdbcTemplate.queryForList(SELECT_CONFIG_SQL, String.class);
        for (String dataId : dataIds) {
            try {
                if (StringUtils.isBlank(dataId)) {
                    continue;
                }
                try {
                    // Any failure here skips only this data id. The method is given the id and the
                    // listener directory, and the code below expects a file named after the id
                    // there.
                    NacosUtil.getPropFile(dataId, NACOS_LISTENER_SOURCE_PATH);
                } catch (Exception e) {
                    continue;
                }
                String sourceFilePath = new File(NACOS_LISTENER_SOURCE_PATH, dataId).getAbsolutePath();
                File sourceFile = new File(sourceFilePath);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    continue;
                }
                // Read once per data id. All three loops check these values, not the file as
                // rewritten by earlier changes in the same run; for example, a key added by the
                // add list is still absent for the delete list.
                Properties sourceProp = PropUtil.getOrderedProperties(sourceFile);
                for (String amo : autoModifyOption) {
                    // Each entry must be key=value. An entry without "=" throws, and the outer
                    // catch then skips the rest of this data id; everything after the first "="
                    // is the value.
                    String propKey = amo.split("=", 2)[0].trim();
                    String propValue = amo.split("=", 2)[1].trim();
                    String realValue = sourceProp.getProperty(propKey);
                    // A modify entry never creates a key: it acts only when the key exists and has
                    // no logging level record, and a value that differs only by surrounding spaces
                    // is left as it is.
                    if (realValue != null && checkModify(dataId, propKey)) {
                        if (!propValue.equals(realValue.trim())) {
                            // The local file is changed before the push. If pushNew fails, only an
                            // info line is written, no operation log entry is added, and the local
                            // file keeps the new value.
                            PropUtil.putSafeProperties(sourceFilePath, propKey, propValue);
                            try {
                                NacosUtil.pushNew(dataId, sourceFilePath);
                                String msg = "检查配置自动修复" + dataId + "，配置（" + propKey + "）" + realValue + "修改为" + propValue + "。";
                                OperationLog ol = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), "autoRestoreNACOSConfig", "系统自动恢复nacos配置", msg, "system");
                                OperationLogUtil.getInstance().addLog(ol);
                                logger.info(msg);
                            } catch (Exception e) {
                                String msg = "自动修复配置失败!" + dataId + "，配置（" + propKey + "）" + realValue + "修改为" + propValue + "。error:" + e.getMessage();
                                logger.info(msg);
                            }
                        }
                    }
                }
                for (String amo : autoAddOption) {
                    String propKey = amo.split("=", 2)[0].trim();
                    String propValue = amo.split("=", 2)[1].trim();
                    String realValue = sourceProp.getProperty(propKey);
                    // Adds only when the key is absent from the loaded copy; a key that exists
                    // with any value, even an empty one, is left to the modify list.
                    if (checkModify(dataId, propKey) && realValue == null) {
                        PropUtil.putSafeProperties(sourceFilePath, propKey, propValue);
                        try {
                            NacosUtil.pushNew(dataId, sourceFilePath);
                            String msg = "检查配置自动修复" + dataId + "，配置添加" + propKey + "=" + propValue + "。";
                            OperationLog ol = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), "autoRestoreNACOSConfig", "系统自动恢复nacos配置", msg, "system");
                            OperationLogUtil.getInstance().addLog(ol);
                            logger.info(msg);
                        } catch (Exception e) {
                            String msg = "自动修复配置失败!" + dataId + "，配置添加" + propKey + "=" + propValue + "。error:" + e.getMessage();
                            logger.info(msg);
                        }
                    }
                }
                for (String amo : autoDeleteOption) {
                    // With "=", the key is deleted only when its current value equals the trimmed
                    // entry value exactly, without trimming the current value; for example, entry
                    // k=true removes k=true but keeps k=false.
                    if (amo.contains("=")) {
                        String propKey = amo.split("=", 2)[0].trim();
                        String propValue = amo.split("=", 2)[1].trim();
                        String realValue = sourceProp.getProperty(propKey);
                        if (realValue != null && realValue.equals(propValue) && checkModify(dataId, propKey)) {
                            PropUtil.remove(sourceFilePath, propKey);
                            try {
                                NacosUtil.pushNew(dataId, sourceFilePath);
                                String msg = "检查配置自动修复" + dataId + "，配置删除" + propKey + "=" + realValue + "。";
                                OperationLog ol = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), "autoRestoreNACOSConfig", "系统自动恢复nacos配置", msg, "system");
                                OperationLogUtil.getInstance().addLog(ol);
                                logger.info(msg);
                            } catch (Exception e) {
                                String msg = "自动修复配置失败!" + dataId + "，配置删除" + propKey + "=" + realValue + "。error:" + e.getMessage();
                                logger.info(msg);
                            }
                        }
                    } else {
                        // Without "=", a trailing * means prefix match. replace drops every
                        // asterisk, so log.* becomes the prefix log. and matches log.level and
                        // log.path.
                        if (amo.endsWith("*")) {
                            List<String> mbKeys = sourceProp.keySet().stream()
                                    .filter(key -> ((String) key).startsWith(amo.replace("*", "")))
                                    .map(String::valueOf)
                                    .collect(Collectors.toList());
                            // Each matching key is removed and pushed separately, so one prefix
                            // entry can cause several pushes and log entries for one data id.
                            for (String mbKey : mbKeys) {
                                if (!checkModify(dataId, mbKey)) {
                                    continue;
                                }
                                String realValue = sourceProp.getProperty(mbKey);
                                deleteConf(dataId, sourceFilePath, mbKey, realValue);
                            }
                        } else {
                            // A plain entry is an exact key name, and a key absent from the loaded
                            // copy is skipped.
                            if (!checkModify(dataId, amo)) {
                                continue;
                            }
                            String realValue = sourceProp.getProperty(amo);
                            if (realValue == null) {
                                continue;
                            }
                            deleteConf(dataId, sourceFilePath, amo, realValue);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one data id, such as a modify or add entry without "=", skips its
                // remaining entries and moves on to the next id.
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes one key locally, pushes the file and writes the logs, the same steps the key=value
     * delete branch does inline; realValue appears only in the messages.
     */
    private void deleteConf(String dataId, String sourceFilePath, String amo, String realValue) {
        PropUtil.remove(sourceFilePath, amo);
        try {
            NacosUtil.pushNew(dataId, sourceFilePath);
            String msg = "检查配置自动修复" + dataId + "，配置删除" + amo + "=" + realValue + "。";
            OperationLog ol = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), "autoRestoreNACOSConfig", "系统自动恢复nacos配置", msg, "system");
            OperationLogUtil.getInstance().addLog(ol);
            logger.info(msg);
        } catch (Exception e) {
            String msg = "自动修复配置失败!" + dataId + "，配置删除" + amo + "=" + realValue + "。error:" + e.getMessage();
            logger.info(msg);
        }
    }

    // A key may be changed automatically only if no logging level config record exists for it
    private boolean checkModify(String dataId, String key) {
        Long count = logginfLevelConfigMapper.selectCount(new LambdaQueryWrapper<LoggingLevelConfig>()
                .eq(LoggingLevelConfig::getDataId, dataId)
                .eq(LoggingLevelConfig::getConfigKey, key));
        // Records are matched on data id and key together, so a record for the same key under
        // another data id does not block the change.
        return count == 0;
    }
}
