package weaver.monitor.rule.common.ui.services.aroundService.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3 of issue 21: the docker run command of the running nginx container, recreated with runlike
 * when NginxUpgrader finds it in neither run.txt nor dockerInstall.log, on the docker CLI stand-in.
 */
class RunlikeCommandUtilTest {

    @TempDir
    Path state;

    private String docker(String command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("../stubs/docker").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("DOCKER_STUB_STATE", state.toString());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new Exception("exit " + process.exitValue() + ": " + output);
        }
        return output;
    }

    @Test
    void theMatchingContainersRunCommandIsRecreated() throws Exception {
        docker("docker run -d --name nginx --hostname slb -p 80:80 -v /opt/nginx/conf.d:/etc/nginx/conf.d nginx:1.25");
        docker("docker run -d --name redis redis:7");

        String script = RunlikeCommandUtil.resolveDockerRunScript(this::docker, (name, image) -> image.startsWith("nginx"));

        assertEquals("docker run --name=nginx --hostname=slb -p 80:80 -v /opt/nginx/conf.d:/etc/nginx/conf.d nginx:1.25", script);
        Exception none = assertThrows(Exception.class, () -> RunlikeCommandUtil.resolveDockerRunScript(this::docker, (name, image) -> false));
        assertEquals("未发现匹配的运行中容器", none.getMessage());
    }
}
