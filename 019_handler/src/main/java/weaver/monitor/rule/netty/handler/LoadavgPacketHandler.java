package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取系统负载: the /proc/loadavg figures of one packet into LOADAVG_INFO, under the sender's sign as its ip.
 */
public class LoadavgPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = infoTime(data, "currentTime");
        jdbcTemplate.update("insert into LOADAVG_INFO(INFO_TIME,LOADAVG1,LOADAVG5,LOADAVG15,ACTIVE,TOTAL,LAST_PID,IP) values(?,?,?,?,?,?,?,?)", time,
                data.getDouble("loadAvg1"), data.getDouble("loadAvg5"), data.getDouble("loadAvg15"), data.getInteger("active"), data.getInteger("total"),
                data.getInteger("lastPid"), message.getSign());
        return null;
    }
}
