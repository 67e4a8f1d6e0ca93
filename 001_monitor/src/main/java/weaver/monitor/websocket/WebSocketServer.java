package weaver.monitor.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;

/**
 * The websocket of the console's pages: a page opens /imserver/{targetPage} with its own id and
 * then receives what the rules send to that id.
 */
@Component
@ServerEndpoint("/imserver/{targetPage}")
public class WebSocketServer {

    private static final Logger logger = Logger.getLogger(WebSocketServer.class);

    /** the open session of each page */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("targetPage") String targetPage) {
        SESSIONS.put(targetPage, session);
    }

    @OnClose
    public void onClose(Session session, @PathParam("targetPage") String targetPage) {
        SESSIONS.remove(targetPage, session);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        logger.error("websocket错误", error);
    }

    public static boolean checkOnline(String targetPage) {
        Session session = SESSIONS.get(targetPage);
        return session != null && session.isOpen();
    }

    /**
     * Sends the text to the page; false when the page is not online.
     */
    static boolean sendMessage(String targetPage, String message) throws IOException {
        Session session = SESSIONS.get(targetPage);
        if (session == null || !session.isOpen()) {
            return false;
        }
        // a session takes one message at a time
        synchronized (session) {
            session.getBasicRemote().sendText(message);
        }
        return true;
    }
}
