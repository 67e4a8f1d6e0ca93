package weaver.monitor.robot.server.controller;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.ShellUtil;
import weaver.monitor.robot.core.util.StringUtil;

public class ControllerServer implements PluginController {

    /**
     * 判断是否最后更新时间是否为当天
     * @param date
     * @return
     */
    private boolean isToDay(Date date){
        // SimpleDateFormat is not thread-safe, so a new one is built per call. Comparing the
        // formatted "yyyy-MM-dd" strings checks the calendar day in the default time zone, not a
        // 24-hour window.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateFormat = sdf.format(date);
        String toDay = sdf.format(new Date());
        return dateFormat.equals(toDay);
    }

    /**
     * Only InterruptedException and RuntimeException are turned into false. A normal return from
     * ShellUtil.execute counts as success.
     */
    private Boolean executeShell(String executePath,String executeCmd){
        try {
            ShellUtil.execute(new File(executePath)
                    , new String[]{executeCmd});
        } catch (InterruptedException e) {
            LogUtil.writeErrorLog("脚本执行中断,原因：",e);
            return false;
        }catch (RuntimeException e){
            LogUtil.writeErrorLog("脚本执行失败,原因：",e);
            return false;
        }
        return true;
    }


    /**
     * 列出 basePath 下除 weaver-im 以外（e10-server 始终包含）各目录中的子目录名称
     * @param basePath
     * @return
     */
    private List<String> unregisteredServerDet(String basePath){
        List<String> list = new ArrayList<>();
        File file = new File(basePath);
        // Entries containing "e10-server" are always kept, even if they also contain "weaver-im".
        // Any other entry is kept only when its name lacks "weaver-im".
        File[] files = file.listFiles(path ->
                path.getName().contains("e10-server")
        || !path.getName().contains("weaver-im"));
        if (ArrayUtils.isEmpty(files)){
            return  list;
        }
        for (File e10File : files) {
            File[] serverFile = e10File.listFiles(File::isDirectory);
            if (ArrayUtils.isEmpty(serverFile)){
                return  list;
            }
            Arrays.stream(serverFile).forEach(subFile ->list.add(subFile.getName()));
        }
        return list;
    }

    /**
     *
     * @param installPath URL中的installPath来判断节点是否存在
     * @param signClassStr
     * @return
     */
    private boolean registerServerDet(String installPath,String signClassStr){
        // For example "com.x.Sign.class" becomes "com/x/Sign.class" on Linux. Every "." becomes a
        // separator, then "/class" is turned back into ".class". Several classes may be listed,
        // separated by commas.
        List<String> signClassList = Arrays.stream(((signClassStr.replace(".", File.separator)).replace(File.separator+"class", ".class")).split(",")).collect(Collectors.toList());
        String basePath = installPath + File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes";
        for (String signClass : signClassList) {
            String signClassPath = basePath + File.separator + signClass;
            // Each class is looked up both under classes/ and under classes/com/. The names may
            // therefore be given with or without a leading "com" package.
            String com_pre = basePath + File.separator + "com" + File.separator + signClass;
            if (!new File(signClassPath).exists()&&!new File(com_pre).exists()){
                continue;
            }else{
                // One marker class found under either path is enough to treat the node as present.
                return true;
            }
        }

        return false;
    }

