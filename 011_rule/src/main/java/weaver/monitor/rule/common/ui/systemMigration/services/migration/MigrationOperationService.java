package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.R;

/**
 * Quick looks at the system migration, by type: the result of the last run (status), the
 * current migration's id (uuid) and the last lines of the migration log (log, arg01 lines,
 * 100 by default).
 */
public class MigrationOperationService {

    public static final String MIGRATION_LOG = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "systemMigration.log";

    public R routing(String type, String arg01, String arg02, String arg03, String arg04) throws Exception {
        if ("status".equals(type)) {
            MigrationResult result = MigrationResult.get();
            return result == null ? R.fail("没有迁移记录") : R.ok(result);
        }
        if ("uuid".equals(type)) {
            String uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            return StringUtils.isBlank(uuid) ? R.fail("没有迁移任务") : R.ok(uuid.trim());
        }
        if ("log".equals(type)) {
            File log = new File(MIGRATION_LOG);
            if (!log.isFile()) {
                return R.fail("迁移日志不存在");
            }
            List<String> lines = FileUtils.readLines(log, StandardCharsets.UTF_8);
            int count = StringUtils.isNumeric(arg01) ? Integer.parseInt(arg01) : 100;
            return R.ok(String.join("\n", lines.subList(Math.max(0, lines.size() - count), lines.size())));
        }
        return R.fail("不支持的类型:" + type + "，可选 status、uuid、log");
    }
}
