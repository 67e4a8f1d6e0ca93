/*
 * Handles an agent's login packet, registers the agent in the cluster, and marks it offline when
 * its channel closes. Login binds a session keyed by the channel's long id and can reject a wrong
 * machine key. It then registers a new agent or refreshes an existing one together with its
 * machine record, and DataReciveServerHanlder relies on that session and agent to accept data.
 * Login may also retire one offline machine of the same named server group and record the master's
 * internal IP, and it ends by replying with a JSON LoginResponsePacket. updateAnsible separately
 * keeps one inventory line per agent IP in an Ansible hosts file.
 */
package weaver.monitor.netty.server.handler;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MachineKeyErrorManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.netty.protocol.Session;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.util.SessionUtil;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.entity.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 加入集群请求处理handler
 */
public class JoinClusterRequestHandler extends SimpleChannelInboundHandler<LoginPacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);
    /**
     * Instance fields are fetched from Spring once per handler, and the initializer creates a new
     * handler for each channel; machineInfoMapper is static and fetched once, when the class
     * loads.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    //ansible目录下connection_hosts文件名
    private static String CONNECTION_HOSTS = "connection_hosts";
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private static MachineInfoMapper  machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private static String SEND_TMP_FILE = String.format("%s/%s/%s", RuntimeUtil.getWebAppRootPath(), "config","monitorVersion.properties");
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The status update targets the monitoragent row whose code equals this channel's long id,
        // which is the same value passed as clientId at login.
        ctx.close();
        SessionUtil.unBindSession(ctx.channel());
        String clientId = ctx.channel().id().asLongText();
        jdbcTemplate.update("update monitoragent set monitorstatus=? where code=?", 0, clientId);
    }


    @Override
    protected void messageReceived(ChannelHandlerContext ctx, LoginPacket loginPacket) throws Exception {
        try {
            logger.info("客户端节点[{}]正在加入netty集群！",loginPacket.getIp() + "");
            logger.info("客户端节点[{}]正在加入netty集群！注册信息：{}",loginPacket.getIp() + "", loginPacket.toString());
            // The channel's long id serves as the agent's clientId throughout: as the session key,
            // in the agent record, and in the login response.
            String clientId = ctx.channel().id().asLongText();
            // The session is bound before the key check, so the rejection path has to unbind it;
            // its IP is the raw packet IP that DataReciveServerHanlder compares against.
            SessionUtil.bindSession(new Session(clientId, loginPacket.getMonitorName(), loginPacket.getIp()), ctx.channel());
            // The machine key is checked only on Linux when machine.check is "1"; a null or
            // different key closes the channel and adds the IP to the error list.
            if (SystemUtils.IS_OS_LINUX && SystemSetting.getProperty("machine.check") != null && SystemSetting.getProperty("machine.check").equals("1")) {
                if (loginPacket.getMachineKey() == null || !loginPacket.getMachineKey().equals(SystemSetting.getProperty("machine.key"))) {
                    logger.error("客户端节点[{}]加入netty集群失败！MACHINE_KEY错误！", loginPacket.getMonitorName());
                    MachineKeyErrorManager.getInstance().addErrorIp(loginPacket.getIp());
                    SessionUtil.unBindSession(ctx.channel());
                    ctx.close();
                    return;
                }
            }
            // This line runs when the check passed and also when it was not required, so the IP
            // leaves the error list either way.
            MachineKeyErrorManager.getInstance().removeErrorIp(loginPacket.getIp());
            logger.info("客户端节点[{}]正在加入netty集群，已通过机器码校验",loginPacket.getIp() + "");
            if (!StringUtils.isEmpty(loginPacket.getPassWord())) {
            }
            String monitorId = loginPacket.getMonitorId();
            String machineId = MachineInfoManager.getInstance().getMachineIdByMonitorId(monitorId);
            logger.info("客户端节点[{}]正在加入netty集群，monitorId:{}",loginPacket.getIp() + "",loginPacket.getMonitorId() + "");
            String ip = loginPacket.getIp();
            // A monitorId that already maps to a machine marks a known agent reconnecting, so only
            // its clientId is updated; otherwise a new agent is registered in the else branch.
            if (StringUtil.hasText(machineId)) {
                MonitorAgentManager.getInstance().updateClientId(clientId, monitorId);
                logger.info("客户端节点[{}]正在加入netty集群，更新clientId完成:{}",loginPacket.getIp() + "",clientId + "");
                //标准化ip格式 xxx(ipv4) xxx:xxx(ipv6)
                ip = IPUtil.formatIpWithUrl(ip);
                //查询有效的机器 如果有则是重新加入集群 否则插入一条纪录
                String serverIdFromDb = MachineInfoManager.getInstance().getEnableMachineIdByIp(ip);
                // The robot path is made absolute and given a trailing separator, so a relative
                // robot becomes robot/ under the working directory on Linux; the other branch
                // stores the path as sent.
                String robotPath = new File(loginPacket.getRobotPath()).getAbsolutePath();
                if (!robotPath.endsWith(File.separator)){
                    robotPath += File.separator;
                }
                // No enabled machine for this IP means a new machine record is added; otherwise
                // its monitor directory is updated, and only when the server type is not blank.
                if (StringUtil.isEmpty(serverIdFromDb)) {
                    MachineInfoManager.getInstance().addMachineInfo(loginPacket.getSererType(), ip, robotPath);
                } else {
                    if (StringUtils.isNotBlank(loginPacket.getSererType()) && StringUtils.isNotBlank(robotPath)){
                        logger.info("客户端节点[{}]正在加入netty集群，更新MachineInfo完成:{}",loginPacket.getIp() + "",MachineInfoManager.getInstance().updateMonitorDir(loginPacket.getSererType(), ip, robotPath + ""));
                    }
                }
            } else {
                //标准化ip格式 xxx(ipv4) xxx:xxx(ipv6)
                ip = IPUtil.formatIpWithUrl(ip);
                //查询有效的机器 如果有则是重新加入集群 否则插入一条纪录
                String serverIdFromDb = MachineInfoManager.getInstance().getEnableMachineIdByIp(ip);
                if (StringUtil.isEmpty(serverIdFromDb)) {
                    serverIdFromDb = MachineInfoManager.getInstance().addMachineInfo(loginPacket.getSererType(), ip, loginPacket.getRobotPath());
                } else {
                    MachineInfoManager.getInstance().updateMonitorDir(loginPacket.getSererType(), ip, loginPacket.getRobotPath());
                }
                MonitorAgentManager.getInstance().register(ip, monitorId, serverIdFromDb, clientId);
                logger.info("客户端节点[{}]正在加入netty集群，注册新代理完成:{}，{}",loginPacket.getIp() + "",clientId + "",serverIdFromDb + "");
            }
            // Group cleanup runs only when the packet names a master IP and a server name; among
            // the enabled entries with that name, the loop acts only on the first whose agent
            // status is 0, and skips entries whose status is null.
            if (loginPacket.getMasterIP() !=null && !StringUtils.isEmpty(loginPacket.getServerName())){
                String serverName = loginPacket.getServerName();
                List<ServerInfo> serverInfosByServerName = serverInfoMapper.getServerInfoByName(serverName);
                List<ServerInfo> enableServerInfo = serverInfosByServerName.stream().filter(x->x.getEnable().equals("1")).collect(Collectors.toList());
                //遍历当前所有的配置
                for (ServerInfo serverInfo : enableServerInfo) {
                    //获取当前配置的ip获取mysql中对应的数据查询 此次主要查询当前的状态 状态码为0！=1 则认为是下线了
                    Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(serverInfo.getMachineInfo().getIp());
                    if(agent.get("monitorstatus")==null){
                        continue;
                    }
                    Integer monitorstatus = (Integer) agent.get("monitorstatus");
                    if (0 == monitorstatus){
                        // If that first offline entry is the node now logging in, nothing is
                        // retired and the loop stops.
                        if(loginPacket.getIp().equals(serverInfo.getMachineInfo().getIp())){
                            break;
                        }
                        //有的话就修改为删除状态
                        UpdateWrapper<ServerMachine> serverInfoUpdateWrapper = new UpdateWrapper<>();
                        // The offline machine is retired in two steps: its server_machine rows are
                        // disabled by machine id, then its machine_info row is marked deleted by
                        // IP.
                        serverInfoUpdateWrapper.eq("machine_id",serverInfo.getMachineInfo().getId());
                        ServerMachine serverMachine = new ServerMachine();
                        serverMachine.setEnable(0);
                        serverMachineMapper.update(serverMachine, serverInfoUpdateWrapper);
                        UpdateWrapper<MachineInfo> updateAgent = new UpdateWrapper<>();
                        updateAgent.eq("ip",serverInfo.getMachineInfo().getIp());
                        machineInfoMapper.update(MachineInfo.builder().deleted(1).build(),updateAgent);
                        break;
                    }
                }
            }
            // The master's internal IP is stored only when this host has more than one inner IP,
            // none has been recorded yet, and the reported IP is one of them; any failure is
            // printed and does not stop the login.
            if (loginPacket.getRightMasterIP() != null) {
                try {
                    List<String> localIps = IPUtil.getInnerIps();
                    if (localIps.size() > 1) {
                        //判断内网ip是否已经设置 已经设置就不更新
                        String settingIp = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.IP_BEEN_SET);
                        if (StringUtils.isEmpty(settingIp)) {
                            //判断本地内网Ip列表是否包含上传的内网ip
                            if (localIps.contains(loginPacket.getRightMasterIP())) {
                                //当前ip合法 更新系统设置内网ip
                                logger.info("客户端节点[{}]正在加入netty集群，正在反向写入主节点内网ip:{}", loginPacket.getIp(), loginPacket.getRightMasterIP());
                                MonitorSettingManager.getInstance().setLocalIp(loginPacket.getRightMasterIP(), false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            logger.info("客户端节点[{}]正在加入netty集群，数据处理完成",loginPacket.getIp() + "");
            String json = JsonUtil.toJson(new LoginResponsePacket(clientId, loginPacket.getMonitorName()));
            // The reply is JSON bytes in the platform default charset, written as a raw ByteBuf
            // rather than as a packet object.
            ByteBuf byteBuf = Unpooled.copiedBuffer(json.getBytes());
            ctx.writeAndFlush(byteBuf);
            logger.info("客户端节点[{}]正在加入netty集群，代理加入完成",loginPacket.getIp() + "");
        } catch (Exception e) {
            logger.error("Unexpected error occur at JoinClusterRequestHandler at messageReceived, cause:", e);
            // Rethrown after logging so it passes on to the next handler's exceptionCaught, such
            // as DataReciveServerHanlder's, which closes the channel.
            throw e;
        }
    }
    /**
     * 更新ansible connection_hosts 文件
     * @param loginPacket
     */
    public synchronized void updateAnsible(LoginPacket loginPacket) {
        // The path is the Ansible config directory plus connection_hosts. Each line is
        // space-separated, with the IP as its first token and ansible_ssh_pass as the token at
        // index 4, matching the layout builderWriterToFile writes.
        String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);
        List<String> contents = new ArrayList<>();
        File file = new File(hostsFileName);
        // When the file is missing, it is created and the single new line is written from an empty
        // list.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            builderWriterToFile(loginPacket,hostsFileName,contents);
        } else {
            contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
            for (String content : contents) {
                String[] s = content.split(" ");
                // Only the first line whose first token equals the agent IP is rewritten, and the
                // method returns right away, so the list is never iterated again after being
                // changed.
                if (StringUtils.equals(loginPacket.getIp(), s[0].trim())) {
                    // Each single quote in the password becomes quote, backslash, quote, quote, so
                    // ab'c is written as 'ab'\''c' and stays one quoted shell word.
                    s[4] = "ansible_ssh_pass='" + StringUtils.replace(loginPacket.getPassWord(), "'", "'\\''") + "'";
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String s1 : s) {
                        stringBuilder.append(s1 +" ");
                    }
                    // Removing and then appending moves the updated line to the end of the file,
                    // and every rebuilt token, including the last, is followed by a space.
                    contents.remove(content);
                    contents.add(stringBuilder.toString());
                    try {
                        FileUtil.writeToFile(hostsFileName, contents);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            // No line matched, so a new line for this IP is appended and the file is written with
            // it.
            builderWriterToFile(loginPacket,hostsFileName,contents);
            try {
                FileUtil.writeToFile(hostsFileName, contents);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Appends one inventory line built from the packet to contents, then writes the whole list to
     * the given path; an IOException is printed, not propagated.
     */
    private void builderWriterToFile(LoginPacket loginPacket, String hostsFileName, List<String> contents) {
        StringBuilder hostsTxt = new StringBuilder();
        hostsTxt.append(loginPacket.getIp()).append(" ");
        hostsTxt.append("ansible_host=").append("'" + loginPacket.getIp() + "'" + " ");
        // The user is always root and the port 22, and every value except the transfer method is
        // single-quoted.
        hostsTxt.append("ansible_user=").append("'" + "root" + "'" + " ");
        hostsTxt.append("ansible_port=").append("'" + 22 + "'" + " ");
        hostsTxt.append("ansible_ssh_pass=").append("'" + StringUtils.replace(loginPacket.getPassWord(), "'", "'\\''") + "'" + " ");
        // Host key checking is turned off for these SSH connections, and files are copied with
        // scp.
        hostsTxt.append("ansible_ssh_common_args='-o StrictHostKeyChecking=no' ansible_ssh_transfer_method=scp");
        contents.add(hostsTxt.toString());
        try {
            FileUtil.writeToFile(hostsFileName, contents);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
