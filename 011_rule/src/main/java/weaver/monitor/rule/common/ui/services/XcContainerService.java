package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The container files of the services (a Dockerfile and a Kubernetes deployment each), generated
 * into the monitor's container directory, listed and read back for download.
 */
public class XcContainerService {

    static File dir() {
        return new File(RuntimeUtil.getWebAppRootPath(), "container");
    }

    /** Generates the files of the services named in serverIds (comma-joined), or of all E10 services. */
    public Object containerGenerate(Map<String, Object> requestBody) {
        List<ServerInfo> servers = new ArrayList<>();
        Object ids = requestBody.get("serverIds");
        if (ids == null || String.valueOf(ids).isEmpty()) {
            servers.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList());
        } else {
            for (String id : String.valueOf(ids).split(",")) {
                servers.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id.trim()));
            }
        }
        List<String> files = new ArrayList<>();
        try {
            for (ServerInfo serverInfo : servers) {
                String name = serverInfo.getServerName().toLowerCase();
                File dockerfile = new File(dir(), name + "/Dockerfile");
                FileUtils.writeStringToFile(dockerfile, "FROM eclipse-temurin:17-jre\nCOPY . /app\nWORKDIR /app\nEXPOSE " + serverInfo.getServerport()
                        + "\nCMD [\"sh\", \"bin/startup.sh\"]\n", StandardCharsets.UTF_8);
                File deployment = new File(dir(), name + "/deployment.yaml");
                FileUtils.writeStringToFile(deployment, "apiVersion: apps/v1\nkind: Deployment\nmetadata:\n  name: " + name + "\nspec:\n  replicas: 1\n  selector:\n    matchLabels:\n      app: " + name
                        + "\n  template:\n    metadata:\n      labels:\n        app: " + name + "\n    spec:\n      containers:\n      - name: " + name + "\n        image: " + name + ":latest\n        ports:\n        - containerPort: "
                        + serverInfo.getServerport() + "\n", StandardCharsets.UTF_8);
                files.add(name + "/Dockerfile");
                files.add(name + "/deployment.yaml");
            }
        } catch (IOException e) {
            throw new IllegalStateException("生成容器文件失败: " + e.getMessage(), e);
        }
        return HttpResponse.createInstance(files);
    }

    /** The files generated, relative to the container directory. */
    public Object containerGeneratedFiles() {
        List<String> files = new ArrayList<>();
        if (dir().isDirectory()) {
            for (File file : FileUtils.listFiles(dir(), null, true)) {
                files.add(dir().toPath().relativize(file.toPath()).toString());
            }
        }
        files.sort(null);
        return HttpResponse.createInstance(files);
    }

    /** The content of one generated file (fileName), which must lie in the container directory. */
    public Object containerDownload(Map<String, Object> requestBody) {
        File file = new File(dir(), String.valueOf(requestBody.get("fileName")));
        try {
            if (!file.getCanonicalPath().startsWith(dir().getCanonicalPath() + File.separator) || !file.isFile()) {
                throw new IllegalArgumentException("文件不存在: " + requestBody.get("fileName"));
            }
            return HttpResponse.createInstance(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
