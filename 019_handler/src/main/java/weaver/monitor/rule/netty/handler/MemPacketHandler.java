package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取内存使用率: one sample per packet into MEM_INFO, the usages fractions, under the sender's sign as its ip.
 */
public class MemPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = infoTime(data, "time");
        jdbcTemplate.update("insert into MEM_INFO(INFO_TIME,MEMUSAGE,SWAPUSAGE,IP) values(?,?,?,?)", time, data.getDouble("memUsage"), data.getDouble("swapUsage"), message.getSign());
        return null;
    }
}
