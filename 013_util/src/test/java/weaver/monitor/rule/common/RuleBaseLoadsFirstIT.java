package weaver.monitor.rule.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;

/**
 * At start the monitor loads rule-base first, and a cluster built on it finds
 * rule-base's classes through rule-base's class loader.
 */
class RuleBaseLoadsFirstIT extends LaidOutMonitor {

    static {
        TinyCluster.build(HOME.resolve("rules"));
    }

    @Test
    void ruleBaseLoadsFirstAndTheOtherClustersResolveTheirClassesThroughIt() throws Exception {
        RuleRecorder recorder = RuleRecorder.getInstance();
        await(() -> recorder.getLatestRule("rule-tiny") != null, 60, "rule-tiny not loaded");
        RuleClusterInfo base = recorder.getLatestRule("rule-base");
        RuleClusterInfo tiny = recorder.getLatestRule("rule-tiny");
        assertFalse(base.getCreateTime().after(tiny.getCreateTime()));
        assertEquals(base.getRuleCluster(), tiny.getRuleDependencies().get(0));

        Class<?> rule = tiny.getRuleClassloader().loadClass(TinyCluster.RULE);
        assertSame(base.getRuleClassloader(), rule.getSuperclass().getClassLoader());
        // rule-base's bus rule, which the tiny rule reaches through ServerAction.getInstance()
        Object busRule = recorder.getHighPriorityBusRule();
        assertEquals("weaver.monitor.rule.common.bus.complexOpe.ServerAction", busRule.getClass().getName());
        assertSame(base.getRuleClassloader(), busRule.getClass().getClassLoader());
        assertSame(busRule, recorder.processExamine(TinyCluster.RULE, new HashMap<>()).getData());
    }
}
