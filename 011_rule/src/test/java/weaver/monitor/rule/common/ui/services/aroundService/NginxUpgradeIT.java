package weaver.monitor.rule.common.ui.services.aroundService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * NginxUpgrader (rule-ui) swaps the nginx container of a docker-deployed robot's
 * machine for one of the uploaded image and writes its run.txt; a new image whose nginx -t fails is
 * rolled back to the old container. Docker is the stand-in, on the robot's PATH.
 */
class NginxUpgradeIT extends UiMonitor {

    private static final Path DOCKER = HOME.resolve("docker");
    private static final String RUN = "docker run -d --name nginx -v /opt/weaver/slb/conf.d:/etc/nginx/conf.d ";
    private static final String RUNLIKE = "swr.cn-north-4.myhuaweicloud.com/ddn-k8s/docker.io/assaflavie/runlike:latest";

    static {
        try {
            Files.writeString(HOME.resolve("app/config/param.properties"), "update-nginx=1\n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A docker save archive of an image whose nginx -t runs the given script.
     */
    private static Path image(Path archive, String tag, String nginxTest) throws Exception {
        Path dir = Files.createTempDirectory(HOME, "image");
        Path nginx = Files.createDirectories(dir.resolve("fs/opt/weaver/slb/sbin")).resolve("nginx");
        Files.writeString(nginx, nginxTest);
        Files.createDirectories(dir.resolve("img/layer"));
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64" : "amd64";
        Files.writeString(dir.resolve("img/config.json"), "{\"architecture\":\"" + arch + "\",\"os\":\"linux\",\"config\":{\"Labels\":{\"tag\":\"" + tag + "\"}}}");
        Files.writeString(dir.resolve("img/manifest.json"), "[{\"Config\":\"config.json\",\"RepoTags\":[\"" + tag + "\"],\"Layers\":[\"layer/layer.tar\"]}]");
        DockerStandIn.sh(DOCKER, "tar -cf " + dir.resolve("img/layer/layer.tar") + " -C " + dir.resolve("fs") + " . && mkdir -p " + archive.getParent()
                + " && tar -cf " + archive + " -C " + dir.resolve("img") + " manifest.json config.json layer");
        return archive;
    }

    private static String containerImage() throws Exception {
        return DockerStandIn.sh(DOCKER, "docker inspect --format='{{.Image}}' nginx").trim();
    }

    @Test
    void theNginxContainerIsSwappedForTheNewImageAndABrokenOneRolledBack() throws Exception {
        String ip = startRobot("env", DockerStandIn.env(DOCKER)[0], DockerStandIn.env(DOCKER)[1]);
        ruleUiLoaded();
        jdbcTemplate.update("update monitoragent set is_container_deploy = 1 where ip = ?", ip);
        DockerStandIn.sh(DOCKER, "docker load -i " + image(HOME.resolve("old.tar"), "nginx:1.25", "exit 0\n") + " && " + RUN + "nginx:1.25");
        Path slb = Files.createDirectories(HOME.resolve("slb"));
        Files.writeString(slb.resolve("run.txt"), RUN + "nginx:1.25\n");
        String machineId = jdbcTemplate.queryForObject("select id from machine_info where ip = ?", String.class, ip);
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, install_path, enable) values ('nginx-1', 'nginx', 'around_server', ?, ?, '1')",
                machineId, slb.toString());
        image(HOME.resolve("temp/nginx-update/nginx-1.26.tar"), "nginx:1.26", "exit 0\n");
        image(HOME.resolve("temp/nginx-update/nginx-1.27.tar"), "nginx:1.27", "echo 'nginx: [emerg] unknown directive'; exit 1\n");
        String oldImage = containerImage();

        Object upgrader = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.services.aroundService.impl.NginxUpgrader").getConstructor().newInstance();
        Method upgrade = upgrader.getClass().getMethod("upgradeMiddleware", String.class, String.class);
        upgrader.getClass().getMethod("checkEnvironment").invoke(upgrader);
        upgrade.invoke(upgrader, "nginx-1.26.tar", "upgrade-page");

        String newImage = containerImage();
        assertTrue(!newImage.equals(oldImage) && newImage.startsWith("sha256:"), newImage);
        assertEquals(RUN + "nginx:1.26", Files.readString(slb.resolve("run.txt")).trim());
        assertTrue(!Files.exists(HOME.resolve("temp/nginx-update/nginx-1.26.tar")) && !Files.exists(slb.resolve("nginx-1.26.tar")));

        InvocationTargetException broken = assertThrows(InvocationTargetException.class, () -> upgrade.invoke(upgrader, "nginx-1.27.tar", "upgrade-page"));
        assertTrue(broken.getCause().getMessage().contains(ip), broken.getCause().getMessage());
        assertEquals(newImage, containerImage());
        assertEquals("true", DockerStandIn.sh(DOCKER, "docker inspect --format='{{.State.Running}}' nginx").trim());
        assertEquals(RUN + "nginx:1.26", Files.readString(slb.resolve("run.txt")).trim());

        // a run.txt without the container's name fails the server, though runlike could answer
        DockerStandIn.sh(DOCKER, "docker load -i " + image(HOME.resolve("runlike.tar"), RUNLIKE, "exit 0\n") + " && docker push " + RUNLIKE);
        Files.writeString(slb.resolve("run.txt"), "docker run -d nginx:1.26\n");
        image(HOME.resolve("temp/nginx-update/nginx-1.28.tar"), "nginx:1.28", "exit 0\n");
        InvocationTargetException unnamed = assertThrows(InvocationTargetException.class, () -> upgrade.invoke(upgrader, "nginx-1.28.tar", "upgrade-page"));
        assertTrue(unnamed.getCause().getMessage().contains(ip), unnamed.getCause().getMessage());
        assertEquals(newImage, containerImage());
        assertEquals("docker run -d nginx:1.26", Files.readString(slb.resolve("run.txt")).trim());
    }

    @Test
    void theImageOfARunScriptWithCombinedFlagsIsReplaced() throws Exception {
        ruleUiLoaded();
        Method update = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                .loadClass("weaver.monitor.rule.common.ui.services.aroundService.util.DockerRunCommandUtil").getMethod("updateScriptDockerRunImages", String.class, String.class);
        assertEquals("docker run -itd --name nginx nginx:1.26", update.invoke(null, "docker run -itd --name nginx nginx:1.25", "Loaded image: nginx:1.26"));
    }
}
