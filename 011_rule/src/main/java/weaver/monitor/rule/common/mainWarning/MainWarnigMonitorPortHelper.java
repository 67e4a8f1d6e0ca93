package weaver.monitor.rule.common.mainWarning;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.springframework.core.env.Environment;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.util.SpringContextUtil;

/**
 * Whether the port the robots join the monitor on (core.netty.port) takes connections.
 */
public class MainWarnigMonitorPortHelper {

    private static final int TIMEOUT = 3000;

    /**
     * A main warning when the port takes no connection, else null.
     */
    public static MainWarningVO check() {
        String port = SpringContextUtil.getBean(Environment.class).getProperty("core.netty.port");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), TIMEOUT);
            return null;
        } catch (Exception e) {
            MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
            return MainWarningVO.builder()
                    .IP(local == null ? "127.0.0.1" : local.getIp())
                    .warn_name("运维平台" + port + "端口不通")
                    .EVENT_DESC("运维平台" + port + "端口无法连接，代理无法连接运维平台: " + e.getMessage())
                    .INFO_TIME(System.currentTimeMillis())
                    .build();
        }
    }
}
