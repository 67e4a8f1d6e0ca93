package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.netty.util.StringUtil;

/**
 * Takes a robot's answer to what the monitor sent: records the status of a sent file and runs
 * the callback that went with the packet.
 */
public class CallBackToServerHandler extends SimpleChannelInboundHandler<CallBackPacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, CallBackPacket packet) throws Exception {
        if (StringUtil.hasText(packet.getTaskId())) {
            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(packet.getTaskId(), String.valueOf(packet.getResult()));
        }
        if (packet.getCallBackByte() == null) {
            return;
        }
        try {
            NettyCallBackBase callBack = (NettyCallBackBase) ObjConverUtil.binary2javaObj(packet.getCallBackByte());
            // A rebuilt callback carries only the class name of the caller's callback in action.
            if (callBack.getClass() == NettyCallBackBase.class && StringUtil.hasText(callBack.getAction())) {
                NettyCallBackBase target = newCallBack(callBack.getAction());
                if (target != null) {
                    target.setAction(callBack.getAction());
                    target.setRule(callBack.getRule());
                    target.setSign(callBack.getSign());
                    callBack = target;
                }
            }
            callBack.callBack(packet.getResult());
        } catch (Exception e) {
            logger.error("Unexpected error occur at CallBackToServerHandler, cause: ", e);
        }
    }

    private NettyCallBackBase newCallBack(String className) throws Exception {
        for (RuleClusterInfo info : RuleRecorder.getInstance().getAllRuleClusterInfo()) {
            ClassLoader loader = info.getRuleClassloader();
            if (loader == null) {
                continue;
            }
            try {
                Class<?> clazz = loader.loadClass(className);
                if (clazz != null && NettyCallBackBase.class.isAssignableFrom(clazz)) {
                    return (NettyCallBackBase) clazz.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException ignored) {
                // not in this cluster
            }
        }
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            if (NettyCallBackBase.class.isAssignableFrom(clazz)) {
                return (NettyCallBackBase) clazz.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            logger.warn("未找到netty回调类: {}", className);
        }
        return null;
    }
}
