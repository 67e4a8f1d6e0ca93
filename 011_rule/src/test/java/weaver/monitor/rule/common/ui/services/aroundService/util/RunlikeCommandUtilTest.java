package weaver.monitor.rule.common.ui.services.aroundService.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.rule.common.ui.services.aroundService.DockerStandIn;

/**
 * The docker run command of the running nginx container, recreated with runlike
 * when NginxUpgrader finds it in neither run.txt nor dockerInstall.log, on the docker CLI stand-in.
 */
class RunlikeCommandUtilTest {

    @TempDir
    Path state;

    private String docker(String command) throws Exception {
        return DockerStandIn.sh(state, command);
    }

    @Test
    void theMatchingContainersRunCommandIsRecreated() throws Exception {
        // runlike's image is in the registry it is pulled from; the stopped nginx container is not running, so not recreated
        docker("mkdir " + state.resolve("runlike") + " && echo 'FROM python:3-alpine' > " + state.resolve("runlike/Dockerfile") + " && docker build -t "
                + RunlikeCommandUtil.RUNLIKE_IMAGE + " " + state.resolve("runlike") + " && docker push " + RunlikeCommandUtil.RUNLIKE_IMAGE);
        docker("docker run -d --name nginx --hostname slb -p 80:80 -v /opt/nginx/conf.d:/etc/nginx/conf.d nginx:1.25");
        docker("docker run -d --name nginx-old nginx:1.24 && docker stop nginx-old");
        docker("docker run -d --name redis redis:7");

        String script = RunlikeCommandUtil.resolveDockerRunScript(this::docker, (name, image) -> image.startsWith("nginx"));

        assertEquals("docker run --name=nginx --hostname=slb -p 80:80 -v /opt/nginx/conf.d:/etc/nginx/conf.d nginx:1.25", script);
        Exception none = assertThrows(Exception.class, () -> RunlikeCommandUtil.resolveDockerRunScript(this::docker, (name, image) -> false));
        assertEquals("未发现匹配的运行中容器", none.getMessage());
    }
}
