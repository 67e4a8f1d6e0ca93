package weaver.monitor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.MonitorTestHome;
import weaver.monitor.common.Action;
import weaver.monitor.controller.UIController;
import weaver.monitor.common.Priority;
import weaver.monitor.rule.CronScheduleExecutable;
import weaver.monitor.rule.SimpleScheduleExecutable;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

class RuleLoadingTest extends MonitorTestBase {

    private RuleRecorder recorder;

    @BeforeAll
    void dropDemoRules() throws Exception {
        demoRulesLoaded();
        recorder = RuleRecorder.getInstance();
    }

    @Test
    void scannerLoadsTheClusterDirectoriesDroppedIntoRulesBaseFirst() throws Exception {
        RuleClusterInfo demo = recorder.getLatestRule("rule-demo");
        RuleClusterInfo base = recorder.getLatestRule("rule-base");
        assertEquals(base.getRuleCluster(), demo.getRuleDependencies().get(0));
        assertEquals(base.getRuleClassloader(), demo.getRuleClassloader().loadClass("weaver.monitor.rule.demobase.DemoBase").getClassLoader());
        // moved out of rules/ into the scanned directory, and recorded for the next start
        Path scanned = MonitorTestHome.app().resolve("scanned/rules/rule-demo_1.0");
        assertEquals(scanned.toString(), demo.getRulePath());
        assertFalse(Files.exists(MonitorTestHome.root().resolve("rules/rule-demo_1.0")));
        assertEquals(scanned.toString(), PropUtil.getProperties(MonitorTestHome.app().resolve("config/rule-reload.properties").toFile())
                .getProperty("rule-demo.dirPath"));
        assertEquals("1.0", jdbcTemplate.queryForObject("select CLUSTER_VERSION from RULE_CONFIG where CLUSTER_ID='rule-demo'", String.class));
        assertEquals("weaver.monitor.rule.demobase.DemoBusRule", recorder.getHighPriorityBusRule().getClass().getName());
        assertSame(recorder, SpringContextUtil.getBean(RuleRecorder.class));
    }

    @Test
    void theRunnerRunsTheLoadedScheduleRuleOnItsInterval() throws Exception {
        await(() -> Integer.getInteger("demo.rule.runs", 0) >= 3);
    }

    @Test
    void uiRulesAnswerTheUisRequestsOverHttpExceptWhileTheMonitorShutsDown() {
        String token = login("admin");
        assertEquals("base:/cp/getDemo.json", JSON.parseObject(post("/cp/getDemo.json", new HashMap<>(), token)).getString("answer"));
        UIController.isShutDown = true;
        try {
            assertEquals("503", JSON.parseObject(post("/cp/getDemo.json", new HashMap<>(), token)).getString("code"));
        } finally {
            UIController.isShutDown = false;
        }
    }

    @Test
    void aClusterWithoutVersionStaysInRulesUnloaded() throws Exception {
        Path bad = Files.createDirectories(MonitorTestHome.root().resolve("rules/rule-bad"));
        Files.write(bad.resolve("rule.properties"), "id=rule-bad\n".getBytes());
        Files.copy(Paths.get(RuleRecorder.getInstance().getLatestRule("rule-demo").getRulePath(), "rule-demo_1.0.jar"), bad.resolve("bad.jar"));
        Thread.sleep(1500);
        assertTrue(Files.exists(bad.resolve("rule.properties")));
        assertNull(RuleRecorder.getInstance().getLatestRule("rule-bad"));
        FileUtils.deleteDirectory(bad.toFile());
    }

    @Test
    void aClusterOfVersion1_10DroppedOver1_9IsLoadedAsTheNewerOne() throws Exception {
        for (String version : new String[]{"1.9", "1.10"}) {
            Path dir = cluster(Files.createTempDirectory(MonitorTestHome.root(), "rule-build"), "rule-ver_" + version, "id=rule-ver\nversion=" + version + "\n", null,
                    "package weaver.monitor.rule.netty.handler; public class VerPacketHandler implements weaver.monitor.netty.handler.BasePacketHandler {"
                            + " public Object run(weaver.monitor.netty.protocol.packet.DataPacket message) { return null; } }");
            Files.move(dir, MonitorTestHome.root().resolve("rules/rule-ver_" + version));
            await(() -> recorder.getLatestRule("rule-ver") != null && version.equals(recorder.getLatestRule("rule-ver").getRuleCluster().getVersion()));
        }
    }

    @Test
    void theRunnerRunsCronRulesStopsRulesTurnedInvalidAndInterruptsRunsPastTheirTimeout() throws Exception {
        AtomicInteger cronRuns = new AtomicInteger();
        recorder.addToUpdateRule(ruleInfo("test.cron", true, new TestRule(0, "* * * * * ?", cronRuns::incrementAndGet)));
        await(() -> cronRuns.get() >= 2);

        AtomicInteger runs = new AtomicInteger();
        RuleInfo counting = ruleInfo("test.counting", true, new TestRule(50, null, runs::incrementAndGet));
        recorder.addToUpdateRule(counting);
        await(() -> runs.get() >= 2);
        recorder.addToUpdateRule(ruleInfo("test.counting", false, counting.getInstance()));
        await(() -> Action.ADD == recorder.getActionCompareToCurrentRule(counting));
        int stopped = runs.get();
        Thread.sleep(300);
        assertTrue(runs.get() <= stopped + 1);

        AtomicBoolean interrupted = new AtomicBoolean();
        recorder.addToUpdateRule(ruleInfo("test.slow", true, new TestRule(60000, null, () -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        })));
        await(interrupted::get);
    }

    private static RuleInfo ruleInfo(String id, boolean valid, Object rule) {
        RuleInfo info = new RuleInfo();
        info.setRuleId(id);
        info.setVersion(id + valid);
        info.setValid(valid);
        info.setInstance(rule);
        return info;
    }

    private static class TestRule implements SimpleScheduleExecutable, CronScheduleExecutable {
        private final long interval;
        private final String cron;
        private final Runnable run;

        TestRule(long interval, String cron, Runnable run) {
            this.interval = interval;
            this.cron = cron;
            this.run = run;
        }

        public String getCron() {
            return cron;
        }

        public void process() {
            run.run();
        }

        public long getTimeout() {
            return 200;
        }

        public Priority getPriority() {
            return Priority.LOW_LEVEL;
        }

        public long getInterval() {
            return interval;
        }

        public long getDelay() {
            return 0;
        }
    }
}
