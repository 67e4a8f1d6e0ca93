package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 系统日志事件: the lines of a robot's system log that hold the keyword of an option pushed to it by
 * SystemEventLocalRule, each a row of system_log_event under the sender's sign as its ip (as the
 * master's own events).
 */
public class SystemEventHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONArray events = (JSONArray) message.getBody();
        for (int i = 0; i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject option = event.getJSONObject("option");
            jdbcTemplate.update("insert into system_log_event(info_time, ip, option_id, event_name, content) values(?,?,?,?,?)",
                    new Timestamp(event.getLong("time") * 1000), message.getSign(), option.getString("id"), option.getString("eventName"),
                    StringUtils.left(event.getString("content"), 4000));
        }
        return null;
    }
}
