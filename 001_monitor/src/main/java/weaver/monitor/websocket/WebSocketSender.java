package weaver.monitor.websocket;

/**
 * Sends a message to a console page, as SendWsProcessor does.
 */
public class WebSocketSender {

    public void send(Object msg, String targetPage) {
        SendWsProcessor.getInstance().sendWebsocket(targetPage, msg);
    }
}
