package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.server.ServerPluginIT.file;
import static weaver.monitor.robot.server.ServerPluginIT.path;
import static weaver.monitor.robot.server.ServerRobot.*;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import weaver.monitor.robot.core.util.UtilProperties;

/**
 * The rules, branches and error paths the server plugin's actions and jobs rest on.
 */
class ServerRulesIT {

    @Test
    void requestErrorsAnswerWithAStatusAndAMessage() throws Exception {
        assertEquals("decrypt action error", post("CPU", "=action", "CPU").getString("msg"));
        assertEquals("The Action : NoSuchAction is not supported", post("NoSuchAction").getString("msg"));
        assertEquals("参数解密失败", post("checkFileAccess", "=filePath", "/plain/path").getString("msg"));
        assertEquals(0, post("fileList", "path", path("none")).getIntValue("status"));
        assertEquals(0, post("deleteFile", "path", path("none")).getIntValue("status"));
        assertEquals(false, ((JSONObject) post("checkFileAccess", "filePath", path("none")).get("data")).getBoolean("exists"));
        String xml = file("rules/server.xml", "<Server port=\"8005\"><Connector port=\"8080\"/></Server>").getPath();
        for (String[] missing : new String[][]{{xml, "Engine"}, {path("rules/none.xml"), "Server"}}) {
            JSONObject answer = post("getTomcatXmlAttribute", "contextXmlPath", missing[0], "tagName", missing[1], "attributeName", "port");
            assertEquals("获取失败", answer.getString("msg"));
        }
        assertEquals("获取失败", post("getTomcatXmlTag", "contextXmlPath", xml, "tagName", "Connector", "attributeName", "port",
                "attributeValue", "9999").getString("msg"));
        assertEquals("入参为空，请检查入参", post("EXEC_SCRIPT_INSTALL", "shellPath", "sh x.sh").get("data"));
    }

    @Test
    void arthasProcessesPastTheirLifeAreKilled() throws Exception {
        Process arthas = new ProcessBuilder("sh", "-c", "read line", "arthas-boot").start();
        UtilProperties properties = UtilProperties.getInstance();
        try {
            properties.setProperty("arthasAutoKill", "0");
            properties.setProperty("arthasMaxLiveMinutes", "0");
            trigger("jobArthasKillServer");
            assertFalse(arthas.waitFor(3, TimeUnit.SECONDS));
            properties.setProperty("arthasAutoKill", "1");
            trigger("jobArthasKillServer");
            assertTrue(arthas.waitFor(30, TimeUnit.SECONDS));
            assertEquals(137, arthas.exitValue());
        } finally {
            properties.remove("arthasAutoKill");
            properties.remove("arthasMaxLiveMinutes");
            arthas.destroyForcibly();
        }
    }

    @Test
    void nginxLogsAreArchivedOnlyWhenOnAndPastTheLimit() throws Exception {
        int from = RECEIVED.size();
        new StdSchedulerFactory().getScheduler().triggerJob(new JobKey("jobScanApp", "e-monitor-robot-core"));
        awaitData(from, "RobotScanServerInfoHandler");
        File log = file("nginx/logs/error.log", "error");
        String[] setting = {"fileName", "e-monitor-robot", "operation", "update", "propMap"};
        post("configAction", ServerPluginIT.concat(setting, "{\"nginxLogArchive\":\"0\",\"nginxLogArchiveMaxSizeMB\":\"0\"}"));
        trigger("jobNginxLogArchiverBySize");
        Thread.sleep(2000);
        assertEquals(5, log.length());
        post("configAction", ServerPluginIT.concat(setting, "{\"nginxLogArchive\":\"1\",\"nginxLogArchiveMaxSizeMB\":\"1\"}"));
        trigger("jobNginxLogArchiverBySize");
        Thread.sleep(2000);
        assertEquals(5, log.length());
    }

    @Test
    void reloadingThePluginReplacesItsJobs() throws Exception {
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        JobKey collect = new JobKey("jobCollectServer", PLUGIN);
        ClassLoader before = scheduler.getJobDetail(collect).getJobClass().getClassLoader();
        File jar = new File(HOME, "plugins/" + PLUGIN).listFiles((dir, name) -> name.endsWith(".jar"))[0];
        jar.setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("OK", post("CHECK").get("data"));
        assertNotSame(before, scheduler.getJobDetail(collect).getJobClass().getClassLoader());
        assertEquals(6, scheduler.getJobKeys(GroupMatcher.jobGroupEquals(PLUGIN)).size());
        int from = RECEIVED.size();
        trigger("jobCollectServer");
        awaitData(from, "CpuPacketHandler");
    }
}
