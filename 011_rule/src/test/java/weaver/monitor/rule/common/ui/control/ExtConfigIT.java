package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * ExtConfigController over HTTP from the monitor's start: a service's local config file,
 * on the robot's machine, read and updated by signed requests. No key pair ships: without a
 * public key the operations are unavailable; with the test's own key on the class path a wrong
 * signature and a replay are refused and a right one passes.
 */
class ExtConfigIT extends UiMonitor {

    private static final String DATA_ID = "weaver-it-cfg.properties";

    private String token;
    private KeyPair keys;
    private final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

    @Test
    void aServicesConfigIsReadAndUpdatedBySignedRequests() throws Exception {
        ruleUiLoaded();
        token = signIn("admin", "Monitor@2026");
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(startRobot());
        Path service = Files.createTempDirectory("it-cfg");
        File config = service.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + DATA_ID).toFile();
        FileUtils.writeStringToFile(config, "weaver.it.size=1\n", StandardCharsets.UTF_8);
        jdbcTemplate.update("insert into server_install_task(id, task_id, status, deleted) values('it-task', 'it-task', 4, 0)");
        jdbcTemplate.update("insert into server_machine(id, server_name, machine_id, task_id, deleted, install_path) values('it-cfg', 'weaver-it-cfg', ?, 'it-task', 0, ?)", machineId, service.toString());
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, install_path) values('it-cfg', 'weaver-it-cfg', 'E10_MICRO', ?, '1', ?)", machineId, service.toString());
        Map<String, Object> read = Map.of("serverName", "weaver-it-cfg", "dataId", DATA_ID);

        assertEquals("503", signed("readConfig.json", read, "x").getString("code"));
        keys = KeyPairGenerator.getInstance("RSA").genKeyPair();
        File pem = new File("target/test-classes/auth/openapi-public.pem");
        try {
            FileUtils.writeStringToFile(pem, "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n", StandardCharsets.US_ASCII);
            assertEquals("401", signed("readConfig.json", read, Base64.getEncoder().encodeToString(new byte[256])).getString("code"));
            String signature = sign("readConfig.json", read);
            assertEquals("weaver.it.size=1\n", signed("readConfig.json", read, signature).getJSONObject("data").getString("content"));
            assertEquals("401", signed("readConfig.json", read, signature).getString("code"));

            Map<String, Object> update = Map.of("serverName", "weaver-it-cfg", "dataId", DATA_ID, "content", "weaver.it.size=2\n");
            assertEquals("更新配置成功", signed("updatedConfig.json", update, sign("updatedConfig.json", update)).getJSONObject("data").getString("message"));
            assertEquals("weaver.it.size=2", FileUtils.readFileToString(config, StandardCharsets.UTF_8).trim());
        } finally {
            FileUtils.deleteQuietly(pem.getParentFile());
            FileUtils.deleteQuietly(service.toFile());
        }
    }

    /** Signs as OpenApiSignatureVerifier checks: operation, timestamp and the digest of the fields' digests. */
    private String sign(String op, Map<String, Object> body) throws Exception {
        MessageDigest payload = MessageDigest.getInstance("SHA-256");
        for (String field : new String[]{(String) body.get("serverName"), (String) body.get("dataId"), (String) body.getOrDefault("content", "")}) {
            payload.update(MessageDigest.getInstance("SHA-256").digest(field.getBytes(StandardCharsets.UTF_8)));
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update((op + "\n" + timestamp + "\n" + Base64.getEncoder().encodeToString(payload.digest())).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private JSONObject signed(String op, Map<String, Object> body, String signature) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("token", token);
        headers.add("X-OpenAPI-Timestamp", timestamp);
        headers.add("X-OpenAPI-Signature", signature);
        return JSON.parseObject(rest.exchange("http://127.0.0.1:" + port + "/cp/" + op, HttpMethod.POST,
                new HttpEntity<>(JSON.toJSONString(body), headers), String.class).getBody());
    }
}
