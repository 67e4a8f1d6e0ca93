package weaver.monitor.rule.common.serverOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The metaspace warning and chart compare the used KB with the -XX:MaxMetaspaceSize read from the
 * service's command line.
 */
class ServerOperationRuleTest {

    private final ServerOperationRule rule = ServerOperationRule.getInstance();

    @Test
    void jvmSizesBecomeKb() {
        assertEquals(262144, rule.parseMaxMetaspaceSizeToKb("256m"));
        assertEquals(1048576, rule.parseMaxMetaspaceSizeToKb("1G"));
        assertEquals(512, rule.parseMaxMetaspaceSizeToKb("512k"));
        assertEquals(2, rule.parseMaxMetaspaceSizeToKb("2048"));
    }

    @Test
    void noSizeIsNegative() {
        assertEquals(-1, rule.parseMaxMetaspaceSizeToKb("unlimited"));
        assertEquals(-1, rule.parseMaxMetaspaceSizeToKb(null));
    }
}
