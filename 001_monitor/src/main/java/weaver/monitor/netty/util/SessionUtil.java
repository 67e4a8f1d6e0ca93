package weaver.monitor.netty.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.netty.protocol.Session;

/**
 * The channels of the connected robots, by client id, and each channel's session.
 */
public class SessionUtil {

    public static final AttributeKey<Session> SESSION = AttributeKey.valueOf("session");

    public static final Map<String, Channel> CLIENT_ID_CHANNEL_MAP = new ConcurrentHashMap<>();

    public static void bindSession(Session session, Channel channel) {
        CLIENT_ID_CHANNEL_MAP.put(session.getClientId(), channel);
        channel.attr(SESSION).set(session);
    }

    /**
     * Forgets the channel; a channel that never logged in is left as it is.
     */
    public static void unBindSession(Channel channel) {
        Session session = getSession(channel);
        if (session != null) {
            CLIENT_ID_CHANNEL_MAP.remove(session.getClientId());
            channel.attr(SESSION).set(null);
        }
    }

    public static Session getSession(Channel channel) {
        return channel.attr(SESSION).get();
    }
}
