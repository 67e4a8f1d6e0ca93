package weaver.monitor.rule.netty.handler;

import weaver.monitor.log.Logger;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Sends the progress messages of one task to a page over the monitor's WebSocket, paced so that
 * the page can show each step: a message waits until interval ms have passed since the task's
 * previous one.
 */
public class WebSocketUtil {
    private static final Logger logger = Logger.getLogger(WebSocketUtil.class);

    private final WebSocketSender sender = new WebSocketSender();
    private long lastSendTime;

    public void send(Object msg, String targetPage, long interval) {
        send(msg, targetPage, interval, false);
    }

    /**
     * With now the message goes out at once, without waiting for the interval.
     */
    public synchronized void send(Object msg, String targetPage, long interval, boolean now) {
        long wait = lastSendTime + interval - System.currentTimeMillis();
        if (!now && wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            sender.send(msg, targetPage);
        } catch (Exception e) {
            logger.error("WebSocket消息发送失败, targetPage: " + targetPage, e);
        }
        lastSendTime = System.currentTimeMillis();
    }
}
