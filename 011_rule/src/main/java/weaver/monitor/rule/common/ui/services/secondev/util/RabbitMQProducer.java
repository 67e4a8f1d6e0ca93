/*
 * Publishes a JSON message to a durable RabbitMQ queue, but only when the push switch read by
 * SecondevUtil.getAiDeploy() is "y". Broker settings come from weaver.properties in Nacos. One
 * shared connection is built lazily and rebuilt whenever it is found closed. Each send opens a
 * fresh channel through prepareChannel, which makes sure the queue exists, then publishes through
 * the default exchange with publisher confirms and waits for the broker.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Return;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import weaver.monitor.rule.common.ui.services.secondev.entity.MqMessage;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class RabbitMQProducer {

    private static final SecondevFileLogger logger = SecondevFileLogger.getInstance();
    private static volatile Connection connection;
    /**
     * Guards creation of the shared connection, so that callers who all find it missing or closed
     * build only one.
     */
    private static final Object lock = new Object();

    // 队列名称
    private static final String RESTART_QUEUE = "SECONDEV_RESTART_QUEUE";
    private static final String UPGRADE_QUEUE = "SECONDEV_UPGRADE_QUEUE";

    // 消息投递保障配置
    // 是否开启发布者确认 (建议开启，防止消息丢失)
    private static final boolean PUBLISHER_CONFIRMS = true;
    // 最大重试次数
    private static final int MAX_RETRIES = 3;
    // 重试间隔（毫秒）
    private static final long RETRY_INTERVAL = 1000L;

    private static Connection getConnection() throws IOException, TimeoutException {
        if (connection == null || !connection.isOpen()) {
            synchronized (lock) {
                // Checked again under the lock because another thread may have opened the
                // connection while this one waited; without it, each waiting thread would open its
                // own connection.
                if (connection == null || !connection.isOpen()) {
                    String host = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.host");
                    String port = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.port");
                    String username = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.username");
                    String password = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.password");

                    logger.info(host+" " + port + " " + username);
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setHost(host);
                    factory.setPort(Integer.parseInt(port));
                    factory.setUsername(username);
                    factory.setPassword(password);
                    // 连接超时与心跳配置 (防僵死连接)
                    factory.setConnectionTimeout(5000);
                    factory.setRequestedHeartbeat(30);

                    connection = factory.newConnection();
                    logger.info("RabbitMQ 连接已建立");
                }
            }
        }
        return connection;
    }

    /**
     * 消息发送方法
     */
    public static void send(Map<String, Object> businessData, String type) throws Exception {
        // Returns quietly when the switch is off or cannot be read. Publish errors are logged and
        // not rethrown, but a failure in getConnection (for example a non-numeric port) reaches
        // the caller, because that call sits outside the try block.
        logger.info(">>sendmsg");

        // 0) 开关检查
        final String valueByKey;
        try {
            valueByKey = SecondevUtil.getAiDeploy();
        } catch (Throwable t) {
            logger.info("获取推送开关 weaver.ecode.aideploy.sync.jar.enable 失败: " + t);
            return; // 避免开关异常导致继续发送
        }
        // Only "y", ignoring case and surrounding spaces, enables sending: " Y " enables, while
        // "yes", an empty value or null disables.
        final boolean enabled = (valueByKey != null) && "y".equalsIgnoreCase(valueByKey.trim());

        if (!enabled) {
            logger.info("未开启推送 (weaver.ecode.aideploy.sync.jar.enable=" + valueByKey + ")");
            return;
        }
        logger.info("开始推送消息");

        // 1) 组装业务消息体（供 MQ 接收端消费）
        MqMessage.AsyncBean<String> asyncBean = new MqMessage.AsyncBean<>();
        asyncBean.setMessage(JSONObject.toJSONString(businessData));
        MqMessage<String> msg = new MqMessage<>();
        msg.setAsyncBean(asyncBean);

        // 2) 目标队列
        String queueName = "restart".equals(type) ? RESTART_QUEUE : UPGRADE_QUEUE;
        // Any type other than exactly "restart", including null, goes to the upgrade queue.
        logger.info("目标队列: " + queueName + ", 消息内容: " + asyncBean.getMessage());

        // 3) 获取/初始化连接与通道
        Connection conn = getConnection();
        // Try-with-resources closes the channel after every send, whether it succeeds or fails,
        // while the connection stays open for reuse.
        try (Channel channel = prepareChannel(conn, queueName)) {
            // 4) 开启发布者确认（等待 Broker 确认，避免丢失）
            channel.confirmSelect();

            // 5) 监听不可路由消息（mandatory=true）
            channel.addReturnListener((Return returnMessage) ->
                    logger.info("消息路由失败: "
                            + new String(returnMessage.getBody())));

            // 6) 消息属性：持久化 + messageId
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                    .contentType("application/json")
                    .deliveryMode(2)                  // 2=persistent 持久化
                    .messageId(UUID.randomUUID().toString())
                    .build();

            // 7) 发布（exchange="" 默认交换机；routingKey=队列名；mandatory=true）
            byte[] body = JSONObject.toJSONString(msg).getBytes(StandardCharsets.UTF_8);
            // With the default exchange the routing key is the queue name, and mandatory=true
            // makes the broker hand an unroutable message back to the return listener instead of
            // dropping it.
            channel.basicPublish("", queueName, true, props, body);

            // 8) 等待确认（设置超时）
            boolean ack = channel.waitForConfirms(5_000);
            // waitForConfirms returns false when the broker nacks and throws a TimeoutException
            // after 5000 ms without a confirm; both end in the catch block as a logged failure.
            if (!ack) {
                throw new IOException("未收到 Broker 确认");
            }
            logger.info("消息发送成功 (队列=" + queueName + ")");
        } catch (Exception e) {
            logger.info("发送消息失败 (队列=" + queueName + "): " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 获取通道并确保队列存在
     * 说明：默认交换机发布时，只要“队列存在且可路由”就不需要绑定。
     */
    private static Channel prepareChannel(Connection conn, String queueName) throws IOException {
        Channel channel = conn.createChannel();

        // 如果队列已存在，直接复用该通道
        if (queueExists(channel, queueName)) {
            // 说明：默认交换机“路由即队列名”，无需再次 bindQueue
            return channel;
        }

        // 队列不存在则创建
        channel = conn.createChannel(); // 被动声明失败后原通道已被关闭，重新获取一个通道执行声明操作
        // Declared durable, non-exclusive and not auto-deleted, so that together with delivery
        // mode 2 the messages outlive a broker restart.
        channel.queueDeclare(queueName, true, false, false, null);
        // 说明：默认交换机“路由即队列名”，无需再次 bindQueue
        return channel;
    }

    /**
     * Any IOException, not only a missing queue, is reported as absent, which sends prepareChannel
     * down the declare path.
     */
    private static boolean queueExists(Channel channel, String queueName) {
        try {
            // passive=true：检查队列是否存在，不存在会抛异常
            channel.queueDeclarePassive(queueName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 应用退出前关闭连接，释放资源
     */
    public static void closeConnection() {
        // Does nothing when no connection was opened or it is already closed. Close failures are
        // only logged, and the field keeps the closed connection, which getConnection replaces on
        // the next send.
        if(connection != null && connection.isOpen()){
            try {
                connection.close();
                logger.info("RabbitMQ 连接已关闭");
            } catch (IOException e) {
                logger.info("connection,关闭连接异常");
            }
        }
    }
}
