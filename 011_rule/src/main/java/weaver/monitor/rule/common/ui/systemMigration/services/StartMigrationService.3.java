package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.LogEntry;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.StartMigrationTaskRecoverUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.PropUtil;

/**
 * Service for system migration: resumes migration message delivery from the
 * previous log and rewrites the Elasticsearch and environment property files
 * of a migration package.
 */
public class StartMigrationService {

    /**
     * Must be assigned before isMigrationTotalEntryContinueLoading runs, because that method calls
     * it on every path.
     */
    public MigrationWsUtil wsUtil = null;

    public boolean isMigrationTotalEntryContinueLoading(String taskId) {
        // Today's migration log is tried first. If it is absent, the log named by
        // TimeUtil.getCurrentLastDateString is used, so a migration that spans a date change can
        // still resume.
        String filePath = EnvCheck.emonitorRootPath + "app" + File.separator + "log" + File.separator + "ws" + File.separator + "migration_" + TimeUtil.getCurrentDateString() + ".log";

        if (!(new File(filePath).exists()
                && new File(filePath).isFile())) {
            filePath = EnvCheck.emonitorRootPath + "app" + File.separator + "log" + File.separator + "ws" + File.separator + "migration_" + TimeUtil.getCurrentLastDateString() + ".log";
        }
        if (new File(filePath).exists()
                && new File(filePath).isFile()) {
            List<LogEntry> msgList = StartMigrationTaskRecoverUtil.parseLastFiveLogs(filePath);
            for (LogEntry entry : msgList) {
                String message = entry.message;
                // The entry type must be numeric text, or parseInt throws NumberFormatException
                // and stops the replay partway through.
                int type = Integer.parseInt(entry.type);
                wsUtil.sendWsMessage(message, type);
            }
            try {
                // Blocks the calling thread for 15 * 1000 * 60 = 900000 ms, which is 15 minutes,
                // after the replay. An interrupt ends the wait as a RuntimeException instead of
                // returning true.
                Thread.sleep(15 * 1000 * 60);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return true;
        } else {
            wsUtil.sendWsMessage("获取不到历史的迁移推送消息", 1);
            return false;
        }
    }

    /**
     * Each nacosData file is rewritten only if it exists as a regular file. Missing ones are
     * skipped without any message.
     */
    public boolean hadleEsearchNeedModify(String migrationUUid) throws IOException {

        String esFileFirst = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-search-service.properties";
        String esFileSecond = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-data-service.properties";
        String esFileThird = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-esearch-analysis-service.properties";

        File esFileFirstFile = new File(esFileFirst);
        File esFileSecondFile = new File(esFileSecond);
        File esFileThirdFile = new File(esFileThird);

        if (esFileFirstFile.exists() && esFileFirstFile.isFile()) {
            handleEsearchFile(esFileFirstFile);
        }
        if (esFileSecondFile.exists() && esFileSecondFile.isFile()) {
            handleEsearchFile(esFileSecondFile);
        }
        if (esFileThirdFile.exists() && esFileThirdFile.isFile()) {
            handleEsearchFile(esFileThirdFile);
        }

        String workflowFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-workflow-core-service.properties";
        String elogFile = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-elog-service.properties";

        File workflowFileFile = new File(workflowFile);
        File elogFileFile = new File(elogFile);

        if (workflowFileFile.exists() && workflowFileFile.isFile()) {
            handleWorkflowFile(workflowFileFile);
        }
        if (elogFileFile.exists() && elogFileFile.isFile()) {
            // The elog properties go through the same handler as the workflow properties.
            handleWorkflowFile(elogFileFile);
        }

        SystemMigrationLogger.info("处理elasticsearch配置文件完成,开始处理weaver-env.properties文件");

        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";

        File envFile = new File(envPath);
        // Creates an empty weaver-env.properties so the Elasticsearch keys below can always be
        // written.
        if (!(envFile.exists() && envFile.isFile())) {
            envFile.createNewFile();
        }
        Properties envPro = PropUtil.getProperties(envFile);
        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", getUrlForCluster("elasticsearch"));
        SystemMigrationLogger.info("env.weaver.common.esearch.client.elasticsearch.hosts的值修改为${env.weaver.common.esearch.client.elasticsearch.hosts}" + getUrlForCluster("elasticsearch"));

        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.account", "elastic");
        SystemMigrationLogger.info("ES的密码已设置");

        envPro.setProperty("env.weaver.common.esearch.client.elasticsearch.password", getESAccountPassword());

        // Writes back every existing property together with the three Elasticsearch keys set
        // above.
        PropUtil.putSafeObjectProperties(envFile.getAbsolutePath(), new HashMap<>(envPro));

        SystemMigrationLogger.info("weaver-env.properties文件处理完成");
        return true;
    }
}
