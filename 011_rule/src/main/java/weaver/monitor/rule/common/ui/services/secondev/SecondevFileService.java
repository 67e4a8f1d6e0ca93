package weaver.monitor.rule.common.ui.services.secondev;

import com.weaver.common.distribution.genid.IdGenerator;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The records of the secondev files the master takes into its backup copy.
 */
public class SecondevFileService {

    /**
     * One line of the file log: which file of which service, from which node, with its MD5 and the
     * operation type (1: copied into the backup).
     */
    public static void addFileLog(String name, String filePath, String serverName, String ip, String md5sum, String optType, String time) {
        jdbc().update("insert into secondev_file_log (id,name,file_path,server_name,server_ip,md5sum,opt_type,create_time) values (?,?,?,?,?,?,?,?)",
                IdGenerator.generate(), name, filePath, serverName, ip, md5sum, optType, time);
    }

    /**
     * The file's current MD5 in secondev_file_info, by its path.
     */
    public static void addFileInfo(String name, String filePath, String md5sum, String time) {
        if (jdbc().update("update secondev_file_info set md5sum = ?, create_time = ? where install_path = ?", md5sum, time, filePath) == 0) {
            jdbc().update("insert into secondev_file_info (id,name,install_path,md5sum,create_time) values (?,?,?,?,?)",
                    IdGenerator.generate(), name, filePath, md5sum, time);
        }
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }
}
