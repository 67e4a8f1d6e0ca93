package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 获取系统信息: the latest host, OS, CPU and memory facts of the sender's machine, one SYSTEM_INFO row
 * by its sign as ip.
 */
public class SystemInfoPacketHandler extends BaseServerHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String time = infoTime(data, "time");
        Object[] values = {time, data.getString("hostName"), data.getString("osName"), data.getString("osVersion"), data.getString("osArch"),
                data.getString("cpuModel"), data.getInteger("physicalCores"), data.getInteger("logicalCores"), data.getLong("totalMemory"),
                data.getLong("totalSwap"), data.getLong("bootTime"), data.getLong("upTime"), message.getSign()};
        // The machine's row is replaced: updated when it exists, else inserted.
        if (jdbcTemplate.update("update SYSTEM_INFO set INFO_TIME=?,HOST_NAME=?,OS_NAME=?,OS_VERSION=?,OS_ARCH=?,CPU_MODEL=?,PHYSICAL_CORES=?,"
                + "LOGICAL_CORES=?,TOTAL_MEMORY=?,TOTAL_SWAP=?,BOOT_TIME=?,UP_TIME=? where IP=?", values) == 0) {
            jdbcTemplate.update("insert into SYSTEM_INFO(INFO_TIME,HOST_NAME,OS_NAME,OS_VERSION,OS_ARCH,CPU_MODEL,PHYSICAL_CORES,LOGICAL_CORES,"
                    + "TOTAL_MEMORY,TOTAL_SWAP,BOOT_TIME,UP_TIME,IP) values(?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
        }
        return null;
    }
}
