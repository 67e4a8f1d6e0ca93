package weaver.monitor.upgrade.infrastructure.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.util.SpringContextUtil;

/**
 * The up_package_file_detail rows: per package and service, its jars (one a line).
 */
public class UpPackageFileDetailMapper {

    public void insertOrUpdateInEm(UpPackageFileDetail detail) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        jdbcTemplate.update("delete from up_package_file_detail where pg_code = ? and server_name = ?", detail.getPgCode(), detail.getServerName());
        jdbcTemplate.update("insert into up_package_file_detail(pg_code, server_name, projectname, jar_list, del_his) values(?, ?, ?, ?, ?)",
                detail.getPgCode(), detail.getServerName(), detail.getProjectname(), String.join("\n", detail.getJarList()), String.join("\n", detail.getDelHis()));
    }
}
