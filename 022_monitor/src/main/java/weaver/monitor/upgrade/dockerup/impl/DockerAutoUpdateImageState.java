package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.k8s.BaseTools;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * Updates the services to the images the image step made (the task's image log
 * dockerurl-&lt;taskId&gt;.log: one "project image" line each), as the mode chosen says: manual
 * (the images are only listed, the customer deploys them) or k8s (each project's deployment of the
 * namespace gets its container's new image through the Kubernetes API). The mode is the task's
 * choice, else the one kept in the docker settings (autoUpdateImageMode), else manual.
 */
public class DockerAutoUpdateImageState extends DockerState {
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_K8S = "k8s";
    private static final String MODE_KEY = "autoUpdateImageMode";
    private static final String PERSIST_SUFFIX = ":persist";

    /**
     * A choice of the page: the mode, and whether it is kept for later upgrades.
     */
    public static class SettingSelection {
        private final String mode;
        private final boolean persist;

        SettingSelection(String mode, boolean persist) {
            this.mode = mode;
            this.persist = persist;
        }

        public String getMode() {
            return mode;
        }

        public boolean isPersist() {
            return persist;
        }
    }

    /**
     * "k8s" or "manual" for this task, "k8s:persist" also kept for later upgrades; null for no mode.
     */
    public static SettingSelection parseSettingSelection(String selection) {
        String value = Util.null2String(selection).trim();
        boolean persist = value.endsWith(PERSIST_SUFFIX);
        String mode = persist ? value.substring(0, value.length() - PERSIST_SUFFIX.length()) : value;
        return MODE_MANUAL.equals(mode) || MODE_K8S.equals(mode) ? new SettingSelection(mode, persist) : null;
    }

    public static void persistMode(String mode) {
        PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, MODE_KEY, mode);
    }

    private static String persistedMode() {
        return Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, MODE_KEY), MODE_MANUAL);
    }

    private static String modeOf(UpTask upTask) {
        return upTask == null || Util.isBlank(upTask.getAutoUpdateImageMode()) ? persistedMode() : upTask.getAutoUpdateImageMode();
    }

    /**
     * The settings page: the kept mode and the modes to choose.
     */
    public JSONObject buildUpgradeSettingsConfig(UpTask upTask) {
        JSONObject config = new JSONObject();
        config.put("autoUpdateImageMode", modeOf(upTask));
        config.put("persistedMode", persistedMode());
        JSONArray options = new JSONArray();
        options.add(new JSONObject().fluentPut("value", MODE_MANUAL).fluentPut("label", "手动更新镜像"));
        options.add(new JSONObject().fluentPut("value", MODE_K8S).fluentPut("label", "自动更新k8s deployment镜像"));
        config.put("options", options);
        return config;
    }

    /**
     * The waiting task's choice: as the settings, with the images made.
     */
    public JSONObject buildAutoUpdateImageConfig(UpTask upTask) {
        JSONObject config = buildUpgradeSettingsConfig(upTask);
        config.put("images", images(upTask.getTaskId()));
        return config;
    }

    private static List<String> images(String taskId) {
        try {
            return readImages(taskId);
        } catch (Exception e) {
            return List.of();
        }
    }

    private static List<String> readImages(String taskId) throws IOException {
        File log = new File(ConfigPath.DOCKER_URL_PATH + "dockerurl-" + taskId + ".log");
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    @Override
    public JSONObject autoUpdateImage(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        SettingSelection chosen = parseSettingSelection(Util.null2String(request.getAttribute(MODE_KEY)));
        if (chosen != null) {
            upTask.setAutoUpdateImageMode(chosen.getMode());
            if (chosen.isPersist()) {
                persistMode(chosen.getMode());
            }
        }
        String mode = modeOf(upTask);
        if (!MODE_K8S.equals(mode)) {
            uplogger.info("镜像已制作，请手动更新镜像：" + images(upTask.getTaskId()), true);
            return successed("镜像已制作，请手动更新镜像");
        }
        try {
            AppsV1Api api = new AppsV1Api(Config.defaultClient());
            String namespace = BaseTools.getNamespace();
            for (String line : readImages(upTask.getTaskId())) {
                String[] projectAndImage = line.trim().split("\\s+");
                if (projectAndImage.length != 2 || projectAndImage[1].endsWith(".tar")) {
                    continue;
                }
                String project = projectAndImage[0];
                V1Deployment deployment = api.readNamespacedDeployment(project, namespace, null);
                List<V1Container> containers = deployment.getSpec().getTemplate().getSpec().getContainers();
                V1Container container = containers.stream().filter(c -> project.equals(c.getName())).findFirst().orElse(containers.get(0));
                container.setImage(projectAndImage[1]);
                api.replaceNamespacedDeployment(project, namespace, deployment, null, null, null, null);
                uplogger.info("已更新 " + project + " 的镜像为 " + projectAndImage[1], true);
            }
        } catch (Exception e) {
            return failed("更新镜像失败：" + e.getMessage());
        }
        return successed("镜像更新成功");
    }
}
