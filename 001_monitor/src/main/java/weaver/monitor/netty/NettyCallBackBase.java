package weaver.monitor.netty;

import java.io.Serializable;

import lombok.Data;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

/**
 * A callback sent along with a packet and run by the sender when the answer comes back. action
 * is the class to run (a subclass overriding callBack), rule the cluster holding it, sign any
 * mark of the sender's, such as a server id.
 */
@Data
public class NettyCallBackBase implements Serializable {

    private String action;
    private String rule;
    private String sign;

    /**
     * Runs with the other side's result; this base only logs it.
     */
    public void callBack(Object result) {
        Logger.getLogger(LoggerType.NETTY_LOGGER).info("netty回调 action:{}, rule:{}, sign:{}, result:{}", action, rule, sign, result);
    }
}
