package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.junit.jupiter.api.Test;

import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * A robot's PUSH_MSG line of script output (rule "ui", action ScriptScrollShowHandler), as the
 * monitor's netty server hands it on, reaches the page's websocket through rule-ui's handler.
 */
class ScriptScrollShowIT extends UiMonitor {

    @Test
    void aPushedScriptLineReachesItsPage() throws Exception {
        ruleUiLoaded();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = openPage("script-page", received);
        try {
            DataPacket packet = new DataPacket();
            packet.setRule("ui");
            packet.setAction("ScriptScrollShowHandler");
            packet.setIp("10.0.0.9");
            packet.setBody(JSON.parseObject("{\"targetPage\":\"script-page\",\"dataType\":\"install\",\"msg\":\"第1步完成\"}"));
            ReceiveMsgListener.getInstance().handler(packet);
            JSONObject line = JSON.parseObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("第1步完成", line.getString("msg"));
            assertEquals("10.0.0.9", line.getString("ip"));
            assertEquals("install", line.getString("dataType"));
        } finally {
            session.close();
        }
    }
}
