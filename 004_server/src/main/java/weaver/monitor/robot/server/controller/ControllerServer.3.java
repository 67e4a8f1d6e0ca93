package weaver.monitor.robot.server.controller;

import cn.hutool.core.collection.CollUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.UtilProperties;

public class ControllerServer implements PluginController {

	private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {//在压缩文件时，选择适当的压缩方法和级别
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.NORMAL);//在压缩选项上，使用正常级别的压缩，以在压缩率和速度之间取得平衡
		List<String> skippedFiles = new ArrayList<>();//记录跳过的文件列表和统计信息
		AtomicInteger totalFiles = new AtomicInteger(0);
		AtomicInteger successFiles = new AtomicInteger(0);
		File sourceFile = new File(sourcePath);//先检查源路径是否存在
		if (!sourceFile.exists()) {
			throw new IOException("源路径不存在: " + sourcePath);
		}
		try (ZipFile zipFile = new ZipFile(targetPath)) {
			if (sourceFile.isDirectory()) {
				// 目录：手动遍历并逐个文件处理
				processDirectoryManually(sourceFile, zipFile, zipParameters, excludeFolders, 
				                        skippedFiles, totalFiles, successFiles, sourcePath);
			} else {
				// 单个文件：直接添加
				totalFiles.set(1);
				// A blank relative path leaves the entry name unset, so the archive uses the
				// file's own name.
				if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
					successFiles.set(1);
				}
			}
			LoggerUtil.writeInfoLog(String.format(
				"Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
				totalFiles.get(), successFiles.get(), skippedFiles.size()
			));
			if (!skippedFiles.isEmpty()) {
				LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " + 
					skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
				// The full count is logged only when the ten-name preview leaves names out.
				if (skippedFiles.size() > 10) {
					LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
				}
			}
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩过程发生异常");
			// Per-file problems are collected as skips, so this only sees failures of the archive
			// as a whole.
			throw new IOException("压缩失败: " + e.getMessage(), e);
		}
	}
	/**
	 * 是否启用 Windows 快速模式，默认 true。
	 * 配置 windowsFastMode=false 时关闭。
	 */
	private boolean isWindowsFastModeEnabled() {
		try {
			Object val = UtilProperties.getInstance().get("windowsFastMode");
			if (val == null) return true; // 未配置时默认启用快速模式
			// Any value other than "false", in any case, keeps fast mode on.
			return !"false".equalsIgnoreCase(val.toString());
		} catch (Exception e) {
			return true; // 出错时默认启用快速模式
		}
	}

	private boolean isWindowsStagingCopyEnabled() {
		try {
			Object val = UtilProperties.getInstance().get("windowsStagingCopy");
			if (val == null) return false;
			// Only "true", in any case, turns staging on.
			return "true".equalsIgnoreCase(val.toString());
		} catch (Exception e) {
			return false;
		}
	}

	private int getWindowsLockRetryCount() {
		try {
			Object val = UtilProperties.getInstance().get("windowsLockRetryCount");
			if (val == null) return 1;
			// A non-numeric value falls back to 1; other numbers are used as given.
			return Integer.parseInt(val.toString());
		} catch (Exception e) {
			return 1;
		}
	}

	private long getWindowsLockRetryIntervalMs() {
		try {
			Object val = UtilProperties.getInstance().get("windowsLockRetryIntervalMs");
			if (val == null) return 300L;
			return Long.parseLong(val.toString());
		} catch (Exception e) {
			return 300L;
		}
	}

	private boolean isLockOrAccessError(Exception e) {
		String msg = e.getMessage();
		if (org.apache.commons.lang3.StringUtils.isBlank(msg)) return false;
		String lower = msg.toLowerCase();
		// English text is matched in lower case and Chinese text as given.
		return lower.contains("in use") || lower.contains("being used") || lower.contains("cannot access")
				|| lower.contains("access is denied") || msg.contains("被占用") || msg.contains("拒绝访问")
				|| msg.contains("另一个程序正在使用此文件") || msg.contains("正在使用此文件")
				|| msg.contains("进程无法访问");
	}

	private void sleepQuietly(long intervalMs) {
		try {
			Thread.sleep(intervalMs);
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 使用 robocopy 将源目录中的文件镜像到 staging 目录，excludeFolders 中存在的目录不被复制。
	 * 成功时返回 staging 目录路径，失败时返回 null。
	 */
	private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
		if (!robocopyAvailable()) {
			LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
			return null;
		}
		File src = new File(sourcePath);
		if (!src.exists()) return null;
		String parent = src.getParent();
		// getParent is null for a bare name, so the staging directory is then placed under the
		// source itself.
		if (org.apache.commons.lang3.StringUtils.isBlank(parent)) parent = src.getAbsolutePath();
		// Example: "my app" becomes "my_app"; every character outside the allowed set becomes an
		// underscore.
		String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
		if (org.apache.commons.lang3.StringUtils.isBlank(sanitizedName)) sanitizedName = "root";
		// The timestamp keeps each run's staging directory distinct.
		String stagingDir = parent + File.separator + "ecology_backup_temp_" + sanitizedName + "_" 
			+ System.currentTimeMillis() + "_staging";
		try {
			Files.createDirectories(Paths.get(stagingDir));
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: 创建 staging 目录失败 " + stagingDir);
			return null;
		}
		List<String> existingExcludePaths = new ArrayList<>();
		if (CollUtil.isNotEmpty(excludeFolders)) {
			for (String entry : excludeFolders) {
				String normalized = normalizeExcludeEntry(entry);
				if (org.apache.commons.lang3.StringUtils.isBlank(normalized)) continue;
				File excludedDir = new File(sourcePath, normalized);
				if (excludedDir.exists()) {
					existingExcludePaths.add(excludedDir.getAbsolutePath());
				}
			}
		}
		String exclude = existingExcludePaths.stream()
			.map(path -> "/XD \"" + path + "\"")
			.collect(Collectors.joining(" "));
		// /MIR mirrors the tree, /ZB uses restartable or backup mode, /R:1 /W:1 allows one retry
		// after one second, and /MT:16 copies with 16 threads.
		String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s", sourcePath, stagingDir, exclude);
		long begin = System.currentTimeMillis();
		try {
			CommandUtil.execSystemCommand(cmd);
			long cost = System.currentTimeMillis() - begin;
			LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
			return stagingDir;
		} catch (Exception e) {
			LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退主路径");
			// A partial staging copy is removed so the fallback path does not leave it behind.
			try { FileUtils.deleteDirectory(new File(stagingDir)); } catch (Exception ignore) {}
			return null;
		}
	}

	private boolean robocopyAvailable() {
		try {
			// Any exception from the lookup is treated as robocopy being unavailable.
			CommandUtil.execSystemCommand("where robocopy");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String normalizeRelativePath(Path path) {
		if (path == null) return "";
		String rel = path.toString().replace("\\", "/");
		// Example: "\\a\\b\\" becomes "a/b", matching the form produced by normalizeExcludeEntry.
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		while (rel.startsWith("./")) {
			rel = rel.substring(2);
		}
		while (rel.endsWith("/")) {
			rel = rel.substring(0, rel.length() - 1);
		}
		return rel;
	}

	private static String normalizeExcludeEntry(String entry) {
		if (org.apache.commons.lang3.StringUtils.isBlank(entry)) return "";
		String normalized = entry.trim().replace("\\", "/");
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		while (normalized.startsWith("./")) {
			normalized = normalized.substring(2);
		}
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	private boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
		if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) return false;
		Path relative;
		try {
			// relativize throws when one path is absolute and the other is relative, or when they
			// have different roots; such paths count as not excluded.
			relative = root.relativize(path);
		} catch (Exception e) {
			return false;
		}
		String rel = normalizeRelativePath(relative);
		// The root itself relativizes to an empty path, so it is never excluded.
		if (org.apache.commons.lang3.StringUtils.isBlank(rel)) return false;
		for (String entry : excludeFolders) {
			String exclude = normalizeExcludeEntry(entry);
			if (org.apache.commons.lang3.StringUtils.isBlank(exclude)) continue;
			// Matching is by whole path segment, so an entry "log" excludes "log" and "log/a.txt"
			// but not "logs".
			if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
				return true;
			}
		}
		return false;
	}
	private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters, 
	                                     List<String> excludeFolders, List<String> skippedFiles,
	                                     AtomicInteger totalFiles, AtomicInteger successFiles,
	                                     String basePath) {
		File[] files = directory.listFiles();
		// listFiles returns null on an I/O error or when the path is unreadable as a directory.
		if (files == null) {
			LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
			return;
		}
		// basePath is passed down unchanged through the recursion, so exclusions and entry names
		// are always relative to the top source directory.
		Path rootPath = Paths.get(basePath).normalize();
		for (File file : files) {
			// 检查是否在排除列表中
			if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
				LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
				continue;
			}
			try {
				if (file.isDirectory()) {
					// 递归处理子目录
					processDirectoryManually(file, zipFile, zipParameters, excludeFolders, 
					                        skippedFiles, totalFiles, successFiles, basePath);
				} else {
					// 处理文件
					totalFiles.incrementAndGet();
					
					// 计算相对路径
					String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());
					
					if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
						successFiles.incrementAndGet();
					}
				}
			} catch (Exception e) {
				// A failure on one entry is recorded and the walk continues; it does not abort the
				// archive.
				skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
				LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " + 
				                      file.getAbsolutePath() + " - " + e.getMessage());
			}
		}
	}

	/**
	 * 添加单个文件到ZIP（带错误处理）
	 */
	private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters, 
	                                  List<String> skippedFiles, String relativePath) {
		// 文件可访问性检查
		if (!file.exists()) {
			skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
			return false;
		}
		if (!file.canRead()) {
			skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
			return false;
		}
		if (isFileLocked(file)) {
			skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
			LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
			return false;
		}
		try {
			// 设置ZIP中的相对路径
			if (StringUtils.isNotBlank(relativePath)) {
				// The parameters object is shared by every file in one archive, and each non-blank
				// path overwrites the entry name before the add.
				zipParameters.setFileNameInZip(relativePath);
			}
			zipFile.addFile(file, zipParameters);
			return true;
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorType = "处理异常";
			if (errorMsg != null) {
				// The first matching message wins, so a lock message is never reported as a
				// permission error.
				if (errorMsg.contains("另一个程序正在使用此文件") || 
				    errorMsg.contains("正在使用此文件") || 
				    errorMsg.contains("进程无法访问") ||
				    errorMsg.contains("file is being used") ||
				    errorMsg.contains("process cannot access")) {
					errorType = "文件被占用";
				} else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
					errorType = "权限不足";
				} else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
					errorType = "磁盘空间不足";
				}
			}
			skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
			LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " + 
			                      file.getAbsolutePath() + " - " + errorMsg);
			return false;
		}
	}

	/**
	 * 安全获取相对路径（防止路径计算错误）
	 */
	private String getRelativePathSafely(String basePath, String fullPath) {
		try {
			if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
				return "";
			}
			
			String normalizedBasePath = Paths.get(basePath).normalize().toString();
			String normalizedFullPath = Paths.get(fullPath).normalize().toString();
			
			if (normalizedFullPath.startsWith(normalizedBasePath)) {
				// Example: base "C:\\data" and file "C:\\data\\a\\b.txt" give "a/b.txt".
				String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
				if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
					relativePath = relativePath.substring(1);
				}
				// 统一使用正斜杠，因为ZIP文件内部使用正斜杠
				return relativePath.replace("\\", "/");
			}
			
			// 如果无法计算相对路径，使用文件名
			return Paths.get(fullPath).getFileName().toString();
			
		} catch (Exception e) {
			LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() + 
			                      ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
			return Paths.get(fullPath).getFileName().toString();
		}
	}

	/**
	 * 检测文件是否被占用
	 */
	private boolean isFileLocked(File file) {
		// Directories and missing paths are reported as unlocked; the caller checks existence
		// separately.
		if (!file.exists() || !file.isFile()) {
			return false;
		}
		
		// 方法1：尝试打开文件通道并获取锁
		try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			
			// 尝试获取共享锁（读锁）
			try (FileLock lock = fileChannel.tryLock(0, Long.MAX_VALUE, true)) {
				if (lock == null) {
					// 无法获取锁，文件被占用
					return true;
				}
				// 成功获取锁，文件未被占用（锁会自动释放）
				return false;
			}
		} catch (NoSuchFileException e) {
			// 文件不存在，返回false
			return false;
		} catch (Exception e) {
			// 捕获所有异常，特别是文件被占用时的异常
			String errorMsg = e.getMessage();
			// A lock already held inside this JVM throws instead of returning null, and it falls
			// through to the read test below.
			if (errorMsg != null && 
			    (errorMsg.contains("另一个程序正在使用此文件") || 
			     errorMsg.contains("正在使用此文件") ||
			     errorMsg.contains("进程无法访问") ||
			     errorMsg.contains("file is being used") ||
			     errorMsg.contains("process cannot access"))) {
				// 明确是文件被占用的错误
				return true;
			}
			// 对于其他异常，尝试方法2
		}
		
		// 方法2：尝试读取文件（备用检测方法）
		try (FileInputStream fis = new FileInputStream(file)) {
			// 尝试读取第一个字节
			fis.read();
			// 如果能读取到数据或到达文件末尾（文件为空），文件可访问
			return false;
		} catch (Exception e) {
			// 读取失败，可能是文件被锁定
			return true;
		}
	}
	private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) {
		// 1. 处理排除文件夹：仅保留存在的文件夹，且格式化排除参数
		List<String> existingFolders = (excludeFolders == null ? Collections.<String>emptyList() : excludeFolders).stream()
			.filter(folder -> new File(sourcePath, folder).exists()) // 过滤不存在的文件夹
			.collect(Collectors.toList());

		// 排除逻辑：使用 -x 参数排除子文件夹
		String excludeOptions = String.join(" ", existingFolders.stream()
			.map(folder -> "-x " + shellQuote("./" + folder + "/*"))
			.collect(Collectors.toList()));

		// 2. 构建zip命令（使用shell单引号，避免路径解析问题）
		String cmd = String.format(
			"cd %s && zip -rq %s . %s",
			shellQuote(sourcePath),
			shellQuote(targetPath),
			excludeOptions
		);

		// 3. 执行命令
		CommandUtil.execSystemCommand(cmd, buildLinuxZipSkipCodes(linuxZipExtraSkipCodes));
	}

	private String shellQuote(String value) {
		if (value == null) {
			// A null value still yields one argument, an empty one, so the command keeps its
			// argument positions.
			return "''";
		}
		// Each embedded single quote closes the quoted span, emits a double-quoted quote, then
		// reopens, so a'b becomes 'a'"'"'b' and the shell sees one literal argument.
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}
}
