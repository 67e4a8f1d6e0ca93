package weaver.monitor.rule.common.db;

import java.sql.Timestamp;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes what the rules collect from the E10 services into the monitor's own database.
 */
public class BaseDbService {

    private static class BaseDbServiceHolder {
        private static final BaseDbService INSTANCE = new BaseDbService();
    }

    public static BaseDbService getInstance() {
        return BaseDbServiceHolder.INSTANCE;
    }

    /**
     * Adds a sample of the service's druid pool to e10druidpoolinfo, stamped now.
     */
    public void insertDruidPoolInfo(DruidPoolInfo poolInfo, String serverId) {
        SpringContextUtil.getBean(JdbcTemplate.class).update(
                "insert into e10druidpoolinfo(SERVERID, INFO_TIME, NAME, ActiveCount, InitialSize, MaxActive) values (?,?,?,?,?,?)",
                serverId, new Timestamp(System.currentTimeMillis()), poolInfo.getName(), poolInfo.getActiveCount(),
                poolInfo.getInitialSize(), poolInfo.getMaxActive());
    }
}
