package weaver.monitor.rule.common.upgrade.manager;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.util.SpringContextUtil;

/**
 * The E10 micro services the upgrade centre knows (micro_server and micro_server_detail); the
 * version export reads them.
 */
public class UpMicroServerManager {

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public List<UpMicroServer> getMicroServerList() {
        return jdbc().query("select * from micro_server where deleted = 0", BeanPropertyRowMapper.newInstance(UpMicroServer.class));
    }

    public List<UpMicroServer> getMicroServerByServerName(String serverName) {
        return jdbc().query("select * from micro_server where deleted = 0 and server_name = ?", BeanPropertyRowMapper.newInstance(UpMicroServer.class), serverName);
    }

    public List<UpMicroServerDetail> getMicroServerDetailList() {
        return jdbc().query("select * from micro_server_detail", BeanPropertyRowMapper.newInstance(UpMicroServerDetail.class));
    }
}
