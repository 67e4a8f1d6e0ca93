package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * The around services of a task (server_machine rows of type around_server: nginx, redis,
 * elasticsearch...): the choice of their machines, and their install on them, each from its
 * package package/around/&lt;service&gt;.zip whose install.sh prints true; an installed one is
 * registered in around_server.
 */
public class InstallAroundService extends InstallBaseService {

    /**
     * The around services of the task (else those in use), each with its machines:
     * serverName, machineList [machineId, ip, port, installPath].
     */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if ("around_server".equals(row.get("server_type"))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            rows = jdbcTemplate.queryForList("select sm.*, mi.ip as ip from server_machine sm left join machine_info mi on sm.machine_id = mi.id "
                    + "where sm.server_type = 'around_server' and sm.deleted = 0 and sm.enable = 1 order by sm.create_time");
        }
        Map<String, Map<String, Object>> services = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> service = services.computeIfAbsent((String) row.get("server_name"), name -> {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("serverName", name);
                s.put("machineList", new ArrayList<Map<String, Object>>());
                return s;
            });
            Map<String, Object> machine = new LinkedHashMap<>();
            machine.put("machineId", row.get("machine_id"));
            machine.put("ip", row.get("ip"));
            machine.put("port", row.get("server_port"));
            machine.put("installPath", row.get("install_path"));
            ((List<Map<String, Object>>) service.get("machineList")).add(machine);
        }
        return new ArrayList<>(services.values());
    }

    /**
     * Keeps the chosen machines of the task's around services (aroundServerList: serverName,
     * targetMachineId comma-joined, installPath, port): they replace the task's rows of those
     * services, and the choice is saved as around_server_select.json of the task.
     */
    public Object aroundServerSelect(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        List<Map<String, Object>> aroundServerList = (List<Map<String, Object>>) requestBody.get("aroundServerList");
        if (StringUtils.isBlank(taskId) || aroundServerList == null) {
            return HttpResponse.createInstance(false);
        }
        for (Map<String, Object> around : aroundServerList) {
            String serverName = (String) around.get("serverName");
            jdbcTemplate.update("update server_machine set deleted = 1 where task_id = ? and server_name = ? and server_type = 'around_server'",
                    taskId, serverName);
            for (String machineId : java.util.Objects.toString(around.get("targetMachineId"), "").split(",")) {
                if (StringUtils.isBlank(machineId)) {
                    continue;
                }
                jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, server_port, "
                        + "install_path, create_time) values (?, 'around_server', ?, ?, 0, ?, 0, 1, ?, ?, ?)", UUID.randomUUID().toString(), serverName,
                        machineId.trim(), taskId, around.get("port") == null ? null : String.valueOf(around.get("port")),
                        StringUtils.defaultIfBlank((String) around.get("installPath"), "/opt/weaver") + File.separator + serverName,
                        new Timestamp(System.currentTimeMillis()));
            }
        }
        File select = new File(new File(InstallConfigUtil.getConfigPath(taskId)).getParentFile(), taskId + File.separator + "around_server_select.json");
        select.getParentFile().mkdirs();
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(select, JSON.toJSONString(requestBody), "UTF-8");
        } catch (Exception e) {
            writeErrorLog("保存周边服务选择失败：", e);
            return HttpResponse.createInstance(false);
        }
        return HttpResponse.createInstance(true);
    }

    /** installs the task's around services through the robots (XC) */
    public boolean installByJava(String taskId) throws InterruptedException {
        return install(taskId, "java");
    }

    /** installs the task's around services where no XC deploy is: the same install, registered as ansible's */
    public boolean installByAnsible(String taskId) throws InterruptedException {
        return install(taskId, "ansible");
    }

    private boolean install(String taskId, String installType) throws InterruptedException {
        boolean ok = true;
        for (Map<String, Object> row : ServerMachineManager.getInstance().getServerMachineList(taskId)) {
            if (!"around_server".equals(row.get("server_type")) || "4".equals(String.valueOf(row.get("status")))) {
                continue;
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("周边安装被中断");
            }
            String serverName = (String) row.get("server_name");
            String machineId = (String) row.get("machine_id");
            String installPath = (String) row.get("install_path");
            boolean installed = sendFile(machineId, serverName + ".zip", InstallConstant.PACKAGE_PATH + "around", installPath)
                    && exShellByStrings(machineId, (String) row.get("ip"), LOG_MARK, "unzip -o -q " + shellQuote(serverName + ".zip") + " && sh install.sh "
                    + (StringUtils.isEmpty((String) row.get("server_port")) ? "" : shellQuote((String) row.get("server_port"))), serverName, installPath).trim().endsWith("true");
            ServerMachineManager.getInstance().updateStatus((String) row.get("id"), installed ? 4 : 5);
            if (installed) {
                // install.sh leaves install.properties on the service's machine: another machine's is read through its robot
                String properties = installPath + File.separator + "install.properties";
                jdbcTemplate.update("insert into around_server(id, type, ip, port, password, machine_id, install_type, deleted) values (?, ?, ?, ?, ?, ?, ?, 0)",
                        UUID.randomUUID().toString(), serverName, row.get("ip"), row.get("server_port"),
                        MachineInfoManager.getInstance().isMasterMonitor(machineId) ? PropUtil.getProperties(properties, "password")
                                : RemoteFileUtil.getPropValue(properties, "password", (String) row.get("ip")), machineId, installType);
            }
            writeLog(serverName + "周边安装" + (installed ? "成功" : "失败") + "：" + row.get("ip"));
            ok &= installed;
        }
        return ok;
    }

    /**
     * The IM's entries of the nginx on ip: the task's weaver-im nodes (IM_SERVERS ip:port,
     * comma-joined) and the nginx's own ip.
     */
    public void setIMconfig(String taskId, String ip, Map<String, Object> propMap) {
        List<String> servers = new ArrayList<>();
        for (Map<String, Object> im : ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im")) {
            servers.add(im.get("ip") + ":" + im.get("server_port"));
        }
        propMap.put("NGINX_IP", ip);
        propMap.put("IM_SERVERS", String.join(",", servers));
    }

    /**
     * Makes the nginx configs of the machine from the templates of package/ansible-nginx/
     * weaver.nginx/templates: each {{ KEY }} gets the value of nginx.yml, the result goes to
     * result/&lt;machineId&gt;/; true when every template was made.
     */
    public boolean setNginxConfigByJava(String machineId) {
        File base = new File(InstallConstant.PACKAGE_PATH + "ansible-nginx", "weaver.nginx");
        File[] templates = new File(base, "templates").listFiles(File::isFile);
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (templates == null || templates.length == 0 || machine == null) {
            writeLog("nginx模板不存在：" + base);
            return false;
        }
        Properties values = PropUtil.getProperties(new File(base.getParentFile(), "nginx.yml"));
        File result = new File(base, "result" + File.separator + machineId);
        result.mkdirs();
        try {
            for (File template : templates) {
                String content = org.apache.commons.io.FileUtils.readFileToString(template, "UTF-8");
                for (String key : values.stringPropertyNames()) {
                    content = content.replaceAll("\\{\\{\\s*" + java.util.regex.Pattern.quote(key) + "\\s*\\}\\}",
                            java.util.regex.Matcher.quoteReplacement(values.getProperty(key)));
                }
                org.apache.commons.io.FileUtils.writeStringToFile(new File(result, template.getName().replaceAll("\\.j2$", "")), content, "UTF-8");
            }
            return true;
        } catch (Exception e) {
            writeErrorLog("生成nginx配置失败：", e);
            return false;
        }
    }
}
