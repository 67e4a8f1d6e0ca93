package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.util.SpringContextUtil;

/**
 * The up_package_file rows of the monitor's database (the "Em" of the names: the monitor's own).
 */
public class UpPackageFileMapper {

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static UpPackageFile row(ResultSet rs, int i) throws SQLException {
        UpPackageFile upg = new UpPackageFile();
        upg.setPgCode(rs.getString("pg_code"));
        upg.setPgFileName(rs.getString("pg_file_name"));
        upg.setPgFullPath(rs.getString("pg_full_path"));
        upg.setDecryptPgFullPath(rs.getString("decrypt_pg_full_path"));
        upg.setHistoryFullPath(rs.getString("history_full_path"));
        upg.setLable(rs.getString("lable"));
        upg.setMd5Code(rs.getString("md5_code"));
        upg.setCheckCode(rs.getString("check_code"));
        PackageTypeEnum type = PackageTypeEnum.parse(rs.getInt("pg_type"));
        upg.setPgType(type == null ? PackageTypeEnum.DEFAULT_TYPE : type);
        upg.setPgStatus(UpPackageFile.PackageStatusEnum.valueOf(rs.getString("pg_status")));
        upg.setPglength(rs.getLong("pglength"));
        upg.setCreateTime(rs.getString("create_time"));
        return upg;
    }

    public UpPackageFile getByPgCodeInEm(String pgCode) {
        List<UpPackageFile> list = jdbcTemplate().query("select * from up_package_file where pg_code = ?", UpPackageFileMapper::row, pgCode);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<UpPackageFile> getAllInEm(UpPackageFile.PackageStatusEnum status) {
        return jdbcTemplate().query("select * from up_package_file where pg_status = ? order by create_time desc", UpPackageFileMapper::row, status.name());
    }

    public void insertOrUpdateInEm(UpPackageFile upg) {
        jdbcTemplate().update("delete from up_package_file where pg_code = ?", upg.getPgCode());
        jdbcTemplate().update("insert into up_package_file(pg_code, pg_file_name, pg_full_path, decrypt_pg_full_path, history_full_path, lable, md5_code,"
                        + " check_code, pg_type, pg_status, pglength, create_time) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                upg.getPgCode(), upg.getPgFileName(), upg.getPgFullPath(), upg.getDecryptPgFullPath(), upg.getHistoryFullPath(), upg.getLable(),
                upg.getMd5Code(), upg.getCheckCode(), upg.getPgType() == null ? 0 : upg.getPgType().getCode(),
                upg.getPgStatus() == null ? UpPackageFile.PackageStatusEnum.NORMAL.name() : upg.getPgStatus().name(),
                upg.getPglength(), upg.getCreateTime() == null ? cn.hutool.core.date.DateUtil.now() : upg.getCreateTime());
    }

    public int changeStatusInEm(UpPackageFile.PackageStatusEnum status, String pgCode) {
        return jdbcTemplate().update("update up_package_file set pg_status = ? where pg_code = ?", status.name(), pgCode);
    }

    public void deleteByPgFileName(String pgFileName) {
        jdbcTemplate().update("delete from up_package_file where pg_file_name = ?", pgFileName);
    }

    public void updatePgTypeByPgCode(String pgCode, int pgType) {
        jdbcTemplate().update("update up_package_file set pg_type = ? where pg_code = ?", pgType, pgCode);
    }
}
