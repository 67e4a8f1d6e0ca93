/*
 * Records the Defender and 360 status reported by a server in JVM-wide system properties rather
 * than a database. run parses the body as a string map, takes the local time once so every entry
 * of a packet shares it, and writes each recognised key under the packet's ip followed by a fixed
 * suffix.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 记录E10服务器的Defender和360状态及检查时间
 */
public class E10CheckDefenderHandler extends BaseServerHandler   implements BasePacketHandler {
    private static Logger LOGGER = Logger.getLogger(E10CheckDefenderHandler.class);


    @Override
    public Object run(DataPacket message) {
        Map<String, String> hashMap = JSONArray.parseObject(message.getBody().toString(), HashMap.class);

        // 定义输出格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();

        // 格式化时间
        String formattedDateTime = now.format(formatter);
        // Keys other than the three matched here are ignored, and 360Antivirus stores its status
        // with no check time. For a packet ip X, the defender entry sets Xdefender and
        // XCheckDefenderTime.
        hashMap.forEach((profile, isOn) -> {
            if ("defender".equals(profile)) {
                System.setProperty(message.getIp() + "defender", isOn);
                System.setProperty(message.getIp() + "CheckDefenderTime", formattedDateTime);
            } else if ("360Security".equals(profile)) {
                System.setProperty(message.getIp() + "360Security", isOn);
                System.setProperty(message.getIp() + "Check360Time", formattedDateTime);
            } else if ("360Antivirus".equals(profile)) {
                System.setProperty(message.getIp() + "360Antivirus", isOn);
            }
        });
        return null;
    }
}
