package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 保存 top -H 日志: the robot's top -H output of one packet as a file of
 * data/toph/&lt;ip&gt;/&lt;yyyyMMdd&gt;/ under the webapp root, where the log export
 * (CreateLogTask.appendLocalTophToZip) takes the top threads of a machine from.
 */
public class TopHCollectHandler implements BasePacketHandler {

    @Override
    public Object run(DataPacket message) {
        JSONObject data = (JSONObject) message.getBody();
        Date time = new Date(data.getLong("time") * 1000);
        File dayDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "toph" + File.separator
                + message.getSign(), new SimpleDateFormat("yyyyMMdd").format(time));
        try {
            FileUtils.writeStringToFile(new File(dayDir, "toph_" + new SimpleDateFormat("HHmmss").format(time) + ".log"),
                    data.getString("content"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("保存 top -H 日志失败: " + dayDir, e);
        }
        return null;
    }
}
