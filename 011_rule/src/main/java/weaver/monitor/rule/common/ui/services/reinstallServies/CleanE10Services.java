package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.util.SpringContextUtil;

/**
 * Clears the E10 services a failed install left (server_machine rows): each is stopped in its
 * folder, the folder removed (physically) or moved aside to &lt;folder&gt;_bak_&lt;time&gt;, and the
 * row marked deleted, so that a continued install places them again.
 */
public class CleanE10Services {

    protected final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    protected final InstallBaseService base = new InstallBaseService();

    public void cleanE10Service(List<Map<String, Object>> rows, Boolean physicallyDelete) {
        for (Map<String, Object> row : rows) {
            clean(row, Boolean.TRUE.equals(physicallyDelete));
        }
    }

    protected void clean(Map<String, Object> row, boolean physicallyDelete) {
        String machineId = (String) row.get("machine_id");
        String installPath = (String) row.get("install_path");
        if (StringUtils.isNotBlank(installPath) && !"/".equals(installPath.trim())) {
            String dir = new File(installPath).getAbsolutePath();
            String remove = physicallyDelete ? "rm -rf " + dir : "mv " + dir + " " + dir + "_bak_" + System.currentTimeMillis();
            base.exShell(machineId, "cd " + dir + " 2>/dev/null && (test -f stop.sh && sh stop.sh); cd / && test -d " + dir + " && " + remove);
        }
        jdbcTemplate.update("update server_machine set deleted = 1 where id = ?", row.get("id"));
        base.writeLog("清理安装失败的服务" + row.get("server_name") + "：" + installPath + (physicallyDelete ? "（物理删除）" : ""));
    }
}
