package weaver.monitor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.Test;

import weaver.monitor.manager.MachineInfoManager;

/**
 * The container upgrade chain over /cp/emonitorUp_upcenter_&lt;method&gt;.json from the monitor's
 * start, the switch containerType set to docker: the docker CLI and its registry through
 * stubs/docker, Kubernetes through stubs/kubernetes, Artifactory and Nexus through
 * stubs/artifactrepo, the CI webhook through stubs/warnreceiver, git through JGit on a bare
 * repository of this machine, the common database on MariaDB through the Nacos stand-in's config.
 */
class DockerUpIT extends UpCenterRoutes {
    private static final int K8S = freePortOrFail();
    private static final int ARTIFACTS = freePortOrFail();
    private static final int RECEIVER = freePortOrFail();
    private static final Path INSTALLS = HOME.resolve("versionupgrade/dockerserver/ecology");
    private static final Path DOCKER_SETTING = HOME.resolve("app/upgradeCenter/config/dockerSetting.properties");

    static {
        try {
            startNacos();
            nacosPublish("weaver.properties", "commondb.spring.datasource.url=jdbc:mysql://127.0.0.1:3306/information_schema\n"
                    + "commondb.spring.datasource.username=test\ncommondb.spring.datasource.password=test\n"
                    + "commondb.spring.datasource.driver-class-name=com.mysql.cj.jdbc.Driver\n");
            File objects = new File("target/docker-up-k8s.json");
            Files.writeString(objects.toPath(), JSON.toJSONString(Map.of("pods", List.of(), "deployments", List.of(Map.of(
                    "metadata", Map.of("name", "weaver-img", "namespace", "default"),
                    "spec", Map.of("replicas", 1, "selector", Map.of("matchLabels", Map.of("app", "weaver-img")),
                            "template", Map.of("metadata", Map.of("labels", Map.of("app", "weaver-img")),
                                    "spec", Map.of("containers", List.of(Map.of("name", "weaver-img", "image", "registry.local/weaver-img:old"))))))))));
            stub("../stubs/kubernetes/kubernetes", String.valueOf(K8S), objects.getPath());
            stub("../stubs/artifactrepo/artifactrepo", String.valueOf(ARTIFACTS));
            stub("../stubs/warnreceiver/warnreceiver", String.valueOf(RECEIVER));
            Files.writeString(Path.of(System.getenv("KUBECONFIG")), "apiVersion: v1\nkind: Config\ncurrent-context: stub\n"
                    + "clusters: [{name: stub, cluster: {server: 'http://127.0.0.1:" + K8S + "'}}]\nusers: [{name: stub, user: {token: stub}}]\n"
                    + "contexts: [{name: stub, context: {cluster: stub, user: stub}}]\n");
            Files.createDirectories(HOME.resolve("versionupgrade/dockerfile"));
            Files.writeString(HOME.resolve("versionupgrade/dockerfile/Dockerfile"), "FROM registry.local/e10-base:1\nADD ${PROJECT_NAME}.tar.gz /ecology\n");
            Files.writeString(HOME.resolve("app/config/cicd.properties"), "webhookUrl=http://127.0.0.1:" + RECEIVER + "/webhook/cicd\n");
            for (int port : new int[]{K8S, ARTIFACTS, RECEIVER}) {
                await(() -> get("http://127.0.0.1:" + port + "/received") != null || get("http://127.0.0.1:" + port + "/api/v1/namespaces/default/pods") != null, 20, "stand-in not up");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePortOrFail() {
        try {
            return freePort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stub(String program, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(program));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    private static String get(String url) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A container service on the monitor's machine (its files under versionupgrade/dockerserver/ecology/).
     */
    private Path service(String id, String name) throws Exception {
        Path install = Files.createDirectories(INSTALLS.resolve(name).resolve("webapps/ROOT/WEB-INF/classes"));
        Files.writeString(install.resolve("app.properties"), "a=1\n");
        if (jdbcTemplate.queryForObject("select count(*) from server_info where id = ?", Integer.class, id) == 0) {
            jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values(?, ?, 'E10_MICRO', ?, ?, '1')",
                    id, name, MachineInfoManager.MASTER_MACHINE_ID, INSTALLS.resolve(name).toString());
            jdbcTemplate.update("insert into micro_server(id, server_name, project_name) values(?, ?, ?)", "ms-" + id, name, name);
        }
        return INSTALLS.resolve(name);
    }

    /**
     * A container task of a package (a zip, taken with the test switch allowZipPackageUpgrade) with
     * the entries, moved past the check code (refused in theCheckCodeIsRefused) and its services selected.
     */
    private String taskBehindTheCheck(String serverIds, Map<String, String> entries) throws Exception {
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "containerType", "value", "docker")).getIntValue("status"));
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "allowZipPackageUpgrade", "value", "1")).getIntValue("status"));
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes());
            }
        }
        String pgCode = upload(taskId, "E10_docker_" + taskId + ".zip", zip.toByteArray());
        assertEquals(1, upcenter("weaverPackageUpNext", Map.of("taskId", taskId, "pgCodes", pgCode)).getIntValue("status"));
        changeStatus(taskId, "VERIFY_CHECKCODE", "SELECT_SERVERS");
        JSONObject selected = upcenter("selectServers", Map.of("taskId", taskId, "selectedServerIds", serverIds));
        assertEquals(1, selected.getIntValue("status"), selected.toJSONString());
        return taskId;
    }

    /**
     * A test that fails leaves no task in progress behind for the next one.
     */
    @org.junit.jupiter.api.AfterEach
    void stopTheTasks() throws Exception {
        for (Object taskId : (List<?>) invoke("weaver.monitor.upgrade.microup.TaskManager", null, "getAllTaskId")) {
            upcenter("stopUpgrade", Map.of("taskId", taskId));
        }
    }

    private String status(String taskId) {
        return jdbcTemplate.queryForObject("select status from up_task where task_id = ?", String.class, taskId);
    }

    /**
     * A container task is created and started, a package uploaded and chosen; its check
     * code, not one the vendor issued, is refused and the task stays at the check.
     */
    @Test
    void theCheckCodeIsRefused() throws Exception {
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "containerType", "value", "docker")).getIntValue("status"));
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("startUpgrade", Map.of("taskId", taskId)).getIntValue("status"));
        String pgCode = uploadAndChoose(taskId, "E10_docker_001.wes", "a package".getBytes());
        Object task = invoke("weaver.monitor.upgrade.microup.TaskManager", invoke("weaver.monitor.upgrade.microup.TaskManager", null, "getInstance"),
                "getUpTaskByTaskId", taskId);
        assertEquals("DOCKER", String.valueOf(task.getClass().getMethod("getContainerType").invoke(task)));

        JSONObject refused = upcenter("verifyCheckCode", Map.of("taskId", taskId,
                "checkPackageInfo", JSON.toJSONString(List.of(Map.of("pgCode", pgCode, "checkCode", "A".repeat(344))))));
        assertEquals(0, refused.getIntValue("status"), refused.toJSONString());
        assertTrue(refused.getString("message").contains("不是合法的校验码"), refused.toJSONString());
        assertEquals("VERIFY_CHECKCODE", status(taskId));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * From the step after the check a service is selected, the package transferred, the
     * common database checked and its backup confirmed; the automatic steps unzip, back up the
     * service's files, overwrite them, build and push its image to the registry and wait for the
     * image update, which sets the new image on the service's Kubernetes deployment; the task finishes.
     */
    @Test
    void theChainRunsBehindTheCheck() throws Exception {
        Path install = service("img-1", "weaver-img");
        Files.writeString(Files.createDirectories(install.resolve("version")).resolve("version_img.properties"), "v=1\n");
        Files.writeString(DOCKER_SETTING, "imageRepository=registry.local\n");
        String taskId = taskBehindTheCheck("img-1", Map.of("ecology/weaver-img/webapps/ROOT/WEB-INF/classes/new.properties", "b=2\n"));

        assertEquals(1, upcenter("transferPackage", Map.of("taskId", taskId)).getIntValue("status"));
        JSONObject checked = upcenter("checkdb", Map.of("taskId", taskId));
        assertEquals(1, checked.getIntValue("status"), checked.toJSONString());
        assertEquals(1, upcenter("customerVerifyDbBak", Map.of("taskId", taskId)).getIntValue("status"));
        JSONObject waiting = upcenter("autoUpgrade", Map.of("taskId", taskId));
        assertEquals(3, waiting.getIntValue("status"), waiting.toJSONString());
        String image = waiting.getJSONObject("autoUpdateImage").getJSONArray("images").getString(0).split(" ")[1];
        assertTrue(image.startsWith("registry.local/weaver-img:"), image);

        assertEquals("b=2\n", Files.readString(install.resolve("webapps/ROOT/WEB-INF/classes/new.properties")));
        String bakupDirName = jdbcTemplate.queryForObject("select bakup_dir_name from up_process where task_id = ?", String.class, taskId);
        assertEquals("a=1\n", Files.readString(HOME.resolve("versionupgrade/bakRecord/weaver-img").resolve(bakupDirName)
                .resolve("webapps/ROOT/WEB-INF/classes/app.properties")));
        assertEquals("v=1\n", Files.readString(HOME.resolve("versionupgrade/bakRecord/weaver-img").resolve(bakupDirName)
                .resolve("version/version_img.properties")));
        assertTrue(Files.exists(Path.of(System.getenv("DOCKER_STUB_STATE"), "registry", image.replace('/', '_').replace(':', '_'))));

        JSONObject updated = upcenter("autoUpdateImage", Map.of("taskId", taskId, "autoUpdateImageMode", "k8s"));
        assertEquals(1, updated.getIntValue("status"), updated.toJSONString());
        assertTrue(get("http://127.0.0.1:" + K8S + "/apis/apps/v1/namespaces/default/deployments/weaver-img").contains(image));
        assertEquals("UPGRADE_SUCCESS", status(taskId));
        assertEquals("FINISH", jdbcTemplate.queryForObject("select process_status from up_process where task_id = ?", String.class, taskId));
    }

    /**
     * The image step with each way of publishing: an image saved as a tar file, the service's
     * files put to Artifactory and to Nexus, and the secondary development service's pom and
     * classes pushed with JGit to its repository, whose CI webhook is then called.
     */
    @Test
    void theImagesArePublished() throws Exception {
        service("img-1", "weaver-img");
        Path secondev = service("sec-1", "weaver-secondev-service");
        Path bare = Files.createTempDirectory("secondev").resolve("repo.git");
        Git.init().setBare(true).setDirectory(bare.toFile()).setInitialBranch("main").call().close();
        Path work = Files.createTempDirectory("secondev-work");
        try (Git git = Git.cloneRepository().setURI(bare.toUri().toString()).setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><artifactId>secondev</artifactId><dependencies/></project>\n");
            git.add().addFilepattern("pom.xml").call();
            git.commit().setMessage("init").setAuthor("it", "it@localhost").setCommitter("it", "it@localhost").call();
            git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
        }
        String taskId = taskBehindTheCheck("img-1,sec-1", Map.of("ecology/public/readme.txt", "-"));
        String pgCode = jdbcTemplate.queryForObject("select pg_codes from up_task where task_id = ?", String.class, taskId);
        Path parentPom = HOME.resolve("versionupgrade/unzipVersionTempPath/ecology_" + pgCode + "/public/other/weaver-parent-pom.xml");
        Files.createDirectories(parentPom.getParent());
        Files.writeString(parentPom, "<project><dependencyManagement><dependencies/></dependencyManagement></project>\n");
        String repository = "imageRepository=registry.local\n";
        String artifactory = "enableArtifactory=1\nartifactoryUrl=http://127.0.0.1:" + ARTIFACTS + "/artifactory\nartifactoryRepoName=generic\n";
        String nexus = "enableNexus=1\nnexusUrl=http://127.0.0.1:" + ARTIFACTS + "/nexus\nnexusUsername=it\nnexusPassword=it\nnexusRepository=raw\n";
        String pomParser = "pomParser=1\nsecondDevGitUrl=" + bare.toUri() + "\nsecondDevGitBranch=main\n";
        String from = "TRANSFER_PACKAGE";
        for (String settings : List.of("saveImageOnly=1\n", artifactory, nexus, pomParser)) {
            Files.writeString(DOCKER_SETTING, repository + settings);
            changeStatus(taskId, from, "PRODUCT_IMAGE");
            JSONObject made = upcenter("productImage", Map.of("taskId", taskId));
            assertEquals(1, made.getIntValue("status"), settings + made.toJSONString());
            from = "EXECUTE_SQL";
        }
        try (Stream<Path> saved = Files.list(HOME.resolve("versionupgrade/dockersave"))) {
            assertTrue(saved.anyMatch(p -> p.getFileName().toString().startsWith("weaver-img_")));
        }
        String received = get("http://127.0.0.1:" + ARTIFACTS + "/received");
        assertTrue(received.contains("/artifactory/generic/weaver-img/weaver-img.tar.gz"), received);
        assertTrue(received.contains("/nexus/repository/raw/") && received.contains("weaver-img/weaver-img.tar.gz"), received);
        try (Git git = Git.open(bare.toFile())) {
            assertTrue(git.log().call().iterator().next().getFullMessage().startsWith("Update from CICD process"));
        }
        assertTrue(get("http://127.0.0.1:" + RECEIVER + "/received").contains("/webhook/cicd"));
        assertFalse(Files.exists(secondev.resolve("versionupgrade/unziptemp")));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * A container task's file-change log is refused while the task has no
     * file-change report; with one stored, the download holds the report's main line and details.
     */
    @Test
    void fileChangeLogDownload() throws Exception {
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "containerType", "value", "docker")).getIntValue("status"));
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        JSONObject refused = upcenter("downloadFileChangeLog", Map.of("taskId", taskId));
        assertEquals("未发现文件变动，无需下载！", refused.getString("message"), refused.toJSONString());

        jdbcTemplate.update("insert into up_upgrade_report(task_id, report_type, server_name, ip, title, detail) values(?, 'fileChange', 'weaver-img', '127.0.0.1', '', ?)",
                taskId, JSON.toJSONString(Map.of("updateFileList", List.of("WEB-INF/web.xml"))));
        JSONObject download = upcenter("downloadFileChangeLog", Map.of("taskId", taskId));
        assertEquals(1, download.getIntValue("status"), download.toJSONString());
        assertTrue(download.getString("fullpath").endsWith("download/" + download.getString("filename")), download.toJSONString());
        assertEquals("- 风险：【文件变动检查】不通过，共检测到1个文件在升级前已发生过变动；\n服务名：weaver-img\nip：127.0.0.1\n"
                + "概述：修改文件：1个\n变动详情：[WEB-INF/web.xml]\n\n\n", Files.readString(Path.of(download.getString("fullpath"))));
    }

    /**
     * Image repositories are added (one address once), the first is the main one, another
     * made main becomes the image step's repository; the image update mode is chosen for a running
     * task and kept for later ones, an unknown mode refused.
     */
    @Test
    void registryAndImageUpdateSettings() throws Exception {
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "containerType", "value", "docker")).getIntValue("status"));
        assertEquals(1, upcenter("addImageRepository", Map.of("url", "registry-a.local", "username", "u", "password", "p")).getIntValue("status"));
        assertEquals(0, upcenter("addImageRepository", Map.of("url", "registry-a.local")).getIntValue("status"));
        assertEquals(1, upcenter("addImageRepository", Map.of("url", "registry-b.local")).getIntValue("status"));
        JSONObject repositories = upcenter("getImageRepositories", Map.of());
        assertEquals(2, repositories.getJSONArray("data").size());
        assertTrue(repositories.getJSONArray("data").getJSONObject(0).getBooleanValue("main"));
        assertFalse(repositories.toJSONString().contains("\"p\""));
        assertEquals(1, upcenter("setMainRepository", Map.of("url", "registry-b.local")).getIntValue("status"));
        assertTrue(Files.readString(DOCKER_SETTING).contains("imageRepository=registry-b.local"));
        assertEquals(0, upcenter("setMainRepository", Map.of("url", "registry-c.local")).getIntValue("status"));

        assertEquals(0, upcenter("saveUpgradeSettings", Map.of()).getIntValue("status"));
        String taskId = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(0, upcenter("saveUpgradeSettings", Map.of("taskId", taskId, "autoUpdateImageMode", "nope")).getIntValue("status"));
        assertEquals(1, upcenter("saveUpgradeSettings", Map.of("taskId", taskId, "settings", JSON.toJSONString(Map.of("autoUpdateImage", Map.of("mode", "k8s:persist"))))).getIntValue("status"));
        assertEquals("k8s", upcenter("getUpgradeSettings", Map.of()).getJSONObject("autoUpdateImage").getString("persistedMode"));
        assertTrue(upcenter("autoUpdateImage", Map.of("taskId", taskId)).getString("message").contains("状态不匹配"));
        upcenter("stopUpgrade", Map.of("taskId", taskId));
    }

    /**
     * Stop, force stop and reconnect: a stopped task leaves the tasks in progress, one
     * force-stopped from the history also leaves the history; the reconnect code, a placeholder
     * here, is refused.
     */
    @Test
    void stopForceStopAndReconnect() throws Exception {
        assertEquals(1, upcenter("fastDealConfig", Map.of("key", "containerType", "value", "docker")).getIntValue("status"));
        String stopped = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals(1, upcenter("stopUpgrade", Map.of("taskId", stopped)).getIntValue("status"));
        assertEquals("升级已取消", upcenter("getUpgradeMessage", Map.of("taskId", stopped)).getString("message"));
        String forced = upcenter("createTask", Map.of()).getString("taskId");
        assertEquals("强制取消升级成功！", upcenter("forceStopUpgrade", Map.of("taskId", forced)).getString("message"));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from up_task where task_id = ?", Integer.class, forced));
        JSONObject reconnect = upcenter("verifyReconnectUpgradeCode", Map.of("reconnectUpgradeCode", "code-of-" + stopped));
        assertEquals("接回码已失效！", reconnect.getString("message"), reconnect.toJSONString());
    }

    /**
     * The SDK jar rules of a package: a rule whose condition holds deletes the old jar and
     * adds the new one, one whose condition fails does nothing, a jar standing in two versions is
     * set aside; a rule that does not parse is refused.
     */
    @Test
    void sdkJarRules() throws Exception {
        Path rules = Files.createTempFile("replaceRule", ".json");
        Files.writeString(rules, JSON.toJSONString(Map.of("replaceItemList", List.of(
                Map.of("sourceJars", List.of("weaver-common-jar"), "condition", "weaver-common-jar < \"1.5\"",
                        "deleteTargetJars", Map.of("weaver-common-jar", ""), "addTargetJars", List.of("weaver-common-jar-1.5.jar")),
                Map.of("sourceJars", List.of("fastjson"), "condition", "fastjson >= \"2.0\"",
                        "deleteTargetJars", Map.of("fastjson", ""), "addTargetJars", List.of("fastjson-2.1.jar"))))));
        JSONObject exe = (JSONObject) invoke("weaver.monitor.infracore.util.JarUpgradeSemanticUtil", null, "getExeJars",
                new java.util.ArrayList<>(List.of("weaver-common-jar-1.2.jar", "fastjson-1.2.83.jar", "guava-30.jar", "guava-31.jar")), rules.toString());
        assertEquals(1, exe.getIntValue("status"), exe.toJSONString());
        assertEquals(List.of("weaver-common-jar-1.2.jar"), List.copyOf(exe.getJSONArray("deleteJarSet").toJavaList(String.class)));
        assertEquals(List.of("weaver-common-jar-1.5.jar"), List.copyOf(exe.getJSONArray("addJarSet").toJavaList(String.class)));
        assertEquals(2, exe.getJSONArray("duplicateJarSet").size());

        Files.writeString(rules, JSON.toJSONString(Map.of("replaceItemList", List.of(
                Map.of("sourceJars", List.of(), "condition", "", "deleteTargetJars", Map.of("guava", ""), "addTargetJars", List.of()),
                Map.of("sourceJars", List.of("fastjson", "weaver-common-jar"), "condition", "fastjson < \"2.0\" && weaver-common-jar < \"1.5\"",
                        "addTargetJars", List.of("weaver-common-jar-1.5.jar"))))));
        JSONObject both = (JSONObject) invoke("weaver.monitor.infracore.util.JarUpgradeSemanticUtil", null, "getExeJars",
                new java.util.ArrayList<>(List.of("weaver-common-jar-1.2.jar", "fastjson-1.2.83.jar", "guava-30.jar")), rules.toString());
        assertEquals("[guava-30.jar]", String.valueOf(both.get("deleteJarSet")), both.toJSONString());
        assertEquals("[weaver-common-jar-1.5.jar]", String.valueOf(both.get("addJarSet")), both.toJSONString());

        Files.writeString(rules, JSON.toJSONString(Map.of("replaceItemList", List.of(Map.of("sourceJars", List.of("fastjson"),
                "condition", "fastjson >>> \"2.0\"", "deleteTargetJars", Map.of(), "addTargetJars", List.of())))));
        JSONObject refused = (JSONObject) invoke("weaver.monitor.infracore.util.JarUpgradeSemanticUtil", null, "getExeJars",
                new java.util.ArrayList<>(List.of("fastjson-1.2.83.jar")), rules.toString());
        assertTrue(refused.getString("message").startsWith("语法错误"), refused.toJSONString());
    }
}
