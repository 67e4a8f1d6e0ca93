/*
 * Runs the system `unzip` command on Linux to extract a zip into a directory, then applies 775
 * permissions to the result. `unzip` is the entry point and rejects inputs the command line cannot
 * take: Windows, null arguments, a missing file and a non-ASCII destination. A non-ASCII zip path
 * is worked around through a temporary ASCII-named symbolic link, which is deleted afterwards.
 * Each running process is recorded against the id of the thread that started it, so another thread
 * can kill it through `destroyUnzipProcess`.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.RuntimeUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.util.Util;

public class ZipLinuxUtil {
    private static final Logger logger = Logger.getLogger(ZipLinuxUtil.class);
    private static final String UNZIP_LINK_PREFIX = ".emonitor_unzip_";
    private static final String UNZIP_LINK_SUFFIX = ".zip";
    /**
     * Maps a thread id to the unzip process that thread is running, so each thread has at most one
     * entry and a later put replaces the earlier one.
     */
    private static final Map<Long, Process> RUNNING_UNZIP_PROCESSES = new ConcurrentHashMap<>();

    /** 使用命令解压 */
    public static synchronized void unzip(String zipFilePath, String destDirectory) throws Exception {
        if(Util.isWin()){
            throw new Exception("windows系统不支持解压zip文件："+zipFilePath);
        }
        if (zipFilePath == null || destDirectory == null) {
            throw new Exception("解压参数为空");
        }
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists()) {
            throw new Exception("找不到源文件：" + zipFilePath);
        }
        // This runs before the remaining checks, so links left behind by earlier runs in the zip's
        // folder are removed on every call, even one that goes on to throw.
        cleanupStaleLinks(zipFile.getParentFile());
        if (!isPureAscii(destDirectory)) {
            throw new Exception("目标目录含非ASCII字符，命令行unzip存在编码不一致风险，改用java解压：" + destDirectory);
        }
        Path asciiLink = null;
        try {
            String cmdZipPath = zipFile.getAbsolutePath();
            if (!isPureAscii(cmdZipPath)) {
                asciiLink = createAsciiLink(zipFile);
                cmdZipPath = asciiLink.toString();
            }
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            CommandUtil.CommandExecutionResult result = execUnzipCommand(cmdZipPath, destDir.getAbsolutePath());
            checkUnzipResult(result);
            // 解压文件增加权限为 775
            UpFileUtil.addRChmod(destDirectory,"775");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and on failure; if the deletion itself fails, the next call's
            // cleanupStaleLinks removes the link.
            deleteQuietly(asciiLink);
        }
    }

    static CommandUtil.CommandExecutionResult execUnzipCommand(String zipPath, String destDir) throws Exception {
        // `-q` keeps output short and `-o` overwrites existing files without prompting, so the
        // command never waits for input. Merging stderr into stdout lets one read drain both
        // streams, so the process cannot stall on a full pipe.
        ProcessBuilder processBuilder = new ProcessBuilder("unzip", "-q", "-o", zipPath, "-d", destDir);
        processBuilder.redirectErrorStream(true);
        Process process = SecurityProcessProxy.processStart(processBuilder);
        // Registered before reading, so destroyUnzipProcess can kill it while this thread is
        // blocked in readBytes or waitFor.
        RUNNING_UNZIP_PROCESSES.put(Thread.currentThread().getId(), process);
        byte[] outputBytes;
        int exitCode;
        try (InputStream in = process.getInputStream()) {
            outputBytes = IoUtil.readBytes(in);
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so isUnzipCancelled still sees the cancellation after
            // the exception is rethrown.
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            RUNNING_UNZIP_PROCESSES.remove(Thread.currentThread().getId());
            RuntimeUtil.destroy(process);
        }
        String output = new String(outputBytes, StandardCharsets.UTF_8);
        List<String> outputLines = new ArrayList<>();
        // Blank lines are dropped before joining. For example, 5000 characters of joined output
        // keep only their last 4000 as the tail used in error messages.
        for (String line : output.split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                outputLines.add(line);
            }
        }
        String outputTail = String.join("\n", outputLines);
        if (outputTail.length() > 4000) {
            outputTail = outputTail.substring(outputTail.length() - 4000);
        }
        return new CommandUtil.CommandExecutionResult(exitCode == 0, exitCode, outputLines, outputTail);
    }

    /**
     * Treats any of three signals as a cancellation: the caller's flag is set, the current thread
     * is interrupted, or the failure itself was an InterruptedException.
     */
    public static boolean isUnzipCancelled(AtomicBoolean cancelRequested, Exception e) {
        return (cancelRequested != null && cancelRequested.get()) || Thread.currentThread().isInterrupted()
                || e instanceof InterruptedException;
    }

    /**
     * Lets an extraction started outside execUnzipCommand be killed the same way, keyed by the
     * calling thread's id.
     */
    static void registerUnzipProcess(Process process) {
        if (process != null) {
            RUNNING_UNZIP_PROCESSES.put(Thread.currentThread().getId(), process);
        }
    }

    static void unregisterUnzipProcess() {
        RUNNING_UNZIP_PROCESSES.remove(Thread.currentThread().getId());
    }

    /**
     * Called from another thread with the worker thread. Removing the entry and killing the
     * process makes the worker's read reach end of stream and waitFor return a nonzero exit code.
     * Returns false when that thread has nothing registered.
     */
    public static boolean destroyUnzipProcess(Thread thread) {
        if (thread == null) {
            return false;
        }
        Process process = RUNNING_UNZIP_PROCESSES.remove(thread.getId());
        if (process != null) {
            process.destroyForcibly();
            return true;
        }
        return false;
    }

    /**
     * The link goes in the zip's own folder, so that folder must be ASCII too. The name is the
     * prefix, System.nanoTime() and ".zip", for example ".emonitor_unzip_123456789.zip", which is
     * all ASCII and is what cleanupStaleLinks looks for.
     */
    static Path createAsciiLink(File zipFile) throws Exception {
        File parent = zipFile.getParentFile();
        if (parent == null || !isPureAscii(parent.getAbsolutePath())) {
            throw new Exception("文件所在目录含非ASCII字符，无法创建ASCII软链接转发，改用java解压：" + zipFile.getAbsolutePath());
        }
        Path link = new File(parent, UNZIP_LINK_PREFIX + System.nanoTime() + UNZIP_LINK_SUFFIX).toPath();
        try {
            Files.createSymbolicLink(link, zipFile.getAbsoluteFile().toPath());
        } catch (Exception e) {
            throw new Exception("创建ASCII软链接失败，改用java解压：" + zipFile.getAbsolutePath() + "，原因：" + e.getMessage());
        }
        return link;
    }

    /**
     * Deletes only entries that match both the prefix and the suffix and are symbolic links, so a
     * regular file with a matching name is kept. listFiles returns null when the folder cannot be
     * read.
     */
    static void cleanupStaleLinks(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(UNZIP_LINK_PREFIX) && name.endsWith(UNZIP_LINK_SUFFIX)) {
                try {
                    if (Files.isSymbolicLink(f.toPath())) {
                        Files.deleteIfExists(f.toPath());
                        logger.info("已清理历史残留的解压软链接：" + name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void deleteQuietly(Path asciiLink) {
        if (asciiLink == null) {
            return;
        }
        try {
            Files.deleteIfExists(asciiLink);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void checkUnzipResult(CommandUtil.CommandExecutionResult result) throws Exception {
        // A null result counts as success.
        if (result == null || result.isSuccess()) {
            return;
        }
        throw new Exception("unzip命令执行失败，exit=" + result.getExitCode() + "，输出：" + result.getOutputTail());
    }

    /**
     * A null path counts as ASCII. Any character above 127 fails, so "/data/升级" returns false.
     */
    static boolean isPureAscii(String path) {
        if (path == null) {
            return true;
        }
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }
}
