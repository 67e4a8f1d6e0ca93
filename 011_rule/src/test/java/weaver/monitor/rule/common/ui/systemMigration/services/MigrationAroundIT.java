package weaver.monitor.rule.common.ui.systemMigration.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The migration's around install (MigrationAroundService.inserIntoBasicDataByInstallAPI of
 * rule-ui's cluster, as MigrationControl and the migration's main flow call it): the task's
 * duplicate server_machine rows are cleared, each around service chosen for the task is installed
 * from its package on its machine (here the monitor's own) and registered in around_server; a
 * service whose package is missing fails the install and its row. The install page's
 * fixInstallAround installs a task's around services over HTTP.
 */
class MigrationAroundIT extends UiMonitor {

    @Test
    void theTasksAroundServicesAreInstalledAndRegistered() throws Exception {
        aroundPackage("cache");
        placeAround("a1", "t1", "cache", 0);
        placeAround("a2", "t1", "cache", 1);
        placeAround("a3", "t1", "cache", 2);

        assertEquals(true, install("t1"));
        assertEquals("a3 4 1", jdbcTemplate.queryForObject("select id || ' ' || status || ' ' || "
                + "(select count(*) from around_server where type = 'cache' and password = 'pw6379' and deleted = 0) from server_machine "
                + "where deleted = 0 and server_name = 'cache'", String.class));

        placeAround("b1", "t2", "queue", 3);
        assertEquals(false, install("t2"));
        assertEquals(5, jdbcTemplate.queryForObject("select status from server_machine where id = 'b1'", Integer.class));

        // an install path with a space
        aroundPackage("mail");
        placeAround("c1", "t4", "mail", 5);
        jdbcTemplate.update("update server_machine set install_path = ? where id = 'c1'", HOME.resolve("around install/mail").toString());
        assertEquals(true, install("t4"));
        assertEquals(4, jdbcTemplate.queryForObject("select status from server_machine where id = 'c1'", Integer.class));
    }

    @Test
    void theFixOperationInstallsTheTasksAroundService() throws Exception {
        aroundPackage("search");
        placeAround("f1", "t3", "search", 4);
        ruleUiLoaded();
        // served, it answers nothing (no 404)
        assertNull(op("fixInstallAround.json", Map.of("taskId", "t3")));
        assertEquals("4 1", jdbcTemplate.queryForObject("select status || ' ' || (select count(*) from around_server where type = 'search' "
                + "and password = 'pw6379' and deleted = 0) from server_machine where id = 'f1'", String.class));
    }

    /** The around service's package (package/around/name.zip): its install.sh keeps the password. */
    private static void aroundPackage(String name) throws Exception {
        Path around = Files.createDirectories(HOME.resolve("package/around"));
        Path pack = Files.createTempDirectory(HOME, "pack");
        Files.writeString(pack.resolve("install.sh"), "echo password=pw$1 > install.properties\necho true\n");
        assertEquals(0, new ProcessBuilder("zip", "-q", "-j", around.resolve(name + ".zip").toString(), pack.resolve("install.sh").toString())
                .start().waitFor());
    }

    private void placeAround(String id, String taskId, String serverName, int minute) {
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, server_port, install_path, "
                + "create_time) values (?, 'around_server', ?, ?, 0, ?, 0, 1, '6379', ?, dateadd('MINUTE', ?, timestamp '2026-01-01 00:00:00'))", id,
                serverName, MachineInfoManager.MASTER_MACHINE_ID, taskId, HOME.resolve("around-install/" + serverName).toString(), minute);
    }

    private static Object install(String taskId) throws Exception {
        ruleUiLoaded();
        Class<?> service = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.systemMigration.services.MigrationAroundService");
        return service.getMethod("inserIntoBasicDataByInstallAPI", String.class).invoke(service.getDeclaredConstructor().newInstance(), taskId);
    }
}
