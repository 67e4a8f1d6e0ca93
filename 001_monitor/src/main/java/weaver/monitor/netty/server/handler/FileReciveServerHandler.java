package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;

/**
 * Writes a file a robot sent to the path its packet names and answers with the task's status.
 */
public class FileReciveServerHandler extends SimpleChannelInboundHandler<FilePacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, FilePacket filePacket) throws Exception {
        String status = FileTaskStatusConstant.SUCCESS;
        try {
            File file = new File(filePacket.getDestPath(), filePacket.getDestFileName());
            FileUtils.writeByteArrayToFile(file, filePacket.getContent());
            logger.info("接收文件完成！file:{}", file.getAbsolutePath());
        } catch (Exception e) {
            status = FileTaskStatusConstant.FAIL;
            logger.error("Unexpected error occur at FileReciveServerHandler, cause: ", e);
        }
        CallBackPacket callBackPacket = new CallBackPacket();
        callBackPacket.setTaskId(filePacket.getTaskId());
        callBackPacket.setResult(status);
        callBackPacket.setCallBackByte(filePacket.getCallBackByte());
        ctx.writeAndFlush(callBackPacket);
    }
}
