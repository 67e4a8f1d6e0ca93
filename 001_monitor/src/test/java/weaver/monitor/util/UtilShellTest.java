package weaver.monitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilShellTest {

    @Test
    void aCommandRunWithoutLimitOutlastsTheDefaultLimitOfTenSeconds() {
        assertEquals("done", UtilShell.getInstance().doLinuxShell("sleep 14; echo done", null, "", -1, "no limit"));
    }
}
