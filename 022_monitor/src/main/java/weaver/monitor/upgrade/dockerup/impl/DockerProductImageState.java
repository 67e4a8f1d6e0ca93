/*
 * Builds the container-side outputs of an upgrade task, one selected server at a time, and reports
 * progress over the task's web socket. productImage loads the settings into instance fields,
 * handles the skip switches, logs in to the image registry when needed and then hands off to
 * processServers. processServers walks the selected servers from a resume index and sends each one
 * to a special or normal handler. A normal server can take the second-development Git/Maven route,
 * a Git, Artifactory or Nexus upload, or an image build that is pushed or saved. Each server's
 * artifact reference is appended to a per-task log file, and the temporary files are cleared
 * before the next server.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.apache.maven.wagon.repository.Repository;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.jfrog.artifactory.client.Artifactory;

import weaver.monitor.exception.BusinessException;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.exception.GitPushException;
import weaver.monitor.rule.common.ui.util.JarToPomUpdater;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.ArtifactoryUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.ImageRepositoryUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

/**
 * Per-run state such as the task, settings, tag and log path lives in instance fields that
 * productImage sets and every helper reads, so productImage is synchronized to keep two runs on
 * one instance from mixing their values.
 */
public class DockerProductImageState extends DockerState {
	private final Logger logger = LogManager.getLogger(getClass());

	private static final String CONFIG_PATH = ConfigPath.DOCKER_CONFIG_PATH;
	// 配置键名
	private static final Map<String, String> CONFIG_KEYS = new HashMap<String, String>() {
		{
			// Every key here is read from CONFIG_PATH by loadConfigurations, and the mapped value
			// is the fallback used when the setting is empty; switch keys use "1" for on and "0"
			// for off.
			put("enableAutoDeploy", "0");
			put("valuesYamlPath", "");
			put("pushDockerfile", "0");
			put("imagePrefix", "");
			put("saveImageOnly", "0");
			put("pushToGit", "0");
			put("gitAddress", "");
			put("branch", "");
			put("enableArtifactory", "0");
			put("artifactoryUserName", "");
			put("artifactoryPassword", "");
			put("artifactoryUrl", "");
			put("artifactoryRepoName", "");
			put("enableSecondDevCICD", "0");
			put("pomParser", "0");
			put("pomParserMavenRepository", "0");
			put("secondDevGitUrl", "");
			put("secondDevGitBranch", "");
			put("gitUsername", "");
			put("gitPassword", "");
			put("enableNexus", "0");
			put("nexusUrl", "");
			put("nexusUsername", "");
			put("nexusPassword", "");
			put("nexusRepository", "");
			put("nexusPathPrefix", "");
		}
	};
	/**
	 * Rebuilt from scratch on each loadConfigurations call, so a changed setting takes effect on
	 * the next run or retry.
	 */
	private Map<String, String> configValues;
	/**
	 * True only when none of pushToGit, enableArtifactory or enableNexus is "1", which means
	 * images are built instead of raw files being uploaded.
	 */
	private boolean isNormalDeploy;
	private String imageRepositoryUrl;
	/**
	 * Comes from the continueProductImage setting being "1"; unlike SKIP_IMAGE_PRODUCTION_ONCE it
	 * is not checked through the settings enum.
	 */
	private boolean skipImageProduction;
	/**
	 * One log file per task id, so a resumed run appends to the same file instead of starting a
	 * new one.
	 */
	private String imageUrlLogPath;
	private UpTask upTask;
	/**
	 * Set to a minute-resolution timestamp once per run, so every server in the run shares one
	 * tag; two runs in the same minute produce the same tag.
	 */
	private String imageTag;
	private String isIntegrated;

	@Override
	public synchronized JSONObject productImage(HttpServletRequest request) {
		// 1. 初始化和验证
		String taskId = (String) request.getAttribute("taskId");
		// The task id comes from a request attribute, not a parameter, so the caller has to place
		// it on the request before dispatching here.
		if (StrUtil.isBlank(taskId)) {
			return failed("未找到要升级的任务!");
		}
		upTask = taskManager.getUpTaskByTaskId(taskId);
		if (upTask == null) {
			return failed("后台未找到本次升级的进程,请重新升级!");
		}

		// 2. 准备环境
		loadConfigurations();

		// 3. 检查是否需要跳过
		if (UpSettingEnum.SKIP_IMAGE_PRODUCTION_ONCE.encryptEquals("1")) {
			// Settings are already loaded at this point, so a conflicting pomParser setup throws
			// even when the step is skipped; a skip moves the percent to percentBase without
			// looping over servers.
			upTask.setPercent(upTask.getPercentBase());
			logger.info("本次已配置跳过制作镜像步骤，skipImageProductionOnce is true");
			return successed("跳过制作镜像");
		}

		if (skipImageProduction) {
			upTask.setPercent(upTask.getPercentBase());
			return successed("跳过制作镜像");
		}

		// 4. 验证配置
		if (StrUtil.isEmpty(imageRepositoryUrl)) {
			// This check follows the skip checks, so skipping works with no registry set, but any
			// real build needs one.
			return failed("未配置镜像库链接，无法制作镜像");
		}

		// 5. 执行镜像制作
		loginRepositoryIfNecessary();
		// The login has to happen before the loop because both the special-server builds and the
		// normal image builds push to imageRepositoryUrl.
		return processServers(request);
	}

	/**
	 * Outside normal deploy mode, logs in only when pushToGit is off and a special server is
	 * selected. A login is needed when images are pushed rather than only saved, or when a
	 * special server is selected, because special servers always push.
	 */
	private void loginRepositoryIfNecessary() {
		// The early return applies only outside normal mode; in normal mode the second test alone
		// decides whether to log in.
		if (!isNormalDeploy && ("1".equals(configValues.get("pushToGit")) || !hasSpecialServerSelected())) {
			return;
		}
		// With saveImageOnly on and no special server, images are only exported, so the login is
		// skipped.
		if (!ContainerUtil.isSaveImageOnlyEnabled(configValues) || hasSpecialServerSelected()) {
			ContainerUtil.loginRepository();
		}
	}

	private boolean hasSpecialServerSelected() {
		// Ids whose process or server info is missing are passed over instead of failing.
		for (String serverId : upTask.getRunningSelectServerIds()) {
			UpProcess upProcess = upTask.getUpProcessById(serverId);
			if (upProcess != null && upProcess.getUpServerInfo() != null
					&& isSpecialServer(upProcess.getUpServerInfo().getServerName())) {
				return true;
			}
		}
		return false;
	}

