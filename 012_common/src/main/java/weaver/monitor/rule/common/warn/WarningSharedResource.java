package weaver.monitor.rule.common.warn;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queues between WarningRule and its consumers: warnings to push (WarningDataPushConsumer)
 * and pushed warnings whose follow-up operations are to run (WarningAfterOperationConsumer).
 * get returns null when a queue is empty.
 */
public class WarningSharedResource {

    private static final ConcurrentLinkedQueue<WarnInfoDTO> MSG = new ConcurrentLinkedQueue<>();

    private static final ConcurrentLinkedQueue<WarnInfoDTO> OP = new ConcurrentLinkedQueue<>();

    private WarningSharedResource() {
    }

    public static void pushMsg(WarnInfoDTO warnInfoDTO) {
        MSG.offer(warnInfoDTO);
    }

    public static WarnInfoDTO getMsg() {
        return MSG.poll();
    }

    public static void pushOp(WarnInfoDTO warnInfoDTO) {
        OP.offer(warnInfoDTO);
    }

    public static WarnInfoDTO getOp() {
        return OP.poll();
    }
}
