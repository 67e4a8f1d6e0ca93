package weaver.monitor.rule.common.ui.systemMigration;

import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The cluster IP change of a microservice install over HTTP from the monitor's start, through
 * MigrationControl's changeIp* ops: the environment check, the source IPs, the change of the Nacos
 * configs (stand-in), the nginx conf.d of a robot's machine (reloaded with the tree's own
 * sbin/nginx), a gateway's regist.sh on the monitor's machine and /etc/hosts, its status, and the
 * rollback of all of them. /etc/hosts is put back.
 */
@DisabledOnOs(OS.WINDOWS)
class IpChangeIT extends UiMonitor {

    private static final String OLD = "10.1.1.1";
    private static final String NEW = "10.2.2.2";

    /** the nginx reload goes through the robot's e10 plugin */
    @Override
    protected String[] robotPlugins() {
        return new String[]{"e-monitor-robot-server", "e-monitor-robot-e10"};
    }

    @Test
    void changeStatusAndRollback() throws Exception {
        ruleUiLoaded();
        String token = signIn("admin", "Monitor@2026");
        startNacos();
        nacosPublish("weaver-gateway.properties", "redis.host=" + OLD + "\n");
        String robotIp = startRobot();
        Path tree = Files.createTempDirectory(HOME, "install");
        Path conf = tree.resolve("nginx/conf.d/e10.conf");
        Path regist = tree.resolve("gateway/script/regist.sh");
        Files.createDirectories(conf.getParent());
        Files.createDirectories(regist.getParent());
        Files.createDirectories(tree.resolve("nginx/sbin"));
        Files.writeString(conf, "upstream nacos { server " + OLD + ":20000; }\n");
        Files.writeString(regist, "curl http://" + OLD + ":20000/nacos\n");
        Files.writeString(tree.resolve("nginx/sbin/nginx"), "#!/bin/sh\necho \"$@\" >> " + tree.resolve("nginx/reloads") + "\n");
        tree.resolve("nginx/sbin/nginx").toFile().setExecutable(true);
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values"
                + " ('it-nginx', 'nginx', 'around_server', ?, ?, '1'), ('it-gateway', 'weaver-gateway', 'E10_MICRO', ?, ?, '1')",
                MachineInfoManager.getInstance().getMachineIdByIp(robotIp), tree.resolve("nginx").toString(),
                MachineInfoManager.MASTER_MACHINE_ID, tree.resolve("gateway").toString());
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted, deploy) values ('it-micro', 'it-micro', 4, 0, 'micro')");
        Files.writeString(HOME.resolve("app/config/changeIpCheck.properties"), "rollback=true\n");
        Path hosts = Paths.get("/etc/hosts");
        String keptHosts = Files.readString(hosts);
        Files.writeString(hosts, keptHosts + OLD + " ipchange-it\n" + OLD + "1 ipchange-other\n");
        try {
            assertEquals("success", post("/cp/changeIpCheckEnv.json", Map.of("deployMode", "micro"), token).getString("data"));
            assertTrue(post("/cp/changeIpGetSourceIp.json", Map.of(), token).getJSONArray("data").contains(OLD));

            JSONObject changed = post("/cp/changeIpStartChange.json", Map.of("pageMsgStr", OLD + ":" + NEW, "deployMode", "micro"), token);
            assertEquals("success", changed.getString("data"), changed::toJSONString);
            assertEquals("redis.host=" + NEW + "\n", nacos("GET", "group=DEFAULT_GROUP&dataId=weaver-gateway.properties"));
            assertTrue(Files.readString(conf).contains(NEW + ":20000") && Files.readString(tree.resolve("nginx/reloads")).contains("-s reload"));
            assertTrue(Files.readString(regist).contains(NEW) && Files.readString(hosts).contains(NEW + " ipchange-it"));
            assertTrue(Files.readString(hosts).contains("\n" + OLD + "1 ipchange-other"), "a longer address is left alone");
            JSONObject status = post("/cp/changeIpGetStatus.json", Map.of(), token).getJSONObject("data");
            assertTrue(status.getBooleanValue("finished") && status.getBooleanValue("success"), status::toJSONString);

            assertEquals("success", post("/cp/changeIpRollback.json", Map.of(), token).getString("data"));
            assertEquals("redis.host=" + OLD + "\n", nacos("GET", "group=DEFAULT_GROUP&dataId=weaver-gateway.properties"));
            assertTrue(Files.readString(conf).contains(OLD + ":20000") && Files.readString(regist).contains(OLD));
            assertTrue(Files.readString(hosts).contains(OLD + " ipchange-it"));
        } finally {
            Files.writeString(hosts, keptHosts);
            for (File bak : new File("/etc").listFiles((dir, name) -> name.startsWith("hosts.changeIpBak."))) {
                Files.delete(bak.toPath());
            }
        }
    }
}