	private JSONObject processServers(HttpServletRequest request) {
		// A blank operationType means a fresh run that starts at server 1 and advances the
		// percent; any other value means a retry that resumes at the stored currentIndex (1-based)
		// and keeps the current percent.
		String operationType = Util.null2String(request.getAttribute("operationType"));
		LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
		int total = selectedServerIds.size();
		int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
		upTask.setCurrentIndex(index);

		// Runs once before the loop, so both the image work area and the Git clone area start
		// empty for the first server of this pass.
		organizeDirectory();

		// The loop index is 0-based while currentIndex is 1-based; with currentIndex 3 and 5
		// servers, servers at positions 2, 3 and 4 are processed.
		for (int i = index - 1; i < total; i++) {
			String serverId = selectedServerIds.get(i);
			UpProcess upProcess = upTask.getUpProcessById(serverId);
			UpServerInfo serverInfo = upProcess.getUpServerInfo();
			String serverName = serverInfo.getServerName();
			String projectName = getProjectName(serverInfo);
			String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
			// The retry path only reads the stored percent, so progress already counted for
			// finished servers is not added again.
			if (StrUtil.isNotBlank(operationType)) {
				percent = upTask.getPercent();
			} else {
				// 计算进度
				percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() + upTask.getPercent();
				// Each fresh pass adds floatDivide(1, total) times percentBase; if that is
				// 1/total, four servers with base 20 starting at 40 give 45, 50, 55 and 60.
				upTask.setPercent(percent);
			}

			// The task's unzip directory for this server is removed before the build starts; a
			// failure here is only logged, so the build still goes ahead.
			cleanUpgradeTempFiles(upProcess);

			WSMsgBody wsMsgBody = buildWsMsg(serverInfo).change("制作镜像", "", percent, index, total);

			// 核心处理逻辑
			processServer(serverInfo, wsMsgBody);
			// For the Maven-repository POM route the log records the zip path from JarToPomUpdater
			// instead of an image reference.
			boolean mavenRepositoryArtifact = isMavenRepositoryPomParser(projectName);
			String artifactReference = mavenRepositoryArtifact
					? JarToPomUpdater.getMavenRepositoryZipPath()
					: resolveArtifactReference(serverName, projectName);

			// 更新状态
			index++;
			// currentIndex moves forward only after processServer returns, so an exception leaves
			// it pointing at the failed server and a retry starts there.
			upTask.setCurrentIndex(index);

			// 记录日志
			String line = StrUtil.format("{} {}\n", projectName, artifactReference);
			// Special servers write their own line in handleSpecialServer, except when pushToGit
			// is on and that handler returns early; this condition logs exactly one line per
			// server in both cases.
			if (!isSpecialServer(serverName) || "1".equals(configValues.get("pushToGit"))) {
				FileUtil.appendString(line, imageUrlLogPath, StandardCharsets.UTF_8);
			}

			// 记录镜像标签并清理临时文件
			if (!mavenRepositoryArtifact) {
				// The special handler sets its own tag, so this call covers normal servers and
				// repeats harmlessly for special ones.
				ImageRepositoryUtil.setTag(projectName, imageTag);
			}
			upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在清空 " + serverName + " 服务临时文件"), UpTask.targetPage, 2);
			// Only this project's subdirectory is cleared, so the next server starts from an empty
			// work area without another organizeDirectory call.
			FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH + projectName);
			if (Objects.equals(isIntegrated, "1")) {
				// This uses the raw lower-cased project name rather than getProjectName, so a
				// "build" project is archived under "build", not under the front-end name.
				syncProjectFiles(serverInfo.getProjectName().toLowerCase(), installPath);
			}
		}

		if (this.isNormalDeploy) {
			// Local image cleanup runs only in image mode, because the upload modes build no
			// images.
			ContainerUtil.cleanImages();
		}

