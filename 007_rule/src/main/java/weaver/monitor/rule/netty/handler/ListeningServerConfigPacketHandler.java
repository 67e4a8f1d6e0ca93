/*
 * Stores server core config file records sent by monitored machines: each packet's JSON body
 * becomes a ServerCoreConfigFileLog, gets the sending machine's id, and is inserted through the
 * mapper.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONArray;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mapper.ServerCoreConfigLogMapper;
import weaver.monitor.rule.listening.file.ServerCoreConfigListener;
import weaver.monitor.util.SpringContextUtil;

public class ListeningServerConfigPacketHandler implements BasePacketHandler{
	protected static final Logger logger = Logger.getLogger(ServerCoreConfigListener.class);
	/**
	 * Fetched from the Spring context when the handler is constructed, so the context must be
	 * running before any instance is created.
	 */
	private ServerCoreConfigLogMapper serverCoreConfigLogMapper = SpringContextUtil.getBean(ServerCoreConfigLogMapper.class);
	
	@Override
	public Object run(DataPacket message) {
		// The body's string form is parsed as JSON into the entity.
		ServerCoreConfigFileLog serverCoreConfigFileLog = JSONArray.parseObject(message.getBody().toString(),ServerCoreConfigFileLog.class);
		logger.info("DiskSpacePacketHandler:{}", serverCoreConfigFileLog);
		// The packet sign serves as the machine's IP when looking up its id.
		serverCoreConfigFileLog.setMachineId(MachineInfoManager.getInstance().getMachineInfoByIp(message.getSign()).getId());
		// Insert failures are printed and passed on to the caller.
		try {
			serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// The handler returns no result value.
		return null;
	}

}
