package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The memory settings (xms, xmx) of a service in its start script (bin/catalina.sh): the
 * -Xms/-Xmx options of its JAVA_OPTS.
 */
public class ConfigManageService {

    private static final ConfigManageService INSTANCE = new ConfigManageService();

    public static ConfigManageService getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the option (xms or xmx) to value (e.g. 2048m) in the script at filePath on the machine
     * of ip: replaced where the script has it, else added as a JAVA_OPTS line after the first
     * line. configName, value, filePath and success.
     */
    public Map<String, Object> modifyConfigByPath(String configName, String value, String filePath, String ip) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("configName", configName);
        result.put("value", value);
        result.put("filePath", filePath);
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        String content = machineId == null ? null : RemoteFileUtil.read(filePath, machineId);
        if (content == null) {
            result.put("success", false);
            return result;
        }
        String option = "-X" + configName.substring(1);
        Matcher m = Pattern.compile(Pattern.quote(option) + "\\d+[kKmMgG]?").matcher(content);
        if (m.find()) {
            content = m.replaceAll(Matcher.quoteReplacement(option + value));
        } else {
            int cut = content.indexOf('\n') + 1;
            content = content.substring(0, cut) + "JAVA_OPTS=\"$JAVA_OPTS " + option + value + "\"\n" + content.substring(cut);
        }
        result.put("success", RemoteFileUtil.writeToFilePreservePermissions(filePath, content, machineId));
        return result;
    }

    /** the xms and xmx of the service's start script: configName and value each */
    public List<Map<String, String>> getValueByServer(String serverId) {
        List<Map<String, String>> configs = new ArrayList<>();
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (servers == null || servers.isEmpty()) {
            return configs;
        }
        ServerInfo server = servers.get(0);
        String content = RemoteFileUtil.read(server.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh", server.getMachineId());
        for (String name : new String[]{"xms", "xmx"}) {
            Matcher m = Pattern.compile("-X" + name.substring(1) + "(\\d+[kKmMgG]?)").matcher(content == null ? "" : content);
            if (m.find()) {
                Map<String, String> config = new LinkedHashMap<>();
                config.put("configName", name);
                config.put("value", m.group(1));
                configs.add(config);
            }
        }
        return configs;
    }
}
