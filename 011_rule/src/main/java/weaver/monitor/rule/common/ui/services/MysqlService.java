package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.MysqlDataIptVO;

/**
 * The statements a MySQL database is running, read from its INFORMATION_SCHEMA.PROCESSLIST at
 * most once an hour for each database ip.
 */
public class MysqlService {
    private static final Logger logger = Logger.getLogger(MysqlService.class);
    private static final MysqlService INSTANCE = new MysqlService();
    private static final long INTERVAL = 60 * 60 * 1000L;
    static final String RUNTIME_SQL = "SELECT ID, USER, HOST, DB, TIME, STATE AS STATUS, INFO FROM INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL ORDER BY TIME DESC LIMIT 10";
    static final String FREQUENCY_SQL = "SELECT INFO, COUNT(1) as count from INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL GROUP BY INFO ORDER BY count DESC LIMIT 10";

    private final Map<String, Long> lastQueried = new ConcurrentHashMap<>();

    public static MysqlService getInstance() {
        return INSTANCE;
    }

    /**
     * The ten longest running and ten most frequent statements of the database; null when that ip
     * was queried less than an hour ago, or the database cannot be reached.
     */
    public MysqlResultDTO queryMysqlSqlResult(MysqlDataIptVO vo) {
        long now = System.currentTimeMillis();
        Long last = lastQueried.get(vo.getIp());
        if (last != null && now - last < INTERVAL) {
            return null;
        }
        String url;
        String user;
        String password;
        if (vo.getDbConfig() != null) {
            url = vo.getDbConfig().get("url");
            user = vo.getDbConfig().get("username");
            password = vo.getDbConfig().get("password");
        } else {
            Map<String, Object> setting = SpringContextUtil.getBean(JdbcTemplate.class)
                    .queryForMap("select url, name, paw from dbSetting where sourceIP = ? and isNow != 0 limit 1", vo.getIp());
            url = String.valueOf(setting.get("url"));
            user = String.valueOf(setting.get("name"));
            password = String.valueOf(setting.get("paw"));
        }
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            JdbcTemplate db = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
            MysqlResultDTO result = new MysqlResultDTO();
            result.setRuntimeTop(db.query(RUNTIME_SQL, new BeanPropertyRowMapper<>(MysqlRuntimeDTO.class)));
            result.setFrequencyTop(db.query(FREQUENCY_SQL, new BeanPropertyRowMapper<>(MysqlFrequencyDTO.class)));
            lastQueried.put(vo.getIp(), now);
            return result;
        } catch (Exception e) {
            logger.error("查询数据库正在执行的SQL失败, ip: " + vo.getIp(), e);
            return null;
        }
    }
}
