package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * The config step (BaseConfigModifyService, as the IP change and the password change use it):
 * a microservice install's configs copied from the download, rewritten, and pushed back to the
 * Nacos stand-in; a config not chosen stays as it is.
 */
class ConfigModifyIT extends UiMonitor {

    private static final String SERVICE = "weaver.monitor.rule.common.ui.services.BaseConfigModifyService";

    @Test
    void chosenConfigsAreRewrittenAndPushedToNacos() throws Exception {
        startNacos();
        nacosPublish("weaver-base.properties", "old");
        Path download = Files.createTempDirectory(HOME, "configModify");
        Files.createDirectories(download.resolve("source"));
        Files.writeString(download.resolve("source/weaver-base.properties"), "redis.host=10.1.1.1\nurl=jdbc:mysql://10.1.1.1:3306/e10\n");
        Files.writeString(download.resolve("source/weaver-other.properties"), "redis.host=10.1.1.1\n");
        String changeDir = download.resolve("change").toString();
        Files.createDirectories(download.resolve("change"));

        callRuleUi(SERVICE, "copyFilesToChangeDir", new Class<?>[]{String.class, Set.class, String.class, boolean.class},
                download.toString(), Set.of("weaver-base.properties"), changeDir, false);
        callRuleUi(SERVICE, "replaceFilesInDir", new Class<?>[]{String.class, String.class, String.class}, changeDir, "10.1.1.1", "10.2.2.2");
        callRuleUi(SERVICE, "pushChangedFiles", new Class<?>[]{String.class, boolean.class}, changeDir, false);

        assertEquals("redis.host=10.2.2.2\nurl=jdbc:mysql://10.2.2.2:3306/e10\n", nacos("GET", "group=DEFAULT_GROUP&dataId=weaver-base.properties"));
        assertEquals("redis.host=10.1.1.1\n", Files.readString(download.resolve("source/weaver-other.properties")));
    }
}
