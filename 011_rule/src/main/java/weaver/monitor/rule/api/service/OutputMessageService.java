package weaver.monitor.rule.api.service;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.ContainerUtil;

/**
 * The platform's data handed to other modules of the system: the security service's host list,
 * and the data files the data model, the cloud store and the contract module read
 * (app/data/api/&lt;name&gt;.json of the monitor).
 */
public class OutputMessageService {
    private static final Logger logger = Logger.getLogger(OutputMessageService.class);

    /** the key of the security service's config that lists the platform's hosts */
    public static final String SECURITY_HOST_KEY = "weaver.security.host.list";

    /** A container deployment pushes no data. */
    public static boolean isDockerEnv() {
        return ContainerUtil.isContainerDeploy();
    }

    /**
     * Writes the IPs of the enabled machines into the security service's config (its real name
     * where the license renamed it), so it accepts requests from every node of the platform.
     */
    public static boolean writerSecuritHostAndRefListReal(String serviceName) {
        Set<String> hosts = new LinkedHashSet<>();
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            hosts.add(machine.getIp());
        }
        String dataId = serviceName + ".properties";
        String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
        if (content == null) {
            logger.info("安全服务配置不存在, 不推送白名单: " + dataId);
            return false;
        }
        return NacosUtil.publish(NacosUtil.DEFAULT_GROUP, dataId, MigrationMicroservice.setProperty(content, SECURITY_HOST_KEY, String.join(",", hosts)));
    }

    /** Every service with its machine and its config-center properties, for the data model. */
    public static void AllServerNacosMsgToDataModel() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ServerInfo info : servers()) {
            Map<String, Object> row = row(info);
            row.put("config", NacosUtil.getAllConfigByDataId(info.getServerName() + ".properties"));
            rows.add(row);
        }
        write("dataModel", rows);
    }

    /** The ecode service's nodes, for the cloud store. */
    public static void getEcodeServiceNeedData() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ServerInfo info : servers()) {
            if (StringUtils.containsIgnoreCase(info.getServerName(), "ecode")) {
                rows.add(row(info));
            }
        }
        write("ecode", rows);
    }

    /** The ebuilder services' nodes, for the contract module. */
    public static void ebuilderServiceData() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ServerInfo info : servers()) {
            if (ServiceUtil.isEbService(info.getServerName())) {
                rows.add(row(info));
            }
        }
        write("ebuilder", rows);
    }

    private static List<ServerInfo> servers() {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        return servers == null ? new ArrayList<>() : servers;
    }

    private static Map<String, Object> row(ServerInfo info) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("serverName", info.getServerName());
        row.put("ip", info.getMachineInfo() == null ? null : info.getMachineInfo().getIp());
        row.put("port", info.getServerport());
        row.put("installPath", info.getInstallPath());
        return row;
    }

    private static void write(String name, Object data) throws Exception {
        File file = new File(RuntimeUtil.getWebAppRootPath(), "data" + File.separator + "api" + File.separator + name + ".json");
        FileUtils.writeStringToFile(file, JSON.toJSONString(data), StandardCharsets.UTF_8);
    }
}
