package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取CPU使用率: one sample per packet into CPU_INFO, the total a fraction (0.8 is 80%), under the sender's sign as its ip.
 */
public class CpuPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = infoTime(data, "time");
        jdbcTemplate.update("insert into CPU_INFO(INFO_TIME,TOTAL_CPU,IP) values(?,?,?)", time, data.getFloat("cpuUsage"), message.getSign());
        return null;
    }
}
