/*
 * Saves disk IO samples: run walks the JSON array body and issues one IO_INFO insert per entry
 * through the inherited jdbcTemplate, storing the formatted time, device, read, write and wa
 * values with the packet's sign as ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取磁盘IO信息
 */
public class IoPacketHandler extends BaseServerHandler implements BasePacketHandler {
    private static final Logger logger = Logger.getLogger(IoPacketHandler.class);

    @Override
    public Object run(DataPacket message) {
        JSONArray data = (JSONArray) message.getBody();
        String sign = message.getSign();
        // A null or empty array stores nothing.
        if (data != null && data.size() > 0) {
            int len = data.size();
            for (int i = 0; i < len; i++) {
                JSONObject json = data.getJSONObject(i);
                // time arrives in seconds, so it is scaled to milliseconds before formatting.
                String time = Const.SIMPLE_DATE_FORMAT.format(json.getLong("time") * 1000);
                String device = json.getString("device");
                float read = json.getFloat("read");
                float write = json.getFloat("write");
                float wa = json.getFloat("wa");
                // Oracle and PostgreSQL get bare column names because they reject backtick
                // quoting; every other database type gets backtick-quoted READ, WRITE and WA.
                if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG) {
                    // Appending an empty string binds each value as text, so a read of 1.5 is
                    // passed as the string 1.5.
                    jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,READ,WRITE,WA,IP) values(?,?,?,?,?,?)", time, device + "", read + "", write + "", wa + "", sign);
                } else {
                    jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,`READ`,`WRITE`,`WA`,IP) values(?,?,?,?,?,?)", time, device + "", read + "", write + "", wa + "", sign);
                }
            }
        }
        return null;
    }
}
