package weaver.monitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void partsCompareAsNumbers() {
        assertTrue(VersionUtil.compareVersion("1.0.1", "1.0.2") < 0);
        assertTrue(VersionUtil.compareVersion("1.3.1", "1.2.9") > 0);
        assertTrue(VersionUtil.compareVersion("9.3.1", "11.21.9") < 0);
        assertTrue(VersionUtil.compareVersion("11.21.9", "9.333333.1.4_888") > 0);
        assertEquals(0, VersionUtil.compareVersion("10.0.2409.1", "10.0.2409.01"));
        assertEquals(0, VersionUtil.compareVersion("1.2", "1.2.0"));
        // a package without a version is below every version
        assertTrue(VersionUtil.compareVersion("10.0.2409.01", "") > 0);
    }

    @Test
    void versionsOfNamesAndLists() {
        assertEquals("10.0.2409.01", VersionUtil.pickUpVersionStr("version_10.0.2409.01.properties"));
        assertEquals("", VersionUtil.pickUpVersionStr("e-monitor.zip"));
        assertEquals("113.21.9", VersionUtil.getMaxVersion(Arrays.asList("11.21.9", "9.333333.1.4_888", "113.21.9", "9.3.1")));
        assertNull(VersionUtil.getMaxVersion(new ArrayList<>()));

        List<String> labels = new ArrayList<>(Arrays.asList("10.0.2410.01", "10.0.2409.29", "10.0.2501.01"));
        VersionUtil.comparatorVersion(labels, false);
        assertEquals(Arrays.asList("10.0.2409.29", "10.0.2410.01", "10.0.2501.01"), labels);
        VersionUtil.comparatorVersion(labels, true);
        assertEquals("10.0.2501.01", labels.get(0));
    }
}