    /**
     * json返回解析
     * @param respStr
     * @param command
     * @param moduleWeaverPath
     * @return
     */
    private boolean checkResp(String respStr,String command,String moduleWeaverPath){

        boolean success = false;
        String reason = "";
        if (StringUtil.hasText(respStr)) {
            JSONObject respObj = JSON.parseObject(respStr);
            if (respObj != null) {
                String status = respObj.getString("status");
                reason = (String) respObj.get("reason");
                // Only the exact string "true" counts as success. fastjson's getString also turns
                // a JSON boolean true into "true". Blank or null input returns false. Text that is
                // not valid JSON makes parseObject throw, and this method does not catch it.
                if (StringUtil.hasText(status) && "true".equals(status)) {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * 安全创建目录的统一方法
     * @param dirPath 目录路径
     * @param purpose 用途说明（用于日志）
     * @return 创建结果Map，包含status、msg、data字段，null表示成功，非null表示失败需要提前返回
     */
    private Map<String, Object> createDirectorySecurely(String dirPath, String purpose) {
        // 1. 入参验证
        if (StringUtil.isEmpty(dirPath)) {
            String errorMsg = purpose + ":" + dirPath + " 目录路径为空，无法创建目录";
            LoggerUtil.writeInfoLog(errorMsg);
            return buildResult(0, "目录路径为空", "invalidPath");
        }

        // 2. 规范路径校验
        File targetDir = new File(dirPath);
        try {
            String canonicalPath = targetDir.getCanonicalPath();
            String normalizedInput = new File(dirPath).getCanonicalPath();
            if (!canonicalPath.equals(normalizedInput)) {
                String errorMsg = purpose + ": 检测到不安全路径 " + dirPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "路径不安全", "unsafePath");
            }
        } catch (IOException e) {
            String errorMsg = purpose + ": 路径验证失败 " + dirPath;
            LoggerUtil.writeErrorLog(e, errorMsg);
            return buildResult(0, "路径验证失败", "pathValidationFailed");
        }

        // 3. 目录存在性检查
        if (targetDir.exists()) {
            if (targetDir.isDirectory()) {
                // 检查写权限
                if (targetDir.canWrite()) {
                    String successMsg = purpose + ": 目录已存在且可写 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                    return null; // 目录已存在且可写，返回null表示成功
                }
                String errorMsg = purpose + ": 目录已存在但没有写权限 " + dirPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "目录没有写权限", "noWritePermission");
            } else {
                String errorMsg = purpose + ": 路径已存在但不是目录 " + dirPath;
                LoggerUtil.writeInfoLog(errorMsg);
                return buildResult(0, "路径不是目录", "notDirectory");
            }
        }

        // 4. 依次尝试多种目录创建方式
        boolean dirCreated = false;
        Exception lastException = null;

        // 策略1: 使用 Hutool 创建
        if (!dirCreated) {
            try {
                cn.hutool.core.io.FileUtil.mkdir(dirPath);
                // Each strategy is checked by an existence test rather than by its return value.
                // The next strategy runs only when the directory is still missing.
                if (cn.hutool.core.io.FileUtil.exist(dirPath)) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用hutool成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (Exception e) {
                lastException = e;
                String errorMsg = purpose + ": hutool创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 策略2: 使用 Apache Commons IO 创建
        if (!dirCreated) {
            try {
                FileUtils.forceMkdir(targetDir);
                if (targetDir.exists() && targetDir.isDirectory()) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用Apache Commons IO成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (IOException e) {
                lastException = e;
                String errorMsg = purpose + ": Apache Commons IO创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 策略3: 使用 Java 原生 File.mkdirs() 创建
        if (!dirCreated) {
            try {
                // mkdirs returns false if the directory already exists. A directory left behind by
                // an earlier strategy that threw therefore does not count as created here.
                boolean result = targetDir.mkdirs();
                if (result && targetDir.exists() && targetDir.isDirectory()) {
                    dirCreated = true;
                    String successMsg = purpose + ": 使用Java原生API成功创建目录 " + dirPath;
                    LoggerUtil.writeInfoLog(successMsg);
                }
            } catch (Exception e) {
                lastException = e;
                String errorMsg = purpose + ": Java原生API创建目录失败 " + dirPath;
                LoggerUtil.writeErrorLog(e, errorMsg);
            }
        }

        // 5. 最终验证和错误处理
        if (!dirCreated) {
            String errorMsg = "所有目录创建方法均失败";
            if (lastException != null) {
                errorMsg += "，最后错误: " + lastException.getMessage();
            }
            String finalMsg = purpose + ": " + errorMsg + " 路径: " + dirPath;
            LoggerUtil.writeInfoLog(finalMsg);
            return buildResult(0, "目录创建失败", "dirCreationFailed");
        }

        // 6. 最终权限验证
        if (!targetDir.canWrite()) {
            String errorMsg = purpose + ": 目录 " + dirPath + " 没有写权限";
            LoggerUtil.writeInfoLog(errorMsg);
            return buildResult(0, "目录没有写权限", "noWritePermission");
        }

        // 成功，返回null表示没有问题
        return null;
    }


    /**
     * 构建返回结果的辅助方法
     * @param status 状态码
     * @param msg 消息
     * @param data 数据
     * @return 结果Map
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * 判断目录是否应当视为 E10 中间件入口目录
     */
    private boolean isE10BusinessServiceRoot(String serverDir, String serverName) {
        // For example "e10", "E10_node1", or a serverDir ending in "/E10" all match. "E100" does
        // not.
        if (StringUtils.equalsIgnoreCase("E10", serverName)) {
            return true;
        }
        if (StringUtils.startsWithIgnoreCase(serverName, "E10_")) {
            return true;
        }
        return StringUtils.isNotBlank(serverDir)
                && StringUtils.equalsIgnoreCase("E10", new File(serverDir).getName());
    }

    /**
     * 压缩文件夹，失败时清理不完整文件并重试
     *
     * @param sourcePath   被压缩的文件夹路径
     * @param targetPath   目标zip文件路径
     * @param excludeFolders 需要排除的文件夹（相对sourcePath的路径）
     * @param linuxZipExtraSkipCodes 传给 Linux zip 命令压缩的附加配置
     */
    private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders,
                                String linuxZipExtraSkipCodes) throws IOException {
        // At most two attempts, 2 seconds apart. A zero-length or missing archive counts as a
        // failed attempt, just like an exception.
        int maxRetries = 2; // 最大重试次数
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                if (SystemUtil.getOsInfo().isWindows()) {
                    zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
                } else {
                    zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders, linuxZipExtraSkipCodes);
                }

                // 验证压缩文件是否创建成功
                File zipFile = new File(targetPath);
                if (zipFile.exists() && zipFile.length() > 0) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " +
                            FileUtils.byteCountToDisplaySize(zipFile.length()));
                    return;
                } else {
                    throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
                }

            } catch (IOException e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s",
                        attempt, maxRetries, e.getMessage()));

                if (attempt < maxRetries) {
                    // 清理不完整的文件
                    File zipFile = new File(targetPath);
                    if (zipFile.exists()) {
                        try {
                            Files.delete(zipFile.toPath());
                            LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
                        } catch (IOException cleanupException) {
                            LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                        }
                    }

                    // 等待后重试
                    try {
                        Thread.sleep(2000); // 等待2秒
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored, and the IOException ends the loop
                        // without any further attempt.
                        Thread.currentThread().interrupt();
                        throw new IOException("压缩过程被中断", ie);
                    }
                }
            }
        }

        // 所有重试都失败了，抛出最后的异常
        LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
        throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
    }

