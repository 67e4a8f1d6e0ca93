package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class RuleBaseUtilRulesTest {

    @Test
    void e10InstallRootIsTheServerFolderOfTheService() {
        assertEquals("/opt/e10/e10-server0", ServerNameUtil.getE10ServerInstallPath("/opt/e10/e10-server0/weaver-hrm-salary-service/"));
        assertEquals("/opt/e10/e10-server12", ServerNameUtil.getE10ServerInstallPath("/opt/e10/e10-server12"));
        assertEquals("/opt/e10", ServerNameUtil.getE10ServerInstallPath("/opt/e10/weaver-im"));
        assertEquals("e10-server0", ServerNameUtil.getServerNameByIndex(0));
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(ContainerUtil.isVersionGreaterThanOrEqual("10.0.2605.01", "10.0.2605.01"));
        assertTrue(ContainerUtil.isVersionGreaterThanOrEqual("10.0.2610.1", "10.0.2605.01"));
        assertFalse(ContainerUtil.isVersionGreaterThanOrEqual("10.0.2512.03", "10.0.2605.01"));
        assertFalse(ContainerUtil.isVersionGreaterThanOrEqual("", "10.0.2605.01"));
    }

    @Test
    void reportedStatesOlderThanAMinuteAreStale() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        assertFalse(WindowsFirewallStateUtils.isEarlierThanOneMinute(LocalDateTime.now().minusSeconds(20).format(f)));
        assertTrue(WindowsFirewallStateUtils.isEarlierThanOneMinute(LocalDateTime.now().minusMinutes(2).format(f)));
        assertTrue(WindowsFirewallStateUtils.isEarlierThanOneMinute(null));
    }
}
