/*
 * Sends JSON-encoded data and file packets over Netty channels in two directions: from the monitor
 * to connected clients, looked up by client id in SessionUtil's shared map, and from the robot to
 * the monitor over the one static server channel. Each send builds a DataPacket or FilePacket,
 * stores an optional callback inside it as Java-serialized bytes, turns the packet into JSON and
 * writes a copied buffer of those bytes. File sends also put a random task id as DOING into
 * FileTaskStatusConstant's status map and, when a timeout is given, poll that map until the entry
 * turns finished or time runs out. The server-side sends return false until setServerChannel has
 * supplied an active channel.
 */
package weaver.monitor.netty.api.sendmsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.constant.AppTypeConstant;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.netty.util.SessionUtil;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.util.JsonUtil;

/**
 * Instances keep no state of their own; every method works on the static channel fields and the
 * shared session and status maps, so any instance behaves the same.
 */
public class SendMsgProcessor {


    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    private SendMsgProcessor() {

    }

    private static SendMsgProcessor processor;

    /**
     * Robot side: the one channel to the monitor, and the ip the robot logged in with.
     */
    private static volatile Channel serverChannel;
    /**
     * Both fields are volatile so sender threads see the channel and ip set after a reconnect;
     * they are null until setServerChannel is first called.
     */
    private static volatile String serverClientIp;

    /**
     * Called by the robot once its connection to the monitor is up (again after a reconnect),
     * with the ip it sent in its LoginPacket; DataPackets to the monitor carry that ip.
     */
    public static void setServerChannel(Channel channel, String clientIp) {
        serverChannel = channel;
        serverClientIp = clientIp;
    }

    /**
     * description 每次调用都创建新的实例
     */
    public static SendMsgProcessor getInstance() {
        processor = new SendMsgProcessor();
        return processor;
    }

    /**
     * description 构造DataPacket
     */
    private DataPacket buildDataPacket(Object message, NettyCallBackBase nettyCallback) throws IOException {
        // The callback travels as serialized bytes inside the JSON packet; with a null callback
        // callBackByte is left unset.
        DataPacket dataPacket = new DataPacket();
        dataPacket.setBody(message);
        if (nettyCallback != null) {
            byte[] bytes = ObjConverUtil.javaObj2binary(nettyCallback);
            dataPacket.setCallBackByte(bytes);
        }
        return dataPacket;
    }

    public boolean sendDataToClient(AppTypeConstant appType, String action, Object message) {
        return sendDataToClient(appType, action, message, null);
    }