		return successed("镜像制作成功！");
	}

	private void organizeDirectory() {
		// The per-task URL log is only touched, never emptied, so lines from earlier passes of the
		// same task are kept; the image area is cleared and the Git clone area removed outright.
		FileUtil.touch(imageUrlLogPath);
		FileUtil.mkdir(ConfigPath.DOCKER_URL_PATH);
		FileUtil.mkdir(ConfigPath.DOCKER_IMAGE_PATH);
		FileUtil.clean(ConfigPath.DOCKER_IMAGE_PATH);
		FileUtil.del(ConfigPath.GIT_PUSH);
	}

	private void processServer(UpServerInfo serverInfo, WSMsgBody wsMsgBody) {
		String serverName = serverInfo.getServerName();
		String projectName = getProjectName(serverInfo);
		String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());

		// 处理特殊服务器
		if (isSpecialServer(serverName)) {
			// Both branches take the mapped project name and the install path already converted to
			// Linux form.
			handleSpecialServer(serverName, projectName, installPath, wsMsgBody);
		} else {
			// 处理普通服务器
			handleNormalServer(serverName, projectName, installPath, wsMsgBody);
		}
	}

	/**
	 * Returns the local tar path only when images are saved, not pushed, no upload mode is on and
	 * the server is not special; otherwise it returns "<registry>/<prefix><project>:<tag>", e.g.
	 * "repo/e10-weaver-base:<tag>" for prefix "e10-".
	 */
	private String resolveArtifactReference(String serverName, String projectName) {
		boolean saveImageOnly = ContainerUtil.isSaveImageOnlyEnabled(configValues);
		boolean normalImageMode = !"1".equals(configValues.get("pushToGit"))
				&& !"1".equals(configValues.get("enableArtifactory"))
				&& !"1".equals(configValues.get("enableNexus"));
		if (saveImageOnly && normalImageMode && !isSpecialServer(serverName)) {
			return ContainerUtil.getLocalImageTarPath(configValues.get("imagePrefix") + projectName, imageTag);
		}
		return StrUtil.format("{}/{}:{}", imageRepositoryUrl, configValues.get("imagePrefix") + projectName, imageTag);
	}

	private String getProjectName(UpServerInfo serverInfo) {
		String projectName = serverInfo.getProjectName().toLowerCase();
		// "build" is the one project name that is remapped; the result is used for the work
		// directory, the image name and the log.
		return "build".equals(projectName) ? "weaver-e10-front" : projectName;
	}

	private boolean isSpecialServer(String serverName) {
		// Matched case-insensitively here, but handleSpecialServer's switch compares exactly, so a
		// name in different case reaches that handler yet neither build runs.
		return "weaver-serverless".equalsIgnoreCase(serverName) ||
				"ecode-ide".equalsIgnoreCase(serverName);
	}

	private boolean isMavenRepositoryPomParser(String projectName) {
		// This must agree with handleNormalServer's second branch, because processServers uses it
		// to pick the zip path over an image reference for the log line.
		return "weaver-secondev-service".equals(projectName)
				&& "1".equals(configValues.get("pomParserMavenRepository"));
	}

	private void handleSpecialServer(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody) {
		// With pushToGit on, special servers are neither built nor logged here; processServers
		// then logs their registry reference.
		if ("1".equals(configValues.get("pushToGit"))) {
			return;
		}
		upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在加载并制作" + serverName + "镜像"), UpTask.targetPage, 100);
		// 特定服务器的特殊处理逻辑
		switch (serverName) {
			case "weaver-serverless":
				loadAndBuildServerless(installPath);
				break;
			case "ecode-ide":
				loadAndBuildIde(installPath);
				break;
		}
		// The ecode-ide image is built under the name "weapp-ecode-ide", and serverless builds
		// several actuator/scheduler images, yet the tag and log line are recorded under
		// projectName.
		ImageRepositoryUtil.setTag(projectName, imageTag);
		String line = StrUtil.format("{} {}/{}:{}\n", projectName, imageRepositoryUrl, configValues.get("imagePrefix") + projectName, imageTag);
		FileUtil.appendString(line, imageUrlLogPath, StandardCharsets.UTF_8);
	}

	private void handleNormalServer(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody) {
		boolean saveImageOnly = ContainerUtil.isSaveImageOnlyEnabled(configValues);
		// The branch order sets precedence: enableSecondDevCICD over pomParserMavenRepository over
		// pomParser, and all three apply only to weaver-secondev-service; every other project
		// falls through to the upload or image branch.
		if ("weaver-secondev-service".equals(projectName) &&
				"1".equals(configValues.get("enableSecondDevCICD"))) {
			handleSecondDevCICD(serverName, projectName, installPath, wsMsgBody);
		} else if ("weaver-secondev-service".equals(projectName)
				&& "1".equals(configValues.get("pomParserMavenRepository"))) {
			pomParser(serverName, projectName, installPath, wsMsgBody, false,
					JarToPomUpdater.JarOutputType.MAVEN_REPOSITORY_ZIP);
		} else if ("weaver-secondev-service".equals(projectName)
				&& "1".equals(configValues.get("pomParser"))) {
			// 处理POM解析
			pomParser(serverName, projectName, installPath, wsMsgBody);
		} else {
			// 处理普通部署逻辑
			if ("1".equals(configValues.get("pushToGit"))) {
				upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在初始化 " + serverName + " Git仓库"), UpTask.targetPage, 2);
				// The local repository has to exist and be pulled before compression so that
				// pushGit later commits into that same directory.
				gitInit(projectName);
			}
			upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在压缩 " + serverName + " 服务基础文件"), UpTask.targetPage, 2);
			// Compression happens in every upload and image mode, since each mode below consumes
			// what it produces.
			ContainerUtil.compressServer(projectName, installPath, isNormalDeploy);

			if ("1".equals(configValues.get("pushToGit"))) {
				// GIT推送
				upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在推送 " +
						serverName + " 服务基础文件至 Git 仓库"), UpTask.targetPage, 2);
				// Only one destination runs: Git wins over Artifactory, and Artifactory wins over
				// Nexus, even when several switches are on.
				pushGit(projectName);
			} else if ("1".equals(configValues.get("enableArtifactory"))) {
				// Artifactory推送
				upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在推送 " +
						serverName + " 服务基础文件至 Artifactory 仓库"), UpTask.targetPage, 2);
				pushArtifactory(projectName);
			} else if ("1".equals(configValues.get("enableNexus"))) {
				upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在推送 " +
						serverName + " 服务基础文件至 Nexus 仓库"), UpTask.targetPage, 2);
				pushNexus(projectName);
			} else {
				String actionDesc = saveImageOnly
						? "正在制作并导出 " + projectName + " 镜像"
						: "正在制作并推送 " + projectName + " 镜像";
				upTask.webSocket.send(wsMsgBody.change("制作镜像", actionDesc), UpTask.targetPage, 2);
				// saveImageOnly picks between pushing to the registry and exporting a local tar,
				// which is the file resolveArtifactReference points to in that mode.
				ContainerUtil.buildAndPushOrSaveImage(
						projectName, imageRepositoryUrl, imageTag,
						configValues.get("imagePrefix"), saveImageOnly);

				// 更新Dockerfile
				if (!saveImageOnly && "1".equals(configValues.get("pushDockerfile"))) {
					// Both the Dockerfile update and the auto-deploy require a pushed image, so
					// save-only mode skips them.
					ContainerUtil.updateDockerfile(
							imageRepositoryUrl, projectName, imageTag,
							configValues.get("imagePrefix"), configValues.get("branch"));
				}

				// 自动部署
				if (!saveImageOnly && "1".equals(configValues.get("enableAutoDeploy"))) {
					// This rewrites the tag in the configured values.yaml; it throws if the file
					// is missing, which aborts this server.
					changeDeployImage(projectName, imageTag);
				}
				String imageName = StrUtil.format("{}/{}:{}", imageRepositoryUrl, configValues.get("imagePrefix") + projectName, imageTag);
				// The local copy of the tagged image is deleted after the push or save, so images
				// do not pile up across upgrades.
				ContainerUtil.delImage(imageName);
				if (!saveImageOnly) {
					// The kubectl image swap points at the registry, so it runs only after a push.
					localDeploy(serverName, projectName, wsMsgBody);
				}
			}
		}
	}

	private void pomParser(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody) {
		pomParser(serverName, projectName, installPath, wsMsgBody, true,
				JarToPomUpdater.JarOutputType.DEPLOY_COMMAND);
	}

	private void pomParser(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody,
			boolean callWebhook, JarToPomUpdater.JarOutputType jarOutputType) {
		// Clones the second-dev repository, refreshes its resources from the installed classes
		// directory, rewrites pom.xml from this upgrade package's jar change lists, then commits
		// and pushes; callWebhook decides whether the pipeline trigger follows.
		upTask.webSocket.send(wsMsgBody.change("CICD", "正在处理二开服务 " + serverName), UpTask.targetPage, 2);

		// 获取二开服务Git配置
		String gitUrl = configValues.get("secondDevGitUrl");
		String branch = configValues.get("secondDevGitBranch");
		String username = configValues.get("gitUsername");
		String password = configValues.get("gitPassword");

		// Git URL is the only setting checked; empty credentials or branch go straight to JGit.
		if (StrUtil.isEmpty(gitUrl)) {
			throw new RuntimeException("二开服务Git仓库地址未配置");
		}

		// 准备工作目录和路径
		Path localPath = Paths.get(ConfigPath.GIT_PUSH, projectName);
		// ignore.url lives in the cloned repository, so the keep list is whatever the remote
		// branch currently holds.
		Path ignoreFilePath = localPath.resolve("src/main/resources/ignore.url");
		Path classesSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/classes");
		Path classesTargetPath = localPath.resolve("src/main/resources");

		try {
			// 1. 克隆Git仓库
			UsernamePasswordCredentialsProvider credentialsProvider =
					new UsernamePasswordCredentialsProvider(username, password);

			// organizeDirectory deleted GIT_PUSH before the loop, so this clone target starts out
			// absent, which JGit's clone requires for a non-empty directory.
			try (Git git = cloneRepository(gitUrl, branch, localPath.toString(), credentialsProvider)) {
				// 2. 读取ignore配置
				List<String> ignoreFiles = Files.exists(ignoreFilePath)
						? Files.readAllLines(ignoreFilePath, StandardCharsets.UTF_8)
						: new ArrayList<>();
				// The keep list also names ignore.url, so the file itself survives the cleanup and
				// is never overwritten by the copy.
				ignoreFiles.add("ignore.url");

				// 3. 清理resources文件夹（除ignore.url外）
				if (Files.exists(classesTargetPath)) {
					try (Stream<Path> pathStream = Files.walk(classesTargetPath)) {
						// Paths are sorted in reverse so children come before their parent
						// directories; a directory that still holds a kept file cannot be deleted,
						// and that IOException is only logged.
						pathStream
								.filter(path -> !path.equals(classesTargetPath)) // 排除根目录
								.filter(path -> !path.equals(ignoreFilePath)) // 排除ignore.url
								.filter(path -> {
									// Matching uses the path relative to src/main/resources with
									// forward slashes, so ignore.url entries must be written like
									// "config/app.properties".
									String relativePath = classesTargetPath.relativize(path)
											.toString().replace('\\', '/');
									return !ignoreFiles.contains(relativePath); // 排除ignore列表中的文件
								})
								.sorted((p1, p2) -> -p1.compareTo(p2))
								.forEach(path -> {
									try {
										Files.deleteIfExists(path);
										logger.debug("Deleted file: {}", path);
									} catch (IOException e) {
										logger.error("Failed to delete file: " + path, e);
									}
								});
					}
				}

				// 4. 复制classes文件（排除ignore列表中的文件）
				if (Files.exists(classesSourcePath)) {
					LoggerUtil.writeInfoLog("Copying resources files from {} to {}",
							classesSourcePath, classesTargetPath);
					copyFilesWithExclusions(classesSourcePath, classesTargetPath, ignoreFiles);
				}

				// 5. 解析pom.xml
				String gitPomPath = localPath.resolve("pom.xml").toAbsolutePath().toString();
				// Only the first upgrade package is used; an empty package list throws here and is
				// reported as a CICD failure.
				UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
				String parentPomPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() +
						File.separator + "public" + File.separator + "other" +
						File.separator + "weaver-parent-pom.xml";
				String projectDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator + projectName + File.separator;
				List<File> delJarFilePath;
				List<File> discardJarFilePath;
				List<File> addFilePath;

				// 根据pgType动态选择文件路径
				if (PackageTypeEnum.SDK_UP == upPackageFile.getPgType()) {
					// SDK_UP packages keep their removal lists as del_his- files under change-info
					// and their addition lists as jarList- files in WEB-INF/lib, and have no
					// discard list.
					delJarFilePath = FileUtil.loopFiles(projectDir + "change-info",
							file -> file.getName().contains("del_his-"));
					discardJarFilePath = new ArrayList<>();
					addFilePath = FileUtil.loopFiles(projectDir + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib",
							file -> file.getName().contains("jarList-"));
				} else {
					// Other package types look for the three fixed file names anywhere below the
					// project directory, so several matches are merged.
					delJarFilePath = FileUtil.loopFiles(projectDir,
							file -> file.getName().equals("deletedFileList.txt"));
					discardJarFilePath = FileUtil.loopFiles(projectDir,
							file -> file.getName().equals("discardJarList.txt"));
					addFilePath = FileUtil.loopFiles(projectDir,
							file -> file.getName().equals("newAddFileList.txt"));
				}

				// Deleted and discarded lists are merged into one removal list before parsing.
				updatePomConfiguration(parentPomPath, gitPomPath, delJarFilePath, discardJarFilePath, addFilePath,
						jarOutputType);

				// 6. 提交并推送变更
				commitChanges(git);
				pushChanges(git, branch, credentialsProvider);
			}

			// The webhook runs after the push succeeds, so the pipeline sees the new commit; the
			// Maven-repository route passes false and skips it.
			if (callWebhook) {
				callWebhook();
			}
			upTask.webSocket.send(wsMsgBody.change("CICD", serverName + " 二开服务CICD处理完成"), UpTask.targetPage, 2);

		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "二开服务CICD处理失败");
			// Every failure, including push rejections, is rethrown carrying only its message,
			// which stops processServers at this server.
			throw new RuntimeException("二开服务CICD处理失败: " + e.getMessage());
		}
	}

	private void callWebhook() {
		// The webhook URL comes from cicd.properties, and a built-in placeholder is used when the
		// setting is empty.
		String repositoryUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "webhookUrl"),
				"http://flow-openapi.aliyun.com/pipeline/webhook/YOUR_WEBHOOK_TOKEN");
		HttpResponse response;
		try {
			response = HttpRequest.post(repositoryUrl)
					.header("Content-Type", "application/json")
					.body("{}")
					.timeout(5000)
					.execute();

			// Any status other than 200, including other 2xx codes, counts as failure.
			if (response.getStatus() != 200) {
				throw new BusinessException("HTTP错误: " + response.getStatus());
			}
		} catch (BusinessException e) {
			// This catch sees only the BusinessException thrown just above and rethrows it with a
			// network prefix.
			throw new BusinessException("网络故障: " + e.getMessage());
		}

		// 输出响应结果
		LoggerUtil.writeInfoLog("状态码: " + response.getStatus());
		LoggerUtil.writeInfoLog("响应内容: " + response.body());
	}

	private void updatePomConfiguration(String parentPomPath, String gitPomPath,
			List<File> delJarFilePath, List<File> discardJarFilePath, List<File> addFilePath) {
		updatePomConfiguration(parentPomPath, gitPomPath, delJarFilePath,
				discardJarFilePath, addFilePath, JarToPomUpdater.JarOutputType.DEPLOY_COMMAND);
	}

	private void updatePomConfiguration(String parentPomPath, String gitPomPath,
			List<File> delJarFilePath, List<File> discardJarFilePath, List<File> addFilePath,
			JarToPomUpdater.JarOutputType jarOutputType) {
		// Each list is read as UTF-8 lines and deduplicated while keeping first-seen order; for
		// example, del lines [a, b] and discard lines [b, c] give [a, b, c].
		if (delJarFilePath == null || discardJarFilePath == null || addFilePath == null) {
			throw new IllegalArgumentException("Input file lists cannot be null");
		}

		// 合并并去重原始文件列表
		List<String> delJarLines = Stream.concat(
						delJarFilePath.stream(),
						discardJarFilePath.stream())
				.map(FileUtil::readUtf8Lines)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());

		// 处理新增文件列表
		List<String> addFileLines = addFilePath.stream()
				.map(FileUtil::readUtf8Lines)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());
		JarToPomUpdater.parsePomFile(gitPomPath, parentPomPath, delJarLines, addFileLines, jarOutputType);
	}

	private void handleSecondDevCICD(String serverName, String projectName, String installPath, WSMsgBody wsMsgBody) {
		// Same clone, clean, copy, commit and push sequence as pomParser, but instead of editing
		// pom.xml it mirrors the installed lib jars into src/main/webapp/WEB-INF/lib.
		upTask.webSocket.send(wsMsgBody.change("CICD", "正在处理二开服务 " + serverName), UpTask.targetPage, 2);

		// 获取二开服务Git配置
		String gitUrl = configValues.get("secondDevGitUrl");
		String branch = configValues.get("secondDevGitBranch");
		String username = configValues.get("gitUsername");
		String password = configValues.get("gitPassword");

		if (StrUtil.isEmpty(gitUrl)) {
			throw new RuntimeException("二开服务Git仓库地址未配置");
		}

		// 准备工作目录和路径
		Path localPath = Paths.get(ConfigPath.GIT_PUSH, projectName);
		Path ignoreFilePath = localPath.resolve("src/main/resources/ignore.url");
		Path classesSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/classes");
		Path classesTargetPath = localPath.resolve("src/main/resources");
		Path libSourcePath = Paths.get(installPath, "webapps/ROOT/WEB-INF/lib");
		Path libTargetPath = localPath.resolve("src/main/webapp/WEB-INF/lib");

		try {
			// 1. 克隆Git仓库
			UsernamePasswordCredentialsProvider credentialsProvider =
					new UsernamePasswordCredentialsProvider(username, password);

			// The clone runs in try-with-resources so the repository is closed even when a later
			// step throws.
			try (Git git = cloneRepository(gitUrl, branch, localPath.toString(), credentialsProvider)) {

				// 2. 读取ignore配置
				List<String> ignoreFiles = Files.exists(ignoreFilePath)
						? Files.readAllLines(ignoreFilePath, StandardCharsets.UTF_8)
						: new ArrayList<>();
				ignoreFiles.add("ignore.url");

				// 3. 清理resources文件夹
				if (Files.exists(classesTargetPath)) {
					try (Stream<Path> pathStream = Files.walk(classesTargetPath)) {
						pathStream
								.filter(path -> !path.equals(classesTargetPath)) // 排除根目录
								.filter(path -> !path.equals(ignoreFilePath)) // 排除ignore.url
								.filter(path -> {
									String relativePath = classesTargetPath.relativize(path)
											.toString().replace('\\', '/');
									return !ignoreFiles.contains(relativePath); // 排除ignore列表中的文件
								})
								.sorted((p1, p2) -> -p1.compareTo(p2))
								.forEach(path -> {
									try {
										Files.deleteIfExists(path);
										logger.debug("Deleted file: {}", path);
									} catch (IOException e) {
										logger.error("Failed to delete file: " + path, e);
									}
								});
					}
				}

				// 4. 复制classes文件（排除ignore.url和ignore列表中的文件）
				if (Files.exists(classesSourcePath)) {
					LoggerUtil.writeInfoLog("Copying resources files from {} to {}",
							classesSourcePath, classesTargetPath);
					copyFilesWithExclusions(classesSourcePath, classesTargetPath, ignoreFiles);
				}

				// 5. 处理lib文件夹
				List<String> ignoreJars = getIgnoreJars(libTargetPath);

				// 5.1 清理lib文件夹（保留"_"开头的jar和ignore列表中的jar）
				if (Files.exists(libTargetPath)) {
					// The ignore jar list is taken before cleanup, from the clone as pushed, so
					// underscore-prefixed jars decide what is kept.
					try (Stream<Path> pathStream = Files.walk(libTargetPath)) {
						pathStream
								.filter(path -> Files.isRegularFile(path))
								.filter(path -> {
									// Only regular .jar files are removed; jars whose names start
									// with "_" stay, as do jars named in ignoreJars. Given
									// "_foo.jar", both "_foo.jar" and "foo.jar" remain.
									String fileName = path.getFileName().toString();
									// 只处理jar文件
									if (!fileName.endsWith(".jar")) {
										return false;
									}
									// 保留"_"开头的和ignore列表中的jar
									return !fileName.startsWith("_") && !ignoreJars.contains(fileName);
								})
								.forEach(path -> {
									try {
										Files.deleteIfExists(path);
										logger.debug("Deleted file: {}", path);
									} catch (IOException e) {
										logger.error("Failed to delete file: " + path, e);
										// Unlike the resources cleanup, a failed jar deletion
										// aborts the whole CICD step.
										throw new RuntimeException("Failed to delete file: " + path, e);
									}
								});
					}
				}

				// 5.2 复制lib文件（排除ignore列表中的jar）
				if (Files.exists(libSourcePath)) {
					LoggerUtil.writeInfoLog("Copying jar files from {} to {}",
							libSourcePath, libTargetPath);
					// Install jars named in ignoreJars are not copied, so "foo.jar" from the
					// install never replaces the repository's own "_foo.jar" override.
					copyFilesWithExclusions(libSourcePath, libTargetPath, ignoreJars);
				}

				// 6. 提交并推送变更
				commitChanges(git);
				pushChanges(git, branch, credentialsProvider);
			}

			upTask.webSocket.send(wsMsgBody.change("CICD", serverName + " 二开服务CICD处理完成"), UpTask.targetPage, 2);

		} catch (Exception e) {
			logger.error("二开服务CICD处理失败", e);
			throw new RuntimeException("二开服务CICD处理失败: " + e.getMessage());
		}
	}

	private List<String> getIgnoreJars(Path libPath) throws IOException {
		// A missing lib directory yields an empty list, so every install jar is copied.
		if (!Files.exists(libPath)) {
			return new ArrayList<>();
		}

		// 获取lib文件夹中"_"开头的jar文件
		try (Stream<Path> pathStream = Files.list(libPath)) {
			// Only top-level entries are listed, and "_x.jar" becomes "x.jar"; jars in subfolders
			// never enter the keep list.
			return pathStream
					.map(Path::getFileName)
					.map(Path::toString)
					.filter(name -> name.startsWith("_") && name.endsWith(".jar"))
					.map(name -> name.substring(1)) // 去掉"_"前缀
					.collect(Collectors.toList());
		}
	}

	private void copyFilesWithExclusions(Path sourcePath, Path targetPath, List<String> exclusions)
			throws IOException {
		// A missing source only logs a warning, so the target is left as the cleanup left it.
		if (!Files.exists(sourcePath)) {
			logger.warn("Source path does not exist: " + sourcePath);
			return;
		}
		// The target root is created first because the clone may not contain it.
		Files.createDirectories(targetPath);
		try (Stream<Path> pathStream = Files.walk(sourcePath)) {
			pathStream
					.filter(path -> Files.isRegularFile(path))
					.filter(path -> {
						// Jars are excluded by file name alone, whatever subfolder they sit in;
						// other files only when their slash-separated relative path matches
						// exactly.
						String relativePath = sourcePath.relativize(path)
								.toString().replace('\\', '/');
						// 对于jar文件,只比较文件名
						if (relativePath.endsWith(".jar")) {
							return !exclusions.contains(path.getFileName().toString());
						}
						return !exclusions.contains(relativePath);
					})
					.forEach(source -> {
						try {
							Path relativePath = sourcePath.relativize(source);
							Path target = targetPath.resolve(relativePath);

							// 确保目标目录存在
							Files.createDirectories(target.getParent());

							// 复制文件，如果目标文件已存在则覆盖
							Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
							logger.debug("Copied file: {} to {}", source, target);
						} catch (IOException e) {
							logger.error("Failed to copy file: " + source, e);
							throw new RuntimeException("Failed to copy file: " + source, e);
						}
					});
		}
	}


	/**
	 * The first add with setUpdate(true) stages changes and deletions of tracked files, and the
	 * second stages new files; JGit needs both calls to catch every change. The commit then runs
	 * even when nothing changed, which lets JGit decide the outcome.
	 */
	private void commitChanges(Git git) throws GitAPIException {
		// 添加所有修改到暂存区
		git.add().addFilepattern(".").setUpdate(true).call();
		git.add().addFilepattern(".").call();

		// 提交更改
		String commitMessage = "Update from CICD process - " + DateUtil.now();
		// Committer name and email come from cicd.properties, with fixed defaults when the
		// settings are empty.
		String author = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "author"),
				"dev");
		String email = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.CONFIG_PATH + "cicd.properties", "email"),
				"dev@example.com");

		git.commit()
				.setCommitter(author, email)
				.setMessage(commitMessage)
				.call();
	}

	private void pushChanges(Git git, String branch, UsernamePasswordCredentialsProvider credentialsProvider) {
		try {
			PushCommand pushCommand = git.push();
			// The refspec pushes the local branch to the same name on origin; the clone checked
			// out that branch, so the new commit sits on it.
			pushCommand.setRemote("origin")
					.setRefSpecs(new RefSpec(branch + ":" + branch))
					.setCredentialsProvider(credentialsProvider);

			Iterable<PushResult> results = pushCommand.call();

			for (PushResult result : results) {
				for (RemoteRefUpdate remoteUpdate : result.getRemoteUpdates()) {
					// Only OK and UP_TO_DATE count as success; any other ref status raises
					// GitPushException with a built description.
					if (remoteUpdate.getStatus() != RemoteRefUpdate.Status.OK &&
							remoteUpdate.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
						throw new GitPushException(buildErrorMessage(remoteUpdate));
					}
				}
			}
		} catch (GitAPIException e) {
			throw new GitPushException("Git API error: " + e.getMessage());
		}
	}

	/**
	 * The message holds the remote ref name, its status, the server message when present and a
	 * hint picked from the status.
	 */
	private String buildErrorMessage(RemoteRefUpdate remoteUpdate) {
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Push failed for ref: ")
				.append(remoteUpdate.getRemoteName())
				.append("\n");
		errorMessage.append("Status: ")
				.append(remoteUpdate.getStatus())
				.append("\n");

		if (remoteUpdate.getMessage() != null) {
			errorMessage.append("Message: ")
					.append(remoteUpdate.getMessage())
					.append("\n");
		}

		// 添加具体的错误建议
		switch (remoteUpdate.getStatus()) {
			// A non-fast-forward rejection means the remote branch moved after the clone.
			case REJECTED_NONFASTFORWARD:
				errorMessage.append("Remote has newer changes. Please pull first.\n");
				break;
			case REJECTED_OTHER_REASON:
				errorMessage.append("Push rejected by remote. Check remote requirements.\n");
				break;
			default:
				errorMessage.append("Unexpected push result.\n");
		}

		return errorMessage.toString();
	}

	private Git cloneRepository(String gitUrl, String branch, String localPath,
			UsernamePasswordCredentialsProvider credentialsProvider) throws Exception {
		File localDir = new File(localPath);

		// setBranch selects the branch to check out after cloning; credentials are applied to the
		// clone fetch.
		return Git.cloneRepository()
				.setURI(gitUrl)
				.setBranch(branch)
				.setDirectory(localDir)
				.setCredentialsProvider(credentialsProvider)
				.call();
	}

	private static void syncProjectFiles(String projectName, String installPath) {
		// Writes the project's tree as a gzip tar into the mounted dockerserver/ecology directory,
		// skipping logs and upgrade-only folders.
		String serverPath = ConfigPath.MOUNT_FILE_PATH + File.separator + "dockerserver" + File.separator + "ecology";

		// 排除目录定义
		String[] EXCLUDE_DIRS = {
				"log",
				"logs",
				"versionupgrade",
				"nginx/versionupgrade",
				"webapps/ROOT/WEB-INF/classes/sqlupgrade",
				"webapps/ROOT/WEB-INF/classes/commondb",
				"webapps/ROOT/WEB-INF/classes/languagepack"
		};

		// 构建排除参数
		String excludeParams = Arrays.stream(EXCLUDE_DIRS)
				.map(dir -> String.format("--exclude='%s/%s'", projectName, dir))
				.collect(Collectors.joining(" "));

		// For project "p" the command archives the relative directory "p" into
		// "<serverPath>/p_tmp.tar.gz" with exclusions such as --exclude='p/logs', so it has to run
		// in the install path's parent.
		String cmd = StrUtil.format("tar {} -czf {}/{}_tmp.tar.gz {} ", excludeParams, serverPath, projectName, projectName);

		try {
			// getParent with depth 1 gives the directory holding the install folder, which makes
			// projectName resolve as a relative path there.
			CommandUtil.execSystemCommand(cmd, FileUtil.getParent(installPath, 1));
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "文件同步失败");
			throw new RuntimeException(projectName + "文件同步失败" + e.getMessage());
		}

		// Writing to a _tmp file first means the old archive is deleted and replaced only after
		// tar has succeeded.
		FileUtil.del(serverPath + File.separator + projectName + ".tar.gz");
		FileUtil.rename(new File(serverPath + File.separator + projectName + "_tmp.tar.gz"), projectName + ".tar.gz", true);
	}

	private void changeDeployImage(String projectName, String imageTag) {
		// The yaml file must exist before anything is written; otherwise the step throws and
		// auto-deploy stops.
		if (StrUtil.isEmpty(configValues.get("valuesYamlPath")) || !FileUtil.exist(configValues.get("valuesYamlPath"))) {
			throw new RuntimeException("k8s部署文件未找到");
		} else {
			String yamlPath = configValues.get("valuesYamlPath");
			String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmm");
			// The backup name ends in a minute timestamp, and overwrite is on, so a second run in
			// the same minute replaces that backup.
			FileUtil.copy(yamlPath, yamlPath + "-" + dataStr, true);
			// Only image lines containing "/<prefix><project>:" are changed, which keeps other
			// services' images in the same file untouched.
			String hitPoint = "/" + configValues.get("imagePrefix") + projectName + ":";
			List<String> updatedLines = FileUtil.readUtf8Lines(configValues.get("valuesYamlPath")).stream()
					.map(line -> {
						if (line.contains("image:")) {
							if (line.contains(hitPoint)) {
								// The text after the last colon is taken as the old tag; "image:
								// repo/e10-x:old" becomes "image: repo/e10-x:<new tag>".
								String[] split = line.split(":");
								return line.replace(split[split.length - 1].trim(), imageTag);
							} else {
								return line;
							}
						} else {
							return line;
						}
					})
					.collect(Collectors.toList());

			FileUtil.writeUtf8Lines(updatedLines, configValues.get("valuesYamlPath"));
		}
	}

	private void pushArtifactory(String projectName) {
		// The client is created from the three Artifactory settings and closed by
		// try-with-resources; a null client is treated as a creation failure.
		try (Artifactory artifactory = ArtifactoryUtil.createArtifactory(
				configValues.get("artifactoryUserName"),
				configValues.get("artifactoryPassword"),
				configValues.get("artifactoryUrl")
		)) {

			if (artifactory == null) {
				throw new RuntimeException("artifactory creation failed");
			}

			List<File> fileList = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);

			for (File file : fileList) {
				try {
					ArtifactoryUtil.uploadFile(artifactory,
							configValues.get("artifactoryRepoName"),
							projectName + "/" + file.getName(),
							file.getAbsolutePath());
				} catch (Exception e) {
					logger.error("Failed to upload file to Artifactory", e);
					throw new RuntimeException("artifactory上传失败", e);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to create Artifactory client", e);
			throw new RuntimeException("artifactory客户端创建失败", e);
		}
	}

	private void gitInit(String projectName) {
		// The repository directory is reused across runs if it exists; init and remote setup
		// happen only when .git is missing.
		FileUtil.mkdir(ConfigPath.GIT_PUSH + projectName);
		boolean isInit = new File(ConfigPath.GIT_PUSH + projectName +
				File.separator + ".git").exists();
		// The remote URL is "<gitAddress>/<project>.git", so gitAddress must be the group or base
		// URL without a trailing repository name.
		if (!isInit) {
			String initCmd = StrUtil.format("git init -b {}", configValues.get("branch"));
			CommandUtil.execSystemCommand(initCmd, ConfigPath.GIT_PUSH + projectName);
			String remoteCmd = StrUtil.format("git remote add origin {}/{}.git",
					configValues.get("gitAddress"), projectName);
			CommandUtil.execSystemCommand(remoteCmd, ConfigPath.GIT_PUSH + projectName);
		}

		boolean exist = true;
		// ls-remote prints nothing when the branch is missing, and empty output or an error both
		// mark the branch as absent, so a first push to a new branch skips the pull.
		String lsRemoteCmd = StrUtil.format("git ls-remote --heads {}/{}.git {}",
				configValues.get("gitAddress"), projectName, configValues.get("branch"));
		try {
			List<String> strings = CommandUtil.execSystemCommand(lsRemoteCmd,
					ConfigPath.GIT_PUSH + projectName, true);
			if (CollectionUtil.isEmpty(strings)) {
				exist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			exist = false;
		}

		if (exist) {
			// A depth-1 pull fetches only the tip of the branch, which is enough to commit on top
			// of.
			String pullCmd = StrUtil.format("git pull --force origin {} --depth=1", configValues.get("branch"));
			CommandUtil.execSystemCommand(pullCmd, ConfigPath.GIT_PUSH + projectName);
		}
	}

	private void pushGit(String projectName) {
		// This check comes after gitInit has already run with the same address.
		if (StrUtil.isEmpty(configValues.get("gitAddress"))) {
			throw new RuntimeException("请配置 Git 地址后点击重试升级");
		} else {
			String addCmd = "git add .";
			// Staging and committing run in the same per-project directory that gitInit prepared.
			CommandUtil.execSystemCommand(addCmd, ConfigPath.GIT_PUSH + projectName);
			boolean isPush = true;
			try {
				// An exception from the commit is taken to mean there is nothing new to commit,
				// and the push is skipped instead of failing the server.
				String commitCmd = "git commit -m 'artifact commit'";
				CommandUtil.execSystemCommand(commitCmd, ConfigPath.GIT_PUSH + projectName);
			} catch (Exception e) {
				isPush = false;
				e.printStackTrace();
				logger.info(projectName + "与仓库内容一致，不做推送处理");
			}

			if (isPush) {
				// Pushes to the configured branch on origin, the remote gitInit added.
				String pushCmd = StrUtil.format("git push origin {}", configValues.get("branch"));
				CommandUtil.execSystemCommand(pushCmd, ConfigPath.GIT_PUSH + projectName);
			}
		}
	}

	private void localDeploy(String serverName, String projectName, WSMsgBody wsMsgBody) {
		// Image swapping in the cluster is off unless enableKubectl is "1" in the docker settings.
		String enableKubectl = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,
				"enableKubectl"), "0");
		if ("1".equals(enableKubectl)) {
			String namespace = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,
					"namespace"), "0");
			// A namespace of "0", which is also the fallback for a missing one, disables the swap
			// without error.
			if ("0".equals(namespace))
				return;
			// Builds "kubectl set image deployment/<p> <p>=<registry>/<prefix><p>:<tag> -n <ns>",
			// so the deployment and its container must both be named after the project.
			String updateImageCmd = "kubectl set image deployment/" + projectName +
					" " + projectName + "=" + SharedUtility.formatLinuxPath(imageRepositoryUrl) +
					File.separator + configValues.get("imagePrefix") + projectName + ":" + imageTag + " -n " + namespace;
			upTask.webSocket.send(wsMsgBody.change("制作镜像", "正在替换 " + serverName + " deployment镜像"), UpTask.targetPage, 2);
			CommandUtil.execSystemCommand(updateImageCmd, ConfigPath.DOCKER_IMAGE_PATH + projectName);
		}
	}

	private void loadAndBuildIde(String installPath) {
		// The base image tar is loaded from the install path first so the Dockerfile there can
		// build on it.
		String loadCmd = "docker load -i img_ubuntu-amd64.tar";
		CommandUtil.execSystemCommand(loadCmd, installPath);
		// The image is named weapp-ecode-ide whatever the project name, then pushed with the run's
		// tag.
		String buildCmd = StrUtil.format("docker build -t {}/{}:{} .", imageRepositoryUrl, configValues.get("imagePrefix") + "weapp-ecode-ide", imageTag);
		CommandUtil.execSystemCommand(buildCmd, installPath);
		String pushCmd = StrUtil.format("docker push {}/{}:{}", imageRepositoryUrl, configValues.get("imagePrefix") + "weapp-ecode-ide", imageTag);
		CommandUtil.execSystemCommand(pushCmd, installPath);
	}

	private void loadAndBuildServerless(String installPath) {
		// Every file ending in "tar" below the install path is handled, and each one's parent
		// directory is the build context.
		List<File> fileList = FileUtil.loopFiles(installPath, (pathname)
				-> pathname.getName().endsWith("tar"));
		for (File file : fileList) {
			String loadCmd = StrUtil.format("docker load -i {}", file.getName());
			try {
				CommandUtil.execSystemCommand(loadCmd, file.getParentFile().getPath());
			} catch (Exception e) {
				throw new RuntimeException("加载础镜像：" + file.getName() + " 失败");
			}

			String imageName = file.getParentFile().getName();

			// Folders with "Actuator" and "java" in the name give java-actuator, "Actuator" alone
			// gives node-actuator, and anything else gives whisk-scheduler.
			imageName = imageName.contains("Actuator") ? imageName.contains("java") ? "java-actuator" : "node-actuator" : "whisk-scheduler";

			String buildCmd = StrUtil.format("docker build -t {}/{}:{} .", imageRepositoryUrl, configValues.get("imagePrefix") + imageName, imageTag);
			try {
				CommandUtil.execSystemCommand(buildCmd, file.getParentFile().getPath());
			} catch (Exception e) {
				throw new RuntimeException("编译" + imageName + "镜像失败");
			}

			String pushCmd = StrUtil.format("docker push {}/{}:{}", imageRepositoryUrl, configValues.get("imagePrefix") + imageName, imageTag);
			try {
				// The push is not tied to a directory, since it needs only the image name.
				CommandUtil.execSystemCommand(pushCmd);
			} catch (Exception e) {
				throw new RuntimeException("推送" + imageName + "镜像失败");
			}
		}
	}

	private void loadConfigurations() {
		// 批量加载配置
		configValues = new HashMap<>();
		// Empty or missing settings fall back to the CONFIG_KEYS defaults, so every key is always
		// present in configValues.
		CONFIG_KEYS.forEach((key, defaultValue) ->
				configValues.put(key, StrUtil.emptyToDefault(
						SharedUtility.getSetting(CONFIG_PATH, key), defaultValue)));
		// Save-only validation runs before the mode flags are derived from the same map.
		ContainerUtil.validateSaveImageOnlyConfig(configValues);

		// Derived after loading, so it reflects the current settings file rather than an earlier
		// run.
		this.isNormalDeploy = !"1".equals(configValues.get("pushToGit")) &&
				!"1".equals(configValues.get("enableArtifactory")) &&
				!"1".equals(configValues.get("enableNexus"));

		// 添加pomParser相关配置验证
		if ("1".equals(configValues.get("pomParser")) &&
				"1".equals(configValues.get("pomParserMavenRepository"))) {
			throw new RuntimeException("pomParser 和 pomParserMavenRepository 不能同时开启");
		}

		// A missing registry is stored as an empty string, which productImage rejects unless the
		// step is skipped.
		this.imageRepositoryUrl = StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, "imageRepository"), "");
		this.skipImageProduction = "1".equals(StrUtil.emptyToDefault(
				SharedUtility.getSetting(CONFIG_PATH, "continueProductImage"), "0"));
		this.imageTag = DateUtil.format(new Date(), "yyyyMMddHHmm");
		this.isIntegrated = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,
				"isIntegrated"), "0");
		// Must run after upTask is set, because the log path includes the task id.
		this.imageUrlLogPath = ConfigPath.DOCKER_URL_PATH + "dockerurl-" + upTask.getTaskId() + ".log";
	}

	private void pushNexus(String projectName) {
		String nexusUrl = configValues.get("nexusUrl");
		String username = configValues.get("nexusUsername");
		String password = configValues.get("nexusPassword");
		String repository = configValues.get("nexusRepository");
		String pathPrefix = configValues.get("nexusPathPrefix");

		if (StrUtil.hasBlank(nexusUrl, username, password, repository)) {
			throw new RuntimeException("Nexus配置信息不完整，请检查配置");
		}

		List<File> files = FileUtil.loopFiles(ConfigPath.DOCKER_IMAGE_PATH + projectName);
		// Only the first file in the project's work directory is uploaded, so that directory is
		// expected to hold a single artifact.
		File warFile = files.isEmpty() ? null : files.get(0);

		if (warFile == null) {
			throw new RuntimeException("未找到要上传的制品文件");
		}

		// Up to three attempts: after failures 1 and 2 it sleeps 2 s and then 4 s, and failure 3
		// throws with the last error's message.
		int maxRetries = 3;
		int retryCount = 0;

		while (true) {
			try {
				Wagon wagon = new HttpWagon();
				wagon.setTimeout(120000);

				// 去掉nexusUrl末尾的/
				String baseUrl = nexusUrl.endsWith("/") ? nexusUrl.substring(0, nexusUrl.length() - 1) : nexusUrl;

				// The trailing slash is trimmed so the repository URL becomes
				// "<base>/repository/<name>" without a double slash.
				Repository nexusRepo = new Repository("nexus", baseUrl + "/repository/" + repository);

				AuthenticationInfo auth = new AuthenticationInfo();
				auth.setUserName(username);
				auth.setPassword(password);
				wagon.connect(nexusRepo, auth);

				try {
					// Disconnect runs in finally so each attempt releases its connection, and a
					// disconnect error only logs a warning.
					String targetPath = String.format("%s/%s/%s", pathPrefix, projectName, warFile.getName());
					wagon.put(warFile, targetPath);
					LoggerUtil.writeInfoLog("Successfully uploaded file to Nexus: {}/repository/{}/{}",
							baseUrl, repository, targetPath);
				} finally {
					try {
						wagon.disconnect();
					} catch (Exception e) {
						logger.warn("Error disconnecting from Nexus", e);
					}
				}
				break;

			} catch (Exception e) {
				if (++retryCount >= maxRetries) {
					LoggerUtil.writeErrorLog(e, "Failed to upload file to Nexus after {} attempts", maxRetries);
					throw new RuntimeException("上传文件到Nexus失败: " + e.getMessage());
				}
				logger.warn("Upload attempt {} failed, retrying...", retryCount, e);
				try {
					Thread.sleep(2000L * retryCount);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new RuntimeException("上传过程被中断");
				}
			}
		}
	}

	public JSONObject cleanUpgradeTempFiles(UpProcess upProcess) {
		try {
			// The unzip path is looked up by server id, so each server clears only its own
			// extracted package.
			String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId()));
			// 删除解压临时目录
			File unzipTemp = new File(unzipTempPath);
			if (unzipTemp.exists()) {
				FileUtils.deleteDirectory(unzipTemp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			uplogger.info("清理升级临时文件失败：" + e);
		}
		// Success is returned even when deletion failed; the failure appears only in the upgrade
		// log.
		return successed("删除升级临时文件成功！");
	}

	@Override
	public JSONObject continueExecute(HttpServletRequest request) {
		// A retry calls productImage again; whether it resumes or restarts depends on the
		// request's operationType attribute.
		return productImage(request);
	}
}
