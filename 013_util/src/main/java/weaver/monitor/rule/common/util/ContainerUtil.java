package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * Container deployments of the platform and the docker CLI of the monitor's machine; the
 * monitor's ContainerUtil gives isNewContainerDeploy.
 */
public class ContainerUtil extends weaver.monitor.util.ContainerUtil {

    private static final Logger logger = Logger.getLogger(ContainerUtil.class);
    /** the container services' copies, one directory per project */
    private static final String DOCKER_SERVER_PATH = ConfigPath.MOUNT_FILE_PATH + File.separator + "dockerserver" + File.separator + "ecology";
    /** the Dockerfile directory that a base image update package ships */
    private static final String DOCKERFILE_PATH = ConfigPath.MOUNT_FILE_PATH + File.separator + "dockerfile";
    private static final Pattern FROM_LINE = Pattern.compile("(?m)^FROM\\s+\\S+");

    /**
     * True when the monitor itself runs in a container (docker or a Kubernetes pod).
     */
    public static boolean isContainerEm() {
        return new File("/.dockerenv").exists() || System.getenv("KUBERNETES_SERVICE_HOST") != null;
    }

    /**
     * Compares dotted versions number by number, 10.0.2605.01 against 10.0.2605.1 is equal; a
     * blank version is never greater or equal.
     */
    public static boolean isVersionGreaterThanOrEqual(String version, String base) {
        if (StringUtils.isBlank(version) || StringUtils.isBlank(base)) {
            return false;
        }
        String[] a = version.replaceAll("^[^\\d]+", "").split("[^\\d]+");
        String[] b = base.replaceAll("^[^\\d]+", "").split("[^\\d]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    /**
     * Docker's root directory on this machine; "" when docker does not answer.
     */
    public static String ScanDockerRoot() {
        try {
            CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult("docker info --format '{{.DockerRootDir}}'");
            return result.isSuccess() && !result.getOutputLines().isEmpty() ? result.getOutputLines().get(0).trim() : "";
        } catch (Exception e) {
            logger.error("获取docker根目录失败", e);
            return "";
        }
    }

    /**
     * True when the docker settings ask to save images as tar files instead of pushing them.
     */
    public static boolean isSaveImageOnlyEnabled(Map<String, String> configValues) {
        return "1".equals(configValues.get("saveImageOnly"));
    }

    /**
     * Removes the local image; a failure is only logged.
     */
    public static void delImage(String imageName) {
        CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult("docker rmi -f " + imageName);
        if (!result.isSuccess()) {
            logger.error("删除镜像失败: {}, {}", imageName, result.getOutputTail());
        }
    }

    /**
     * Removes the dangling images that image builds leave; a failure is only logged.
     */
    public static void cleanImages() {
        CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult("docker image prune -f");
        if (!result.isSuccess()) {
            logger.error("清理镜像失败: {}", result.getOutputTail());
        }
    }

    /**
     * The image repository address of the docker settings; null when not set.
     */
    public static String getImageUrl() {
        return SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");
    }

    /**
     * Logs docker in to the image repository with the account of the docker settings; a repository
     * without an account needs no login. The password goes through stdin, not the command line.
     */
    public static void loginRepository() {
        String username = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepositoryUsername");
        if (StringUtils.isBlank(username)) {
            return;
        }
        Map<String, String> env = new HashMap<>();
        env.put("DOCKER_REGISTRY", StringUtils.defaultString(getImageUrl()));
        env.put("DOCKER_USERNAME", username);
        env.put("DOCKER_PASSWORD", StringUtils.defaultString(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepositoryPassword")));
        CommandUtil.execDirectCommand(null, env, "/bin/sh", "-c",
                "printf '%s' \"$DOCKER_PASSWORD\" | docker login -u \"$DOCKER_USERNAME\" --password-stdin \"$DOCKER_REGISTRY\"");
    }

    /**
     * Where a saved (not pushed) image's tar file goes; it outlives the cleaning of the build directories.
     */
    public static String getLocalImageTarPath(String imageName, String imageTag) {
        return ConfigPath.MOUNT_FILE_PATH + File.separator + "dockersave" + File.separator
                + imageName.replace("/", "_") + "_" + imageTag + ".tar";
    }

    /**
     * Packs the install directory into projectName.tar.gz: for an image build beside the shipped
     * Dockerfile in DOCKER_IMAGE_PATH/projectName, else as the artifact to push (into the project's
     * Git directory when pushToGit is on).
     */
    public static void compressServer(String projectName, String installPath, boolean isNormalDeploy) {
        boolean pushToGit = "1".equals(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "pushToGit"));
        File targetDir = new File((!isNormalDeploy && pushToGit ? ConfigPath.GIT_PUSH : ConfigPath.DOCKER_IMAGE_PATH) + projectName);
        try {
            FileUtils.forceMkdir(targetDir);
            if (isNormalDeploy) {
                FileUtils.copyDirectory(new File(DOCKERFILE_PATH), targetDir);
            }
        } catch (IOException e) {
            throw new RuntimeException(projectName + "准备镜像文件失败: " + e.getMessage(), e);
        }
        CommandUtil.execSystemCommand(String.format("tar -czf \"%s/%s.tar.gz\" -C \"%s\" .", targetDir.getPath(), projectName, installPath));
    }

    /**
     * Builds repository/prefix+project:tag in the project's build directory (the Dockerfile finds
     * the archive through the PROJECT_NAME build argument), then saves it as a tar file or pushes it.
     */
    public static void buildAndPushOrSaveImage(String projectName, String imageRepositoryUrl, String imageTag, String imagePrefix, boolean saveImageOnly) {
        String imageName = imageRepositoryUrl + "/" + imagePrefix + projectName + ":" + imageTag;
        CommandUtil.execSystemCommand("docker build --build-arg PROJECT_NAME=" + projectName + " -t " + imageName + " .",
                ConfigPath.DOCKER_IMAGE_PATH + projectName);
        if (saveImageOnly) {
            File tar = new File(getLocalImageTarPath(imagePrefix + projectName, imageTag));
            tar.getParentFile().mkdirs();
            CommandUtil.execSystemCommand("docker save -o \"" + tar.getPath() + "\" " + imageName);
        } else {
            CommandUtil.execSystemCommand("docker push " + imageName);
        }
    }

    /**
     * Points the FROM line of the project's Dockerfile in its Git repository (gitAddress/project.git
     * of the docker settings) at the new image and pushes it to the branch.
     */
    public static void updateDockerfile(String imageRepositoryUrl, String projectName, String imageTag, String imagePrefix, String branch) {
        String gitAddress = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "gitAddress");
        String from = "FROM " + imageRepositoryUrl + "/" + imagePrefix + projectName + ":" + imageTag;
        File repoDir = new File(ConfigPath.GIT_PUSH + projectName);
        FileUtils.deleteQuietly(repoDir);
        CommandUtil.execSystemCommand(String.format("git clone --depth 1 -b %s %s/%s.git \"%s\"", branch, gitAddress, projectName, repoDir.getPath()));
        File dockerfile = new File(repoDir, "Dockerfile");
        try {
            String content = dockerfile.exists() ? FileUtils.readFileToString(dockerfile, StandardCharsets.UTF_8) : "";
            Matcher matcher = FROM_LINE.matcher(content);
            content = matcher.find() ? matcher.replaceFirst(Matcher.quoteReplacement(from)) : from + "\n" + content;
            FileUtils.writeStringToFile(dockerfile, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(projectName + "更新Dockerfile失败: " + e.getMessage(), e);
        }
        CommandUtil.execSystemCommand("git add Dockerfile", repoDir.getPath());
        CommandUtil.execSystemCommand("git commit -m 'update image " + imageTag + "'", repoDir.getPath());
        CommandUtil.execSystemCommand("git push origin " + branch, repoDir.getPath());
    }

    /**
     * A saved image reaches no repository, so it can neither be deployed automatically nor put
     * into a Dockerfile: those switches may not be on with saveImageOnly.
     */
    public static void validateSaveImageOnlyConfig(Map<String, String> configValues) {
        if (isSaveImageOnlyEnabled(configValues)
                && ("1".equals(configValues.get("enableAutoDeploy")) || "1".equals(configValues.get("pushDockerfile")))) {
            throw new RuntimeException("saveImageOnly 开启时不能同时开启 enableAutoDeploy 或 pushDockerfile");
        }
    }

    /**
     * Rebuilds the image of every container service copy with the Dockerfile a base image update
     * put in place, under a new tag, and pushes (or saves) it as the docker settings say.
     */
    public static void makingImages() {
        File[] servers = new File(DOCKER_SERVER_PATH).listFiles(File::isDirectory);
        if (servers == null) {
            throw new RuntimeException("未找到容器服务目录: " + DOCKER_SERVER_PATH);
        }
        String imageUrl = getImageUrl();
        String imagePrefix = StringUtils.defaultString(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imagePrefix"));
        boolean saveImageOnly = "1".equals(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "saveImageOnly"));
        String imageTag = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        if (!saveImageOnly) {
            loginRepository();
        }
        for (File server : servers) {
            String projectName = server.getName();
            logger.info("制作镜像: {}", projectName);
            compressServer(projectName, server.getPath(), true);
            buildAndPushOrSaveImage(projectName, imageUrl, imageTag, imagePrefix, saveImageOnly);
            delImage(imageUrl + "/" + imagePrefix + projectName + ":" + imageTag);
            FileUtils.deleteQuietly(new File(ConfigPath.DOCKER_IMAGE_PATH + projectName));
        }
        cleanImages();
    }
}
