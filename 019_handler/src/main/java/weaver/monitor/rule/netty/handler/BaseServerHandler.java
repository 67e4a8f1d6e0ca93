package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.util.SpringContextUtil;

/**
 * Base of the handlers of the data a robot's server plugin sends: the monitor's own database.
 */
public abstract class BaseServerHandler {

    protected JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * The sample time of a packet's body, sent as epoch seconds, as Const.SIMPLE_DATE_FORMAT.
     */
    protected static String infoTime(JSONObject data, String key) {
        return Const.SIMPLE_DATE_FORMAT.format(data.getLong(key) * 1000);
    }

    /**
     * One count of the packet's body (its field) as a row of the table's column, with the time
     * and the sender's sign as ip.
     */
    protected void insertCount(DataPacket message, String table, String column, String field) {
        JSONObject data = (JSONObject) message.getBody();
        jdbcTemplate.update("insert into " + table + "(INFO_TIME," + column + ",IP) values(?,?,?)", infoTime(data, "time"), data.getInteger(field), message.getSign());
    }
}
