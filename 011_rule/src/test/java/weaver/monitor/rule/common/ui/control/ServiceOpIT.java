package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * Over HTTP from the monitor's start: a service started, stopped, restarted, checked and
 * deleted through the robot; the database servers and the database info page of the services'
 * MariaDB (their data source in the config centre's stand-in); the container deployments through
 * K8sApiTools against the Kubernetes API stand-in.
 */
class ServiceOpIT extends UiMonitor {

    private final List<Process> stubs = new ArrayList<>();
    private String token;
    private String robotIp;
    private Path service;

    @BeforeAll
    void servicesAndStandIns() throws Exception {
        ruleUiLoaded();
        token = signIn("admin", "Monitor@2026");
        robotIp = startRobot();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        service = httpService("it-svc", machineId);
        // an E10 service whose data source, in the config centre, is this machine's MariaDB
        jdbcTemplate.update("insert into server_info (id, server_name, server_type, machine_id, enable) values ('it-e10', 'weaver-it-db', 'E10_MICRO', ?, '1')", machineId);
        jdbcTemplate.update("insert into micro_server (id, server_name, data_id, main_db, deleted) values ('it-e10', 'weaver-it-db', 'weaver-it-db.properties', 'it_db', 0)");
        int nacos = freePort();
        stubs.add(new ProcessBuilder("../stubs/nacos/nacos", String.valueOf(nacos)).start());
        System.setProperty("nacos.addr", "127.0.0.1:" + nacos);
        await(() -> send("POST", "http://127.0.0.1:" + nacos + "/nacos/v1/cs/configs?dataId=weaver-it-db.properties&group=DEFAULT_GROUP&content="
                + "spring.datasource.url%3Djdbc%3Amysql%3A%2F%2F127.0.0.1%3A3306%2Fmysql%0Aspring.datasource.username%3Dtest%0Aspring.datasource.password%3Dtest") != null, 20, "nacos stand-in not up");
    }

    @AfterAll
    @Override
    protected void stopRobot() throws Exception {
        new ProcessBuilder("sh", "-c", "test -f pid && kill $(cat pid)").directory(service.toFile()).start().waitFor();
        stubs.forEach(Process::destroy);
        System.clearProperty("nacos.addr");
        FileUtils.deleteQuietly(service.toFile());
        jdbcTemplate.update("delete from server_info where id in ('it-svc', 'it-e10')");
        jdbcTemplate.update("delete from micro_server where id = 'it-e10'");
        super.stopRobot();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(robotIp);
        MonitorAgentManager.getInstance().unRegister(machineId);
        jdbcTemplate.update("delete from machine_info where id = ?", machineId);
    }

    private JSONObject post(String op, Map<String, Object> body) {
        return post("/cp/" + op, body, token);
    }

    private int status() {
        return post("checkServerStatus.json", Map.of("id", "it-svc", "targetPage", "it")).getJSONObject("data").getIntValue("serverstatus");
    }

    @Test
    void aServiceIsListedStartedStoppedAndDeletedThroughTheRobot() throws Exception {
        assertEquals("it-http", post("getAroundServerList.json", Map.of("serverType", "around_server")).getJSONObject("data").getJSONArray("around_server").getJSONObject(0).getString("serverName"));
        assertEquals(1, status());
        assertTrue(post("startserver.json", Map.of("id", "it-svc")).getBoolean("data"), this::robotLog);
        await(() -> status() == 6, 60, "service did not start");
        assertTrue(post("batchReStartserver.json", Map.of("serverIds", "it-svc")).getBoolean("data"), this::robotLog);
        await(() -> status() == 6, 60, "service did not come back");
        assertTrue(post("stopserver.json", Map.of("id", "it-svc")).getBoolean("data"));
        assertEquals(1, status());

        assertTrue(post("deleteServer.json", Map.of("serverId", "it-svc")).getBoolean("data"));
        assertEquals(1, post("getDeletedServerList.json", Map.of("currentPage", 1, "pageSize", 10, "searchInput", "it-http")).getJSONObject("data").getJSONArray("content").size());
        assertTrue(post("cancelDeleteServer.json", Map.of("serverId", "it-svc")).getBoolean("data"));
    }

    @Test
    void theDatabasesOfTheServicesAreShown() {
        JSONObject server = post("getDatabaseServerList.json", Map.of("targetPage", "it")).getJSONArray("data").getJSONObject(0);
        assertEquals("127.0.0.1:3306", server.getString("id"));
        assertEquals(1, server.getIntValue("status"));
        assertEquals("it_db", post("getDatabaseInfoList.json", Map.of("searchInput", "")).getJSONObject("data").getJSONArray("database").getJSONObject(0).getString("dbName"));
        JSONObject detail = post("getDatabaseDetail.json", Map.of("dbName", "it_db")).getJSONObject("data");
        assertEquals("正常", detail.getJSONArray("instances").getJSONObject(0).getString("status"), detail.toJSONString());
    }

    @Test
    void containerDeploymentsGoThroughTheKubernetesApi() throws Exception {
        int port = freePort();
        File objects = new File("target/k8s-objects.json");
        FileUtils.writeStringToFile(objects, JSON.toJSONString(Map.of(
                "deployments", List.of(Map.of("metadata", Map.of("name", "weaver-it", "namespace", "default", "creationTimestamp", "2026-01-01T00:00:00Z"),
                        "spec", Map.of("replicas", 1, "selector", Map.of("matchLabels", Map.of("app", "weaver-it")),
                                "template", Map.of("metadata", Map.of("labels", Map.of("app", "weaver-it")), "spec", Map.of("containers", List.of(Map.of("name", "weaver-it", "image", "weaver-it:1"))))),
                        "status", Map.of("replicas", 1, "readyReplicas", 1, "updatedReplicas", 1, "availableReplicas", 1))),
                "pods", List.of(Map.of("metadata", Map.of("name", "weaver-it-abc", "namespace", "default"))))), "UTF-8");
        stubs.add(new ProcessBuilder("../stubs/kubernetes/kubernetes", String.valueOf(port), objects.getPath()).start());
        FileUtils.writeStringToFile(new File(System.getenv("KUBECONFIG")), "apiVersion: v1\nkind: Config\ncurrent-context: stub\n"
                + "clusters: [{name: stub, cluster: {server: 'http://127.0.0.1:" + port + "'}}]\nusers: [{name: stub, user: {token: stub}}]\n"
                + "contexts: [{name: stub, context: {cluster: stub, user: stub}}]\n", "UTF-8");
        String pods = "http://127.0.0.1:" + port + "/api/v1/namespaces/default/pods";
        await(() -> send("GET", pods) != null, 20, "kubernetes stand-in not up");

        JSONObject deployment = post("getContainerDeploymentList.json", Map.of()).getJSONArray("data").getJSONObject(0);
        assertEquals("weaver-it", deployment.getString("name"));
        assertEquals("1/1", deployment.getString("ready"));
        post("stopDeployment.json", Map.of("targetPage", "it", "stops", List.of(Map.of("deploymentName", "weaver-it"))));
        assertTrue(post("getDeployYaml.json", Map.of("serverName", "weaver-it")).getString("data").contains("replicas: 0"));
        post("changeDeployment.json", Map.of("targetPage", "it", "changes", List.of(Map.of("deploymentName", "weaver-it", "replicas", 3))));
        assertTrue(post("deploymentDetail.json", Map.of("serverName", "weaver-it")).getString("data").contains("Replicas: 3"));
        assertTrue(send("GET", pods).contains("weaver-it-abc"));
        post("restartPods.json", Map.of("targetPage", "it", "serverIds", List.of("weaver-it-abc")));
        assertTrue(!send("GET", pods).contains("weaver-it-abc"));
    }

    private static String send(String method, String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return null;
        }
    }
}
