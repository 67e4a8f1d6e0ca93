package weaver.monitor.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.base.ScanAppRule;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroup;
import weaver.monitor.robot.core.config.DockerConfig;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * The rules the robot's start, plugin loading and service discovery rest on.
 */
class RobotRulesTest {

    static {
        RobotTestHome.HOME.getName();
    }

    @Test
    void pluginLoadingAndAes() throws Exception {
        File noInit = Files.createTempDirectory(RobotTestHome.HOME.toPath(), "plugin").toFile();
        FileUtils.writeStringToFile(new File(noInit, "p.properties"), "monitor.robot.plugin.id=no-init\n", StandardCharsets.UTF_8);
        LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(noInit);
        assertNull(LoaderRobotClassLoaderContainer.getInstance().get("no-init"));
        assertNull(LoaderRobotClassLoaderContainer.getInstance().executePluginMethod("no-init", null));

        assertEquals("e10", AESCoder.decrypt(RobotTestHome.encrypt("e10"), RobotTestHome.SALT));
        assertEquals("", AESCoder.decrypt("", RobotTestHome.SALT));
        assertNull(AESCoder.decrypt(null, RobotTestHome.SALT));
    }

    @Test
    void dockerConfigAddsTheRebootLinesOfTheHomeOnlyOnTheFirstStart() throws Exception {
        File crontab = new File("/etc/crontab");
        long before = crontab.lastModified();
        new DockerConfig().init();
        assertEquals(before, crontab.lastModified());
        assertTrue(new File(RobotTestHome.HOME, "cmd/restartStatus.sh").canExecute());

        byte[] kept = crontab.exists() ? Files.readAllBytes(crontab.toPath()) : null;
        File settings = new File(RobotTestHome.HOME, "conf/systemSetting.properties");
        try {
            PropUtil.setProperties(settings.getPath(), "restart", "0");
            new DockerConfig().init();
            File startup = new File(RobotTestHome.HOME, "bin/startup.sh");
            assertTrue(startup.isFile());
            String lines = FileUtils.readFileToString(crontab, StandardCharsets.UTF_8);
            assertTrue(lines.contains("@reboot root  " + new File(RobotTestHome.HOME, "cmd/restartStatus.sh").getAbsolutePath()), lines);
            assertTrue(lines.contains("@reboot root nohup " + startup.getAbsolutePath() + " &"), lines);

            // correcting duplicates keeps another job naming a startup.sh
            String job = "0 3 * * * root /opt/other/bin/startup.sh";
            FileUtils.writeStringToFile(crontab, "@reboot root nohup /opt/robot/bin/startup.sh &\n" + job + "\n", StandardCharsets.UTF_8);
            PropUtil.setProperties(settings.getPath(), "correctCrontabDuplicates", "0");
            new DockerConfig().init();
            assertTrue(FileUtils.readFileToString(crontab, StandardCharsets.UTF_8).contains(job));

            // another service's startup.sh boot line stays beside the home's own
            String own = "@reboot root nohup " + startup.getAbsolutePath() + " &";
            String other = "@reboot root /opt/other/bin/startup.sh";
            for (String flag : List.of("correctCrontabDuplicates", "correctCrontabAppPath")) {
                FileUtils.writeStringToFile(crontab, other + "\n" + own + "\n", StandardCharsets.UTF_8);
                PropUtil.setProperties(settings.getPath(), flag, "0");
                new DockerConfig().init();
                assertEquals(other + "\n" + own + "\n", FileUtils.readFileToString(crontab, StandardCharsets.UTF_8), flag);
            }
        } finally {
            if (kept != null) {
                Files.write(crontab.toPath(), kept);
            } else {
                Files.deleteIfExists(crontab.toPath());
            }
        }
    }

    @Test
    void shellCommandsWritingMuchToStderrReturn() {
        XcShellResult result = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> UtilShell.getInstance().executeScriptJavaWithResult("head -c 200000 /dev/zero | tr '\\0' e >&2; echo done", null));
        assertTrue(result.isSuccess());
        assertTrue(result.getResult().startsWith("done"));
    }

    @Test
    void scanRuleGroupsFillTheServerOrDropIt() throws Exception {
        File tomcat = Files.createTempDirectory(RobotTestHome.ROOT.toPath(), "tomcat").toFile();
        String dir = tomcat.getAbsolutePath();
        ScanRuleGroup group = new ScanRuleGroup();
        group.setScanRuleGroupName("tomcat");
        group.setServerType("ecology");
        group.setScanRules(Collections.singletonList("tomcat"));
        group.setStartServerSh("${serverDir}/bin/startup.sh");
        group.setStartServerShDir("${serverDir}/bin");
        group.setStopServerSh("${serverDir}/bin/shutdown.sh");
        group.setStopServerShDir("${serverDir}/bin");
        Process process = RobotTestHome.startFakeTomcat(tomcat);
        try {
            // no conf/server.xml: no port, so the server is dropped
            assertTrue(new ScanAppRule().scanByGroup(group).stream().noneMatch(s -> dir.equals(s.getServerDir())));

            FileUtils.writeStringToFile(new File(tomcat, "conf/server.xml"), "<Connector port=\"18081\" protocol=\"HTTP/1.1\"/>", StandardCharsets.UTF_8);
            String key = IPUtil.getInnerIp() + "_18081_" + tomcat.getName() + "-" + dir;
            FileUtils.writeStringToFile(new File(RobotTestHome.HOME, "conf/syncServerId.properties"), key + "=42\n", StandardCharsets.UTF_8);
            List<ServerInfo> found = new ScanAppRule().scanByGroup(group);
            ServerInfo server = found.stream().filter(s -> dir.equals(s.getServerDir())).findFirst().get();
            assertEquals("sync_42", server.getId());
            assertEquals(tomcat.getName(), server.getServerName());
            assertEquals("ecology", server.getServertype());
            assertEquals(dir + "/bin/startup.sh", server.getStartServerSh());
            assertEquals(process.pid(), server.getPid());

            // a group without a stop script still finds the server
            group.setStopServerSh(null);
            assertNull(new ScanAppRule().scanByGroup(group).stream().filter(s -> dir.equals(s.getServerDir())).findFirst().get().getStopServerSh());
        } finally {
            process.destroy();
        }
    }
}
