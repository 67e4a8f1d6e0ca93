package weaver.monitor.rule.common.ui.services.secondev.entity;

import lombok.Data;

/**
 * The message the secondev queues carry: the business data travels in asyncBean.message.
 */
@Data
public class MqMessage<T> {

    private AsyncBean<T> asyncBean;

    @Data
    public static class AsyncBean<T> {
        private T message;
    }
}