    /**
     * 使用zip4j进行压缩
     */
    private void zipFolderWithZip4j(String sourcePath, String targetPath,
                                    List<String> excludeFolders) throws IOException {
        if (isWindowsFastModeEnabled()) {
            try {
                zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
                return;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: Windows 快速压缩失败，回退普通压缩");
                // 清理可能存在的不完整输出文件
                try {
                    // The half-written fast-mode archive is removed so the legacy path starts from
                    // no file.
                    Files.deleteIfExists(Paths.get(targetPath));
                } catch (Exception ignore) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理失败的压缩文件 " + targetPath);
                }
            }
        }
        zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
    }

    /**
     * Windows 快速模式：可选先复制到 staging 目录，再流式遍历压缩；
     * 被占用或拒绝访问的文件按配置重试，重试耗尽后跳过
     */
    private void zipFolderWithZip4jFast(String sourcePath, String targetPath,
                                        List<String> excludeFolders) throws IOException {
        long startTime = System.currentTimeMillis();

        // 预复制阶段：将源目录复制到 staging 后再压缩
        String actualSourcePath = sourcePath;
        String stagingPath = null;
        if (isWindowsStagingCopyEnabled()) {
            try {
                // If the staging copy throws, stagingPath stays null. The original folder is then
                // zipped and nothing is deleted in finally.
                stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
                if (StringUtils.isNotBlank(stagingPath)) {
                    actualSourcePath = stagingPath;
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
            }
        }

        File sourceFile = new File(actualSourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + actualSourcePath);
        }

        final String finalSourcePath = actualSourcePath;
        // rootPath and finalSourcePath both point at the staging copy when one is used. Relative
        // entry names then match the walked paths.
        final Path rootPath = sourceFile.toPath();

        // 跟踪被跳过的文件数量
        List<String> skippedSamples = new ArrayList<>();
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicLong totalSize = new AtomicLong(0);

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.FAST);

        // The walk stream is lazy and must be closed. Resources close in reverse order, so the
        // stream closes before the zip file.
        try (ZipFile zipFile = new ZipFile(targetPath);
             Stream<Path> stream = Files.walk(rootPath)) {
            stream.filter(Files::isRegularFile)
                  .filter(path -> !isExcluded(path, rootPath, excludeFolders))
                  .forEach(path -> {
                      // totalCount and totalSize include files that are later skipped. A file
                      // whose size cannot be read adds 0 bytes.
                      totalCount.incrementAndGet();
                      try {
                          totalSize.addAndGet(Files.size(path));
                      } catch (IOException ignore) {
                          // 忽略获取大小失败的文件
                      }

                      String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
                      // Each file gets its own copy of the parameters, so a file name set for one
                      // entry does not carry over to the next. A blank relative path leaves
                      // zip4j's default entry name.
                      ZipParameters fileParams = new ZipParameters(zipParameters);
                      if (StringUtils.isNotBlank(relativePath)) {
                          fileParams.setFileNameInZip(relativePath);
                      }

                      int maxRetry = getWindowsLockRetryCount();
                      long retryInterval = getWindowsLockRetryIntervalMs();
                      // The loop allows maxRetry + 1 attempts. For example, maxRetry 3 gives 4
                      // tries with 3 sleeps before the file is skipped.
                      for (int i = 0; i <= maxRetry; i++) {
                          try {
                              zipFile.addFile(path.toFile(), fileParams);

                              break;
                          } catch (Exception e) {
                              if (isLockOrAccessError(e)) {
                                  if (i < maxRetry) {
                                      sleepQuietly(retryInterval);
                                      continue;
                                  }
                                  // 重试耗尽仍被占用，跳过并记录样例文件
                                  skippedCount.incrementAndGet();
                                  // Only the first 5 skipped files are kept as log samples.
                                  // skippedCount still counts every one.
                                  if (skippedSamples.size() < 5) {
                                      skippedSamples.add(relativePath + " (" + e.getMessage() + ")");
                                  }
                                  LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
                                  return;
                              }
                              // forEach cannot throw checked exceptions, so other errors are
                              // wrapped here and unwrapped at the catch below. zip4j's
                              // ZipException is an IOException, so it reaches compressFolder as
                              // one and can trigger a retry.
                              throw new RuntimeException(e);
                          }
                      }
                  });
        } catch (RuntimeException re) {
            if (re.getCause() instanceof IOException) {
                throw (IOException) re.getCause();
            }
            throw re;
        } finally {
            // 清理 staging 目录
            if (StringUtils.isNotBlank(stagingPath)) {
                try {
                    // The staging copy is deleted whether compression succeeded or failed.
                    FileUtils.deleteDirectory(new File(stagingPath));
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
                }
            }
        }

        // 输出统计信息
        long cost = System.currentTimeMillis() - startTime;
        // For example, 200 MB in 4000 ms gives 50.00 MB/s. A cost of 0 ms reports 0 instead of
        // dividing by zero.
        double speed = cost > 0 ? (totalSize.get() / (1024.0 * 1024.0)) / (cost / 1000.0) : 0;
        LoggerUtil.writeInfoLog(String.format(
            "Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
            cost, totalCount.get(), skippedCount.get(), speed));

        if (!skippedSamples.isEmpty()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
        }
    }

}