    /**
     * description 发送数据
     */
    public boolean sendDataToClient(AppTypeConstant appType, String action, Object message, NettyCallBackBase nettyCallback) {
        boolean success = false;
        try {
            // The app type name is passed but ignored by getAppClientId, so every connected client
            // receives the packet.
            List<String> clientIdList = this.getAppClientId(appType.getName());
            DataPacket dataPacket = this.buildDataPacket(message, nettyCallback);
            dataPacket.setAction(action);
            // The id list is a snapshot, so a client that disconnected since then has no channel
            // and is skipped.
            for (String clientId : clientIdList) {
                Channel channel = SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
                if (channel == null) {
                    continue;
                }
                // The same packet is converted to JSON again for each client; getBytes uses the
                // platform default charset.
                String json = JsonUtil.toJson(dataPacket);
                //Json传输
                ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
                //二进制传输
                channel.writeAndFlush(byteBuf);
            }
            // Also true when no client is connected and the loop wrote nothing.
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendMsgToClient of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    public boolean sendDataToClient(String clientId, String rule, String action, Object message) {
        boolean success = false;
        try {
            // An empty id only logs a warning; the send continues, and the map lookup below
            // decides the outcome.
            if (StringUtil.isEmpty(clientId))
                logger.warn("netty数据传输clientid为空！action:{},", action);
            DataPacket dataPacket = this.buildDataPacket(message, null);
            dataPacket.setAction(action);
            dataPacket.setRule(rule);
            Channel channel = SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
            // An unknown client id gives false without an exception and without writing.
            if (channel == null) {
                logger.debug("channel netty通道未找到！clientid:{}", clientId);
                return false;
            }
            String json = JsonUtil.toJson(dataPacket);
            //Json传输
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            //二进制传输
            channel.writeAndFlush(byteBuf);
            success = true;
        } catch (Exception e) {
            logger.error("", e);
        }
        return success;
    }

    public boolean sendDataToClient(String clientId, String rule, String action, String serverId, Object message, NettyCallBackBase nettyCallback) {
        boolean success = false;
        try {
            if (StringUtil.isEmpty(clientId))
                logger.warn("netty数据传输clientid为空！action:{},", action);
            // The caller's callback is replaced by a new NettyCallBackBase carrying only its class
            // name, a rule name and serverId, so its own fields are not sent. A null callback
            // throws in buildNettyCallBackBase, and the catch turns that into false.
            NettyCallBackBase nettyCallBackBase = this.buildNettyCallBackBase(nettyCallback, serverId);
            DataPacket dataPacket = this.buildDataPacket(message, nettyCallBackBase);
            dataPacket.setAction(action);
            dataPacket.setRule(rule);
            Channel channel = SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
            if (channel == null) {
                logger.warn("channel 通道为空！clientid:{}", clientId);
                return false;
            }
            String json = JsonUtil.toJson(dataPacket);
            //Json传输
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            //二进制传输
            channel.writeAndFlush(byteBuf);
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendMsgToClient of SendMsgProcessor,action:{}", action);
            logger.error("Unexpected error occur at sendMsgToClient of SendMsgProcessor, cause: {}", e);
        }
        return success;
    }

    /**
     * description 采集端发送数据到运维平台
     */
    public boolean sendDataToServer(String rule, String action, Object message) {
        boolean success = false;
        try {
            DataPacket dataPacket = this.buildDataPacket(message, null);
            dataPacket.setAction(action);
            dataPacket.setRule(rule);
            dataPacket.setIp(serverClientIp);
            dataPacket.setSign(serverClientIp);
            // The volatile field is read once into a local, so the active check and the write use
            // the same channel even if a reconnect swaps it.
            Channel channel = serverChannel;
            if (channel == null || !channel.isActive()) {
                logger.debug("channel 运维平台netty通道未连接！action:{}", action);
                return false;
            }
            String json = JsonUtil.toJson(dataPacket);
            //Json传输
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            //二进制传输
            channel.writeAndFlush(byteBuf);
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendDataToServer of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    /**
     * Finds the rule whose directory matches the callback's package. Example: callback class
     * a.b.foo.MyCb gives s[s.length-2] = foo; rule path /opt/rules/rule-foo_1 gives the text after
     * the last /rule- and before the last underscore, also foo, so rule is foo. The first match
     * wins; with none, rule stays null.
     */
    public NettyCallBackBase buildNettyCallBackBase(NettyCallBackBase nettyCallback, String serverId) {
        NettyCallBackBase nettyCallBackBase = new NettyCallBackBase();
        String cBclasName = nettyCallback.getClass().getName();
        // The callback's fully qualified class name is sent as the action.
        nettyCallBackBase.setAction(cBclasName);
        List<RuleClusterInfo> ruleClusterInfos = RuleRecorder.getInstance().getAllRuleClusterInfo();
        String cBruleName = null;
        // 回调类所在包名与规则目录名（rule-<名称>_...）一致时，取该规则名
        for (RuleClusterInfo ruleClusterInfo : ruleClusterInfos) {
            try {
                String[] s = cBclasName.split("\\.");
                String rulePath = ruleClusterInfo.getRulePath();
                String ruleName = rulePath.substring(rulePath.lastIndexOf(File.separator + "rule-") + 6, rulePath.lastIndexOf("_"));
                if (!s[s.length - 2].equals(ruleName))
                    continue;
                cBruleName = ruleName;
            } catch (Exception e) {
                // Paths that break the parse are skipped, for example a path with no underscore or
                // one whose last underscore comes before rule-, where the end index falls below
                // the start index. So is a class without a package, where s.length-2 is -1.
                continue;
            }
            // Reached only after a match, because a mismatch or an exception continues first.
            break;
        }
        nettyCallBackBase.setRule(cBruleName);
        nettyCallBackBase.setSign(serverId);
        return nettyCallBackBase;
    }

    /**
     * description 根据文件全路径构造FilePacket
     */
    private FilePacket buildFilePacket(String sourceFullPath, NettyCallBackBase nettyCallback) throws IOException {
        return buildFilePacket(sourceFullPath, null, nettyCallback);
    }

    /**
     * description 根据源文件和目标路径构造FilePacket
     */
    private FilePacket buildFilePacket(String sourceFullPath, String destPath, NettyCallBackBase nettyCallback) throws IOException {
        // File.length() returns 0 for a missing file, so the length alone does not reveal a bad
        // path.
        File file = new File(sourceFullPath);
        FilePacket filePacket = new FilePacket(file);
        // A fresh UUID per packet keys the status map entry that syncWait polls.
        String taskId = UUID.randomUUID().toString();
        filePacket.setTaskId(taskId);
        filePacket.setFileLength(file.length());
        // A destPath without text leaves whatever default FilePacket has.
        if (StringUtil.hasText(destPath)) {
            filePacket.setDestPath(destPath);
        }
        // The destination name is always the source file's own name.
        filePacket.setDestFileName(file.getName());
        if (nettyCallback != null) {
            byte[] bytes = ObjConverUtil.javaObj2binary(nettyCallback);
            filePacket.setCallBackByte(bytes);
        }
        return filePacket;
    }

    /**
     * These overloads pass null for destPath, callback or overTime; a null overTime means no
     * waiting, so the result is true as soon as the write is queued.
     */
    public boolean sendFileToClient(String clientId, String sourceFullPath) {
        return sendFileToClient(clientId, sourceFullPath, null, null);
    }

    public boolean sendFileToClient(String clientId, String sourceFullPath, Long overTime) {
        return sendFileToClient(clientId, sourceFullPath, null, overTime);
    }

    public boolean sendFileToClient(String clientId, String sourceFullPath, String destPath, Long overTime) {
        return sendFileToClient(clientId, sourceFullPath, destPath, null, overTime);
    }

    public boolean sendFileToClient(String clientId, String sourceFullPath, String destPath) {
        return sendFileToClient(clientId, sourceFullPath, destPath, null, null);
    }

    /**
     * description 发送文件到指定客户端
     */
    public boolean sendFileToClient(String clientId, String sourceFullPath, String destPath, NettyCallBackBase nettyCallback, Long overTime) {
        boolean success = false;
        try {
            FilePacket filePacket = this.buildFilePacket(sourceFullPath, destPath, nettyCallback);
            String taskId = filePacket.getTaskId();
            logger.info("开始发送文件！");
            // There is no null check here: an unknown client id throws when the channel is used,
            // the catch returns false, and no status entry has been put yet.
            Channel channel = SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
            channel.unsafe().outboundBuffer().totalPendingWriteBytes();

            // The entry is put before the write, so it exists by the time syncWait starts reading
            // it by task id.
            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.DOING);
            String json = JsonUtil.toJson(filePacket);
            //Json传输
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            //二进制传输
            channel.writeAndFlush(byteBuf);
            success = this.syncWait(overTime, taskId);

        } catch (Exception e) {
            logger.error("Unexpected error occur at sendFileToClient of SendMsgProcessor, cause: ", e);
        }
        return success;
    }


    /**
     * description 采集端发送文件到运维平台，overTime不为空时等待运维平台返回的状态
     */
    public boolean sendFileToServer(String sourceFullPath, String destPath, Long overTime) {
        boolean success = false;
        try {
            FilePacket filePacket = this.buildFilePacket(sourceFullPath, destPath, null);
            String taskId = filePacket.getTaskId();
            logger.info("开始发送文件到运维平台！");
            Channel channel = serverChannel;
            // An inactive or missing channel returns false before any status entry is created.
            if (channel == null || !channel.isActive()) {
                logger.warn("channel 运维平台netty通道未连接！file:{}", sourceFullPath);
                return false;
            }
            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.DOING);
            String json = JsonUtil.toJson(filePacket);
            //Json传输
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            //二进制传输
            channel.writeAndFlush(byteBuf);
            success = this.syncWait(overTime, taskId);
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendFileToServer of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    /**
     * description 同步等待
     */
    private boolean syncWait(Long overTime, String taskId) {
        boolean success = false;
        try {
            if (overTime != null) {
                long DEFAULT_SENDFILE_OVERTIME = 3000L;
                long startTime = System.currentTimeMillis();
                // Timeouts below 3000 ms are raised to 3000; for example, 1000 becomes 3000.
                overTime = overTime < DEFAULT_SENDFILE_OVERTIME ? DEFAULT_SENDFILE_OVERTIME : overTime;
                // Each pass sleeps 2000 ms before checking, so the wait can exceed overTime by up
                // to 2 s. With 3000 ms, checks happen at about 2 s and 4 s: at 2 s, 2000 < 3000
                // loops again; at 4 s, 4000 ends the loop.
                do {
                    Thread.sleep(2000);
                    // A finished entry is removed whether it succeeded or failed; only its success
                    // decides the result.
                    if (FileTaskStatusConstant.isFinish(taskId)) {
                        if (FileTaskStatusConstant.isSuccess(taskId)) {
                            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                            return true;
                        }
                        FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                        return false;
                    }
                }
                while ((System.currentTimeMillis() - startTime) < overTime);
                // A timeout also removes the entry and returns false. An interrupt during the
                // sleep lands in the catch and gives false too.
                FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                return false;
            }
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at syncWait of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    public boolean sendFileToClient(AppTypeConstant appType, String sourcePath) {
        return sendFileToClient(appType, sourcePath, null);
    }

    /**
     * description 发送文件到全部客户端
     */
    public boolean sendFileToClient(AppTypeConstant appType, String sourcePath, NettyCallBackBase nettyCallback) {
        // One FilePacket, and so one task id, is shared by all clients. No status entry is put and
        // nothing is awaited, so true only means the writes were queued.
        boolean success = false;
        try {
            List<String> clientIdList = this.getAppClientId(appType.getName());
            FilePacket filePacket = this.buildFilePacket(sourcePath, nettyCallback);
            for (String clientId : clientIdList) {
                logger.info("开始发送文件！file:{}", filePacket.toString());
                Channel channel = SessionUtil.CLIENT_ID_CHANNEL_MAP.get(clientId);
                if (channel == null) {
                    continue;
                }
                String json = JsonUtil.toJson(filePacket);
                //Json传输
                ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
                //二进制传输
                channel.writeAndFlush(byteBuf);
            }
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendFileToClient of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    /**
     * description 返回全部已连接采集端的clientId，不区分appType
     */
    private List<String> getAppClientId(String appType) {
        // The keys are copied into a new list, so callers iterate a snapshot; a client that
        // disconnects afterwards shows up as a null channel in the send loops.
        List<String> clientIdList = new ArrayList<>();
        SessionUtil.CLIENT_ID_CHANNEL_MAP.forEach((key, value) -> clientIdList.add(key));
        return clientIdList;
    }
}
