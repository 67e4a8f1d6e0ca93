package weaver.monitor.netty.api.receivemsg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Hands a robot's DataPacket to the handler its action names, found in the loaded rule
 * clusters (or on the monitor's own class path).
 */
public class ReceiveMsgListener {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    public static final String HANDLER_PACKAGE = "weaver.monitor.rule.netty.handler.";

    private static final ReceiveMsgListener INSTANCE = new ReceiveMsgListener();

    /**
     * Handler instances by action. One whose cluster has been reloaded since is looked up again.
     */
    private final Map<String, BasePacketHandler> handlers = new ConcurrentHashMap<>();

    private ReceiveMsgListener() {
    }

    public static ReceiveMsgListener getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the action's handler and returns its result; null when no handler has that name.
     */
    public Object handler(DataPacket dataPacket) {
        String action = dataPacket.getAction();
        BasePacketHandler handler = handlers.get(action);
        if (handler == null || !isCurrent(handler)) {
            handler = findHandler(HANDLER_PACKAGE + action);
            if (handler == null) {
                logger.warn("未找到netty数据处理类, rule:{}, action:{}", dataPacket.getRule(), action);
                return null;
            }
            handlers.put(action, handler);
        }
        return handler.run(dataPacket);
    }

    private boolean isCurrent(BasePacketHandler handler) {
        ClassLoader loader = handler.getClass().getClassLoader();
        for (RuleClusterInfo info : RuleRecorder.getInstance().getAllRuleClusterInfo()) {
            if (info.getRuleClassloader() == loader) {
                return true;
            }
        }
        return loader == Thread.currentThread().getContextClassLoader() || loader == getClass().getClassLoader();
    }

    private BasePacketHandler findHandler(String className) {
        for (RuleClusterInfo info : RuleRecorder.getInstance().getAllRuleClusterInfo()) {
            ClassLoader loader = info.getRuleClassloader();
            if (loader == null) {
                continue;
            }
            try {
                Class<?> clazz = loader.loadClass(className);
                if (clazz != null && BasePacketHandler.class.isAssignableFrom(clazz)) {
                    return (BasePacketHandler) clazz.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException ignored) {
                // not in this cluster
            } catch (Exception e) {
                logger.error("创建netty数据处理类失败: " + className, e);
                return null;
            }
        }
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            if (BasePacketHandler.class.isAssignableFrom(clazz)) {
                return (BasePacketHandler) clazz.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException ignored) {
            // no such handler
        } catch (Exception e) {
            logger.error("创建netty数据处理类失败: " + className, e);
        }
        return null;
    }
}
