package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * A line of a script's output that a robot pushes while the script runs (PUSH_MSG, rule "ui":
 * targetPage, dataType, msg), forwarded to that page's websocket with the robot's ip.
 */
public class ScriptScrollShowHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String targetPage = data.getString("targetPage");
        if (StringUtils.isBlank(targetPage)) {
            return null;
        }
        JSONObject line = new JSONObject();
        line.put("ip", message.getIp());
        line.put("dataType", data.getString("dataType"));
        line.put("msg", data.getString("msg"));
        SendWsProcessor.getInstance().sendWebsocket(targetPage, line);
        return null;
    }
}
