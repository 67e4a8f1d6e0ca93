/*
 * Stores disk capacity readings for one host: the body's text is parsed as a JSON array of
 * EntityDisk, each entry is stamped with the packet's sign as its ip and given a used-to-total
 * ratio, then the whole list goes to the database in a single batchInsert call.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * 获取磁盘容量
 */
public class DiskSpacePacketHandler extends BaseServerHandler  implements BasePacketHandler {
    private static Logger LOGGER = Logger.getLogger(DiskSpacePacketHandler.class);

    @Override
    public Object run(DataPacket message) {
        EntityDiskMapper entityDiskMapper = SpringContextUtil.getBean(EntityDiskMapper.class);
        // The body is turned into text with toString and parsed again, so it only needs a string
        // form that is a JSON array of disk entries.
        List<EntityDisk> data = JSONArray.parseArray(message.getBody().toString(), EntityDisk.class);
        LOGGER.debug("DiskSpacePacketHandler:{}", data);
        data.forEach(e -> {
            e.setIp(message.getSign());
            // Rounding mode 4 is half-up to four places, so used 1 and total 3 gives 0.3333. A
            // total of zero is stored as a percentage of zero.
            BigDecimal total = new BigDecimal(e.getTotal());
            e.setPercentage(total.signum() == 0 ? BigDecimal.ZERO : new BigDecimal(e.getUsed()).divide(total, 4, 4));
        });
        int count = entityDiskMapper.batchInsert(data);
        LOGGER.debug("DiskSpacePacketHandler-count:{}", count);
        return null;
    }
}
