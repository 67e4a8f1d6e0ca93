package weaver.monitor.rule.common.ui.services.aroundService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * TomcatUpgrader (rule-ui) upgrades the Tomcat of an E10 service on a robot's
 * machine from a package uploaded to the monitor: the service is stopped, the package sent to the
 * robot, which swaps the Tomcat keeping the service's webapps, catalina.sh and ports and leaves the
 * old tree in tomcat-update-bak, and the service is started again.
 */
class TomcatUpgradeIT extends UiMonitor {

    static {
        try {
            Files.writeString(HOME.resolve("app/config/param.properties"), "update-tomcat=1\n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path file(Path path, String content) throws Exception {
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    @Test
    void theServicesTomcatIsSwappedOnItsRobotAndTheServiceStartedAgain() throws Exception {
        String ip = startRobot();
        ruleUiLoaded();
        Path node = HOME.resolve("e10/weaver-demo-service");
        file(node.resolve("bin/catalina.sh"), "#!/bin/sh\r\nJAVA_OPTS=-Xmx2g\r\n");
        file(node.resolve("bin/startup.sh"), "exit 0\n");
        file(node.resolve("bin/shutdown.sh"), "exit 0\n");
        file(node.resolve("conf/server.xml"), "<Server port=\"8105\"><Service><Connector port=\"8180\" protocol=\"HTTP/1.1\"/></Service></Server>");
        file(node.resolve("webapps/ROOT/index.jsp"), "app");
        Path pkg = HOME.resolve("pkg");
        file(pkg.resolve("tomcat/bin/startup.sh"), "touch started\n");
        file(pkg.resolve("tomcat/bin/shutdown.sh"), "exit 0\n");
        file(pkg.resolve("tomcat/lib/catalina.jar"), "9.0.99");
        file(pkg.resolve("tomcat/conf/server.xml"), "<Server port=\"8005\"><Service><Connector port=\"8080\" protocol=\"HTTP/1.1\"/></Service></Server>");
        Files.createDirectories(HOME.resolve("temp/tomcat-update"));
        assertEquals(0, new ProcessBuilder("tar", "-czf", HOME.resolve("temp/tomcat-update/tomcat.tar.gz").toString(), "-C", pkg.toString(), "tomcat")
                .start().waitFor());
        String machineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, ip);
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable, server_port) values "
                + "('demo-1', 'weaver-demo-service', 'E10_MICRO', ?, ?, '1', ?)", machineId, node.toString(), String.valueOf(freePort()));

        Object upgrader = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.services.aroundService.impl.TomcatUpgrader").getConstructor().newInstance();
        upgrader.getClass().getMethod("checkEnvironment").invoke(upgrader);
        InvocationTargetException missing = assertThrows(InvocationTargetException.class,
                () -> upgrader.getClass().getMethod("upgradeMiddleware", String.class, String.class).invoke(upgrader, "none.tar.gz", "upgrade-page"));
        assertTrue(missing.getCause().getMessage().startsWith("升级包文件不存在"), missing.getCause().getMessage());
        upgrader.getClass().getMethod("upgradeMiddleware", String.class, String.class).invoke(upgrader, "tomcat.tar.gz", "upgrade-page");

        assertEquals("9.0.99", Files.readString(node.resolve("lib/catalina.jar")));
        assertEquals("app", Files.readString(node.resolve("webapps/ROOT/index.jsp")));
        assertEquals("#!/bin/sh\nJAVA_OPTS=-Xmx2g\n", Files.readString(node.resolve("bin/catalina.sh")));
        String xml = Files.readString(node.resolve("conf/server.xml"));
        assertTrue(xml.contains("port=\"8105\"") && xml.contains("port=\"8180\""), xml);
        try (var backups = Files.list(HOME.resolve("e10/tomcat-update-bak"))) {
            assertEquals("app", Files.readString(backups.findFirst().orElseThrow().resolve("weaver-demo-service/webapps/ROOT/index.jsp")));
        }
        await(() -> Files.exists(node.resolve("started")), 30, "service not started again");

        // the monitor's own machine has no robot here, so its service cannot be stopped: the one that stopped starts again
        Files.delete(node.resolve("started"));
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable, server_port) values "
                + "('stuck-1', 'weaver-stuck-service', 'E10_MICRO', ?, ?, '1', ?)", MachineInfoManager.MASTER_MACHINE_ID,
                HOME.resolve("e10/weaver-stuck-service").toString(), String.valueOf(freePort()));
        InvocationTargetException stuck = assertThrows(InvocationTargetException.class,
                () -> upgrader.getClass().getMethod("upgradeMiddleware", String.class, String.class).invoke(upgrader, "tomcat.tar.gz", "upgrade-page"));
        assertTrue(stuck.getCause().getMessage().contains("weaver-stuck-service"), stuck.getCause().getMessage());
        await(() -> Files.exists(node.resolve("started")), 30, "stopped service not started again");
    }
}
