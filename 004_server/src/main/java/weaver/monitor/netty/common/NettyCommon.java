package weaver.monitor.netty.common;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * The robot's side of its netty link to the monitor, as SendMsgProcessor holds it.
 */
public class NettyCommon {

    private static final NettyCommon INSTANCE = new NettyCommon();

    private final SocketClient socketClient = new SocketClient();

    private NettyCommon() {
    }

    public static NettyCommon getInstance() {
        return INSTANCE;
    }

    public SocketClient getSocketClient() {
        return socketClient;
    }

    public static class SocketClient {

        /**
         * Detaches the channel to the monitor, so nothing more is sent to it.
         */
        public void stop() {
            SendMsgProcessor.setServerChannel(null, null);
        }
    }
}
