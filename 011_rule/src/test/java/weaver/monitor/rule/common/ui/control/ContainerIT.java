package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Over HTTP from the monitor's start: the image compile tasks with the docker CLI's
 * stand-in, the services pending a compile, a jar uploaded into a service, and the keys of the
 * config centre's stand-in.
 */
class ContainerIT extends UiMonitor {

    @Test
    void imagesAreCompiledAndTheConfigCentreSearched() throws Exception {
        ruleUiLoaded();
        String token = signIn("admin", "Monitor@2026");
        Path withDockerfile = Files.createTempDirectory("it-image");
        Files.writeString(withDockerfile.resolve("Dockerfile"), "FROM eclipse-temurin:17-jre\n");
        jdbcTemplate.update("merge into machine_info(id, ip, machine_name, enable) key(id) values('it-img', '127.0.0.1', 'it-img', '1')");
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, server_dir, install_path) values"
                + " ('it-img-a', 'weaver-it-a', 'E10_MICRO', 'it-img', '1', ?, ?), ('it-img-b', 'weaver-it-b', 'E10_MICRO', 'it-img', '1', ?, ?)",
                withDockerfile.toString(), withDockerfile.toString(), System.getProperty("java.io.tmpdir"), System.getProperty("java.io.tmpdir"));

        assertEquals(2, post("/cp/getPendingServices.json", Map.of(), token).getJSONArray("data").size());
        String taskId = post("/cp/compileImage.json", Map.of("serverIds", "it-img-a,it-img-b"), token).getJSONObject("data").getString("taskId");
        await(() -> !"running".equals(task(taskId, token).getString("status")), 60, "compile task still running");
        JSONObject task = post("/cp/getLatestCompileImageTask.json", Map.of(), token).getJSONObject("data");
        assertEquals(taskId, task.getString("taskId"));
        // the service without a Dockerfile fails, so the task does
        assertEquals("failed", task.getString("status"));
        assertEquals(Map.of("weaver-it-a", "success", "weaver-it-b", "failed"), task.getJSONObject("services").getInnerMap());

        // an uploaded jar goes into the service's lib, its other versions aside
        Path lib = withDockerfile.resolve("webapps/ROOT/WEB-INF/lib");
        FileUtils.writeByteArrayToFile(lib.resolve("weaver-it-api-1.0.jar").toFile(), new byte[1]);
        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("serverId", "it-img-a");
        upload.add("file", new ByteArrayResource(new byte[2]) {
            @Override
            public String getFilename() {
                return "weaver-it-api-2.0.jar";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.add("token", token);
        assertEquals("文件上传成功", JSON.parseObject(rest.postForObject("http://127.0.0.1:" + port + "/cp/uploadJarFile.json", new HttpEntity<>(upload, headers), String.class)).getString("data"));
        assertTrue(Files.exists(lib.resolve("weaver-it-api-2.0.jar")) && !Files.exists(lib.resolve("weaver-it-api-1.0.jar")));
        assertTrue(Files.exists(withDockerfile.resolve("webapps/ROOT/WEB-INF/lib_duplicateJar/weaver-it-api-1.0.jar")));
        FileUtils.deleteQuietly(withDockerfile.toFile());

        int nacos = freePort();
        Process stub = new ProcessBuilder("../stubs/nacos/nacos", String.valueOf(nacos)).start();
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos);
        try {
            HttpRequest publish = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + nacos + "/nacos/v1/cs/configs?dataId=weaver-it-a.properties&group=DEFAULT_GROUP"
                    + "&content=spring.datasource.url%3Djdbc%3Amysql%3A%2F%2F127.0.0.1%3A3306%2Fit%0Aweaver.it.port%3D8080")).POST(HttpRequest.BodyPublishers.noBody()).build();
            await(() -> {
                try {
                    return HttpClient.newHttpClient().send(publish, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
                } catch (Exception e) {
                    return false;
                }
            }, 20, "nacos stand-in not up");
            JSONObject found = post("/cp/queryNacosConfig.json", Map.of("currentPage", "1", "pageSize", "10", "dataId", "weaver-it", "key", "url", "value", "3306"), token).getJSONObject("data");
            assertEquals(1, found.getIntValue("total"));
            assertEquals("jdbc:mysql://127.0.0.1:3306/it", found.getJSONArray("data").getJSONObject(0).getString("value"));
        } finally {
            System.clearProperty("nacos.addr");
            stub.destroy();
        }
    }

    @Test
    void anUploadThatIsNoJarIsRefusedWithItsReason() throws Exception {
        ruleUiLoaded();
        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("serverId", "it-img-a");
        upload.add("file", new ByteArrayResource(new byte[2]) {
            @Override
            public String getFilename() {
                return "notes.txt";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.add("token", signIn("admin", "Monitor@2026"));
        JSONObject refused = JSON.parseObject(rest.postForObject("http://127.0.0.1:" + port + "/cp/uploadJarFile.json", new HttpEntity<>(upload, headers), String.class));
        assertEquals("不允许上传的文件类型", refused.getString("msg"), refused.toJSONString());
    }

    private JSONObject task(String taskId, String token) {
        return post("/cp/getCompileImageTask.json", Map.of("taskId", taskId), token).getJSONObject("data");
    }
}
