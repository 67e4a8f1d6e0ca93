package weaver.monitor.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.WebsocetRsStatus;

class WebSocketTest extends MonitorTestBase {

    @Test
    void aPageReceivesWhatTheRulesSendToIt() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Endpoint page = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        };
        assertFalse(WebSocketServer.checkOnline("page-1"));
        Session session = ContainerProvider.getWebSocketContainer().connectToServer(page,
                ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/imserver/page-1"));
        try {
            long end = System.currentTimeMillis() + 5000;
            while (!WebSocketServer.checkOnline("page-1") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(WebSocketServer.checkOnline("page-1"));

            new WebSocketSender().send("开始升级", "page-1");
            assertEquals("开始升级", received.poll(5, TimeUnit.SECONDS));

            SendWsProcessor.getInstance().sendWebsocket("page-1", "updateMaster", WebsocetRsStatus.LOADING,
                    MonitorInfo.builder().ip("127.0.0.1").message("正在更新").build());
            JSONObject step = JSON.parseObject(received.poll(5, TimeUnit.SECONDS));
            assertEquals("updateMaster", step.getString("type"));
            assertEquals("LOADING", step.getString("status"));
            assertEquals("正在更新", step.getJSONObject("data").getString("message"));

            // another page gets nothing, and sending to it does not fail
            SendWsProcessor.getInstance().sendWebsocket("page-2", "x");
            assertTrue(received.isEmpty());
        } finally {
            session.close();
        }
        long end = System.currentTimeMillis() + 5000;
        while (WebSocketServer.checkOnline("page-1") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(WebSocketServer.checkOnline("page-1"));
    }
}
