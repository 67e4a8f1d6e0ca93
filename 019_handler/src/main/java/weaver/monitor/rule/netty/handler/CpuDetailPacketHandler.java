/*
 * Turns a CPU sample packet into one stored row: run reads the JSON body, converts its seconds
 * timestamp to a Date, copies the eight usage fields into a CpuDetailInfo and inserts it through
 * the mapper taken from the Spring context. The packet's sign becomes the row's ip.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.collect.CpuDetailInfo;
import weaver.monitor.rule.common.mapper.CpuDetailInfoMapper;
import weaver.monitor.util.SpringContextUtil;

public class CpuDetailPacketHandler extends BaseServerHandler implements BasePacketHandler  {


    private static final Logger logger = Logger.getLogger(CpuDetailPacketHandler.class);


    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        String insertTime = Const.SIMPLE_DATE_FORMAT.format(data.getLong("time") * 1000);
        // Each getFloat result is unboxed into a primitive float, so a body missing any of these
        // keys throws here and nothing is stored.
        float us = data.getFloat("us");
        float sy = data.getFloat("sy");
        float ni = data.getFloat("ni");
        float idVal = data.getFloat("idVal");
        float wa = data.getFloat("wa");
        float hi = data.getFloat("hi");
        float si = data.getFloat("si");
        float st = data.getFloat("st");
        // The time field is in seconds; multiplying by 1000 gives the milliseconds Date expects,
        // so 1,700,000,000 becomes 1,700,000,000,000.
        CpuDetailInfo cpuDetailInfo = CpuDetailInfo.builder()
                .infoTime(new Date(data.getLong("time") * 1000))
                .us(us)
                .sy(sy)
                .ni(ni)
                .idVal(idVal)
                .wa(wa)
                .hi(hi)
                .si(si)
                .st(st)
                .ip(message.getSign()).build();
        CpuDetailInfoMapper mapper = SpringContextUtil.getBean(CpuDetailInfoMapper.class);
        mapper.insert(cpuDetailInfo);
        return null;
    }
}
