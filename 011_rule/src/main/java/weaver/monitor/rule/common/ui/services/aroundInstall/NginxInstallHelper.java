package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * One more nginx for the install: placed on another machine of the finished task, installed as
 * the around services are, with the conf.d of the nginx in use.
 */
public class NginxInstallHelper {

    /** "" when the machine of ip runs the new nginx, else why not */
    public String extend(String ip) throws InterruptedException {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        Map<String, Object> nginx = ServerMachineManager.getInstance().getByServerName("nginx");
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (machine == null || nginx == null || taskId == null) {
            return "机器、已安装的nginx或安装任务不存在";
        }
        if (ServerMachineManager.getInstance().queryByServerName("nginx").stream().anyMatch(m -> machine.getId().equals(m.get("machine_id")))) {
            return ip + "上已有nginx";
        }
        String installPath = (String) nginx.get("installPath");
        String id = UUID.randomUUID().toString();
        SpringContextUtil.getBean(JdbcTemplate.class).update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, "
                + "enable, server_port, install_path, create_time) values (?, 'around_server', 'nginx', ?, 0, ?, 0, 1, ?, ?, ?)", id,
                machine.getId(), taskId, nginx.get("serverPort"), installPath, new Timestamp(System.currentTimeMillis()));
        if (!new InstallAroundService().installByJava(taskId)) {
            SpringContextUtil.getBean(JdbcTemplate.class).update("delete from server_machine where id = ? and status <> 4", id);
            return ip + "上nginx安装失败";
        }
        // conf.d of the nginx in use, packed on its machine and unpacked into the new one
        File pack = new File(RuntimeUtil.getTmpPath(), "nginx-conf.d.tar.gz");
        pack.delete();
        String tar = "tar czf " + pack.getAbsolutePath() + " -C " + InstallBaseService.shellQuote(installPath) + " conf.d";
        if (MachineInfoManager.getInstance().isMasterMonitor((String) nginx.get("machineId"))) {
            XcShellUtils.doLinuxShellLocal(tar);
        } else {
            String remote = "/tmp/" + pack.getName();
            XcShellUtils.doLinuxShellRemote((String) nginx.get("ip"), "rm -f " + remote + " && " + tar.replace(pack.getAbsolutePath(), remote));
            XcShellUtils.getFileFromRemote((String) nginx.get("ip"), remote, pack.getParent());
        }
        if (!pack.isFile() || !XcShellUtils.sendFileRemote(ip, pack.getAbsolutePath(), installPath)) {
            return "nginx配置复制失败";
        }
        XcShellUtils.doLinuxShellRemote(ip, "cd " + InstallBaseService.shellQuote(installPath) + " && tar xzf " + pack.getName() + " && rm -f " + pack.getName()
                + " && ./sbin/nginx -s reload -p " + InstallBaseService.shellQuote(installPath + "/"));
        pack.delete();
        return "";
    }
}
