/*
 * Processes data packets from agents that logged in on the same channel, off the Netty event loop
 * on a shared executor. A database health verdict shared by every handler instance is checked
 * first, and while it is negative, packets are dropped with a throttled warning. An accepted
 * packet refreshes the agent's status and goes to ReceiveMsgListener, and if it carries callback
 * bytes, its result is returned in a CallBackPacket.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.Session;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.util.SessionUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class DataReciveServerHanlder extends SimpleChannelInboundHandler<DataPacket> {
    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    private Executor nettyExecutor = SpringContextUtil.getBean("nettyExecutor", Executor.class);

    // ===== 主应用数据库健康检查与降级开关 =====
    private static volatile boolean dbHealthy = true;
    /**
     * Health state is static, so all channels share one probe schedule and one verdict; volatile
     * lets the unlocked fast path in isDbHealthy see the latest values.
     */
    private static volatile long lastHealthCheckTime = 0L;
    private static volatile int dbFailCount = 0;
    /**
     * Consecutive failed probes needed before packets start being dropped; a single success resets
     * the count.
     */
    private static final int DB_FAIL_THRESHOLD = 3;
    private static final long DB_HEALTH_CHECK_INTERVAL = 10_000L; // 10s
    private static final int DB_HEALTH_CHECK_TIMEOUT = 3; // 秒
    private static final long DB_DROP_LOG_INTERVAL = 60_000L; // 60s 打印一次丢弃日志
    private static volatile long lastDropLogTime = 0L;

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        // The channel is closed before its session is unbound, and a failure while unbinding is
        // only logged, so the original cause is still logged below.
        ctx.close();
        // 安全清理会话映射
        try {
            SessionUtil.unBindSession(ctx.channel());
        } catch (Exception e) {
            logger.error("清理会话映射失败 -> " + e.getMessage());
        }
        logger.error("Unexpected error occur at DataReciveServerHanlder , cause: ", cause);
    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, DataPacket dataPacket) throws Exception {
        // Processing runs on nettyExecutor because it can block on the database probe; any
        // exception thrown there ends in the exceptionally branch and is only logged.
        CompletableFuture.supplyAsync(() -> {
            messageReceivedDoing(ctx, dataPacket);
            return null;
        }, nettyExecutor).exceptionally(ex -> {
            logger.error("Unexpected error occur at DataReciveServerHanlder , cause: ", ex);
            return null;
        });
    }

    private void messageReceivedDoing(ChannelHandlerContext ctx, DataPacket dataPacket) {
        try {
            InetSocketAddress ipSocket = (InetSocketAddress) ctx.channel().remoteAddress();
            String clientIp = dataPacket.getIp();
            // Under IPv6 only the copy used for agent lookup and the drop log is reformatted; the
            // session comparison below still uses the raw packet IP.
            if (IPUtil.useIpv6()) {
                clientIp = IPUtil.formatIpWithUrl(clientIp);
            }

            // 主应用数据库异常时：仅丢弃监控入库/处理，不影响本模块其它功能
            long now = System.currentTimeMillis();
            if (!isDbHealthy()) {
                // Drops are logged at most once per 60 seconds, naming only the packet that
                // happened to trigger that line.
                if (now - lastDropLogTime > DB_DROP_LOG_INTERVAL) {
                    lastDropLogTime = now;
                    logger.warn("数据库异常，已开始丢弃监控数据（每分钟汇总一条），最近丢弃：agent {} rule={}", clientIp, dataPacket.getRule());
                }
                return;
            }

            // only the agent this channel logged in as
            Session session = SessionUtil.getSession(ctx.channel());
            // A packet is accepted only when the channel has a session, the IP stored in that
            // session at login equals the packet's IP, and the agent is known; any other packet is
            // ignored without a reply.
            if (session != null && StringUtils.equals(session.getIp(), dataPacket.getIp()) && MonitorAgentManager.getInstance().isAgentExist(clientIp)){
                MonitorAgentManager.getInstance().updateStatus(clientIp);
                Object result = ReceiveMsgListener.getInstance().handler(dataPacket);
                if(dataPacket.getCallBackByte() == null) {
                    return;
                }
                CallBackPacket callBackPacket = new CallBackPacket();
                callBackPacket.setResult(result);
                callBackPacket.setCallBackByte(dataPacket.getCallBackByte());
                // The reply reuses the request's callback bytes, and Netty hands a write made from
                // this executor thread over to the channel's event loop.
                ctx.writeAndFlush(callBackPacket);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing makes the future complete exceptionally, so messageReceived logs the
            // error again.
            throw e;
        }
    }

    private boolean isDbHealthy() {
        long now = System.currentTimeMillis();
        // Fast path without locking: within 10 seconds of the last probe, the cached verdict is
        // returned.
        if (now - lastHealthCheckTime < DB_HEALTH_CHECK_INTERVAL) {
            return dbHealthy;
        }
        synchronized (DataReciveServerHanlder.class) {
            // 双重检查
            if (System.currentTimeMillis() - lastHealthCheckTime < DB_HEALTH_CHECK_INTERVAL) {
                return dbHealthy;
            }
            // The timestamp is set before probing, so while a probe runs (bounded by the 3-second
            // query timeout) other threads take the fast path and get the previous verdict instead
            // of waiting on the lock.
            lastHealthCheckTime = System.currentTimeMillis();
            boolean check = doCheckDb();
            if (check) {
                if (dbFailCount > 0) {
                    logger.info("数据库健康检查恢复正常");
                }
                dbFailCount = 0;
                dbHealthy = true;
            } else {
                dbFailCount++;
                // Example: probes at 0 s, 10 s and 20 s all fail, so the count reaches 3 on the
                // third, and packets are dropped from then until the first successful probe, at 30
                // s at the earliest.
                if (dbFailCount >= DB_FAIL_THRESHOLD) {
                    // The error is logged only on the change from healthy to unhealthy, not on
                    // each further failed probe.
                    if (dbHealthy) {
                        logger.error("数据库连续 " + dbFailCount + " 次健康检查失败，收包将丢弃数据以避免队列堆积（阈值：" + DB_FAIL_THRESHOLD + "）");
                    }
                    dbHealthy = false;
                } else {
                    logger.warn("数据库健康检查失败（第 " + dbFailCount + "/" + DB_FAIL_THRESHOLD + " 次），暂不降级");
                }
            }
            return dbHealthy;
        }
    }

    private boolean doCheckDb() {
        try {
            DataSource ds = SpringContextUtil.getBean(DataSource.class);
            // A null DataSource lookup counts as healthy.
            if (ds == null) {
                // 没有数据源则默认认为健康
                return true;
            }
            JdbcTemplate probe = new JdbcTemplate(ds);
            // 简单查询、带超时
            probe.setQueryTimeout(DB_HEALTH_CHECK_TIMEOUT);
            // Any exception, including a query timeout, makes the probe count as failed.
            probe.queryForList("select 1");
            return true;
        } catch (Exception e) {
            logger.error("数据库健康探测异常: " + e.getMessage(), e);
            return false;
        }
    }
}
