/*
 * Stores a server's handle counts: run reads time, currentHandles and maxHandles from the JSON
 * body, builds a ServerHandleInfo with the packet's sign as ip and the seconds timestamp scaled to
 * milliseconds, and inserts it through the mapper from the Spring context.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.collect.ServerHandleInfo;
import weaver.monitor.rule.common.mapper.ServerHandleInfoMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器句柄数服务端处理类
 */
public class ServerHandlePacketHandler extends BaseServerHandler implements BasePacketHandler {

    private static final Logger logger = Logger.getLogger(ServerHandlePacketHandler.class);

    @Override
    public Object run(DataPacket message) {
        // Any exception, from a missing field during unboxing to a failed insert, is logged and
        // swallowed, so the caller receives null either way and the packet is dropped.
        try {
            JSONObject data = (JSONObject) message.getBody();
            long time = data.getLong("time");
            long currentHandles = data.getLong("currentHandles");
            long maxHandles = data.getLong("maxHandles");

            ServerHandleInfo info = ServerHandleInfo.builder()
                    .infoTime(new Date(time * 1000))
                    .currentHandles(currentHandles)
                    .maxHandles(maxHandles)
                    .ip(message.getSign())
                    .build();

            ServerHandleInfoMapper mapper = SpringContextUtil
                    .getBean(ServerHandleInfoMapper.class);
            mapper.insert(info);
        } catch (Exception e) {
            logger.error("ServerHandlePacketHandler process error", e);
        }
        return null;
    }
}
