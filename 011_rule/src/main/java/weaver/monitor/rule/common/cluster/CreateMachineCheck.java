package weaver.monitor.rule.common.cluster;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.IPUtil;

/**
 * 资源中心添加机器前的检测：地址格式、是否已添加、端口（默认 ssh 的 22）是否连得上
 */
public class CreateMachineCheck {

    private static final int CONNECT_TIMEOUT = 3000;

    public Object CreateSingleMachineCheck(Map<String, Object> requestBody, String token) {
        String ip = StringUtils.trimToEmpty((String) requestBody.get("ip"));
        if (!IPUtil.isIp(ip, false)) {
            return result(false, "IP格式不正确: " + ip);
        }
        if (MachineInfoManager.getInstance().getEnableMachineIdByIp(ip) != null) {
            return result(false, "机器已存在: " + ip);
        }
        Object portValue = requestBody.get("port");
        int port = portValue == null || StringUtils.isBlank(portValue.toString()) ? 22 : Integer.parseInt(portValue.toString());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        } catch (Exception e) {
            return result(false, "无法连接 " + ip + ":" + port);
        }
        return result(true, "检测通过");
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
