package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取网卡流量: a row of NET_INFO for each interface of the packet (kB/s received and sent), under
 * the sender's sign as its ip.
 */
public class NETPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONArray data = (JSONArray) message.getBody();
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject json = data.getJSONObject(i);
            String time = infoTime(json, "time");
            jdbcTemplate.update("insert into NET_INFO(INFO_TIME,IFACE,RXKB,TXKB,IP) values(?,?,?,?,?)", time, json.getString("ifFace"),
                    json.getDouble("rxkB"), json.getDouble("txkB"), message.getSign());
        }
        return null;
    }
}
