package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Over HTTP from the monitor's start: the settings, the container files, the system backup
 * and the i18n files (ExtConfigController's signed config operations: ExtConfigIT).
 */
class ConsoleControlsIT extends UiMonitor {

    private String token;

    @BeforeAll
    void signIn() throws Exception {
        ruleUiLoaded();
        token = signIn("admin", "Monitor@2026");
        jdbcTemplate.update("merge into machine_info(id, ip, machine_name, enable, isDeleted) key(id) values('it-ui', '127.0.0.1', 'it-ui', '1', null)");
        jdbcTemplate.update("merge into server_info(id, server_name, server_type, machine_id, enable, server_port) key(id) values('it-ui-svc', 'weaver-it-service', 'E10_MICRO', 'it-ui', '1', '8080')");
    }

    private JSONObject post(String op, Map<String, Object> body) {
        return post("/cp/" + op, body, token);
    }

    @Test
    void settingsAreReadAndWrittenByName() {
        assertTrue(post("updateSetting.json", Map.of("e10Version", "10.0.2406")).getBoolean("data"));
        assertEquals("10.0.2406", post("querySetting.json", Map.of()).getJSONObject("data").getString("e10Version"));
        // a name that is no setting is refused
        assertEquals(500, rest.postForEntity("http://127.0.0.1:" + port + "/cp/updateSetting.json",
                new HttpEntity<>(Map.of("noSuchSetting", "1"), headers(Map.of())), String.class).getStatusCodeValue());
    }

    @Test
    void containerFilesAreGeneratedListedAndDownloaded() {
        assertTrue(post("containerGenerate.json", Map.of("serverIds", "it-ui-svc")).getJSONArray("data").contains("weaver-it-service/Dockerfile"));
        assertTrue(post("containerGeneratedFiles.json", Map.of()).getJSONArray("data").contains("weaver-it-service/deployment.yaml"));
        assertTrue(post("containerDownload.json", Map.of("fileName", "weaver-it-service/Dockerfile")).getString("data").contains("EXPOSE 8080"));
        assertEquals(500, rest.postForEntity("http://127.0.0.1:" + port + "/cp/containerDownload.json",
                new HttpEntity<>(Map.of("fileName", "../config/core.properties"), headers(Map.of())), String.class).getStatusCodeValue());
    }

    @Test
    void theBackupStrategyIsKeptAndItsDirectoryChecked() throws Exception {
        assertEquals("1", post("setSystemBakupSwitchStartOrStop.json", Map.of("status", "1")).getJSONObject("data").getString("data"));
        assertEquals("1", post("getSystemBakupSwitchStatus.json", Map.of()).getJSONObject("data").getString("data"));
        assertFalse(post("submitSystemBakup.json", Map.of()).getJSONObject("data").getBoolean("status"));
        Path dir = Files.createTempDirectory("it-backup");
        JSONObject task = post("submitSystemBakup.json", Map.of("backupPath", dir.toString(), "backupTime", "02:30")).getJSONObject("data").getJSONObject("data");
        assertEquals("02:30", post("getSystemBakupConfig.json", Map.of()).getJSONObject("data").getJSONObject("data").getString("backupTime"));
        assertEquals("waiting", post("getSystemBakupProgress.json", Map.of("taskId", task.getString("taskId"))).getJSONObject("data").getJSONObject("data").getString("status"));
        assertTrue(post("detectSystemBackupEnv.json", Map.of("backupPath", dir.toString())).getJSONObject("data").getBoolean("status"));
        assertFalse(post("detectSystemBackupEnv.json", Map.of("backupPath", dir + "/none")).getJSONObject("data").getBoolean("status"));
        assertTrue(post("getSystemBakupServerNames.json", Map.of()).getJSONObject("data").getJSONArray("data").contains("weaver-it-service"));
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    void theI18nFilesOfTheConsoleAreServed() throws Exception {
        File i18n = new File(System.getProperty("user.dir"), "app/build/emonitor/i18nJson");
        try {
            FileUtils.writeStringToFile(new File(i18n, "7_monitor.json"), "{\"161425\":\"运维平台主节点\",\"1\":\"服务\"}", StandardCharsets.UTF_8);
            assertEquals("服务", post("getI18nJson.json", Map.of("langId", "7")).getJSONObject("data").getString("1"));
            assertEquals("服务", JSON.parseObject(post("getCNKey.json", Map.of("CNKey1", "服务")).getString("data")).getString("服务"));
            assertEquals(500, rest.postForEntity("http://127.0.0.1:" + port + "/cp/getI18nJson.json",
                    new HttpEntity<>(Map.of("langId", "../../x"), headers(Map.of())), String.class).getStatusCodeValue());
        } finally {
            FileUtils.deleteQuietly(new File(System.getProperty("user.dir"), "app"));
        }
    }

    private HttpHeaders headers(Map<String, String> extra) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("token", token);
        extra.forEach(headers::add);
        return headers;
    }
}
