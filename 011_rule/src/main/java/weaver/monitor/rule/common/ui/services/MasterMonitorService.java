/*
 * Drives upgrades of the monitoring platform's master node, its agents and its container images,
 * and also restarts the master, lists jars and scans for security software on Windows before an
 * upgrade. updateMasterAndRobot is the main path. It unpacks an uploaded bundle under the web root
 * and moves the master and agent packages into their own directories. It refuses packages older
 * than the newest MASTER_ROBOT version row, pushes the agent package through MonitorAgentService,
 * records the version and then calls updateMaster, which runs the update script for the platform
 * it is on. Progress reaches the browser through SendWsProcessor messages keyed by the request's
 * target page. A group of private ZIP helpers scans nested update archives for files whose name
 * and size match an upgrades map, gathers them in the shared entriesToDelete set and rewrites an
 * archive without them.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.entity.CreateLogWebSocketDTO;
import weaver.monitor.rule.common.entity.MonitorLog;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorLogMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.response.UpdateMonitorResp;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.dto.JarListDTO;
import weaver.monitor.rule.common.ui.dto.UpdateMonitorDTO;
import weaver.monitor.rule.common.ui.util.Check360Process;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.MonitorUpdateUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.MonitorUpgradeUtils;
import weaver.monitor.rule.common.util.WindowsFirewallStateUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.ZipBaseUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUtilShell;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Each instance builds its own MonitorAgentService and path strings, while the lock and the two
 * static mappers are shared by all instances.
 */
public class MasterMonitorService {
    private static Logger logger = Logger.getLogger(MasterMonitorService.class);
    /**
     * Static, so all instances share it: updateMasterAndRobot holds it while unpacking the bundle
     * and moving the two packages, which keeps two upgrades in this JVM from interleaving their
     * writes into the same directories.
     */
    private static final Object UPDATE_MASTER_ROBOT_LOCK = new Object();
    /**
     * Source of the master node's details, the agent list and the batch agent upgrade; it is
     * created per service instance rather than taken from the Spring context.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Directory that receives the master package moved out of the unpacked bundle; the trailing
     * separator lets file names be appended by plain concatenation.
     */
    private String masterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;
    /**
     * Upload and unpack directory for the combined master-and-agent bundle; isInsideDir checks
     * requested file names against this path.
     */
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;
    /**
     * Looked up from the Spring context once, during class initialisation; holds the version rows
     * of type MASTER, MASTER_ROBOT and MONITOR_DOCKER that this class writes and reads.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    /**
     * Destination directory for the agent package taken from the bundle; it gets the same chmod
     * step as the master directory before the move.
     */
    private String robotPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateAgent" + File.separator;
    /**
     * Working directory for container upgrades: the uploaded bundle is unpacked here, and the .ver
     * file, tag.properties, the image tarballs and the dockerfile folder are read from it.
     */
    private String dockerPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateDocker" + File.separator;
    /**
     * The web application's WEB-INF/lib directory; updateMaster deletes small jars from it and
     * getJarList lists it.
     */
    private String libList = RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;

    /**
     * Names gathered during a scan: checkAndLogFile adds to it, and
     * processZipFileWithoutExtraction clears it and refills it from its own list, so results of an
     * earlier scan are discarded at that point.
     */
    private final Set<String> entriesToDelete = new HashSet<>();

    /**
     * Static like the version-log mapper; updateDockerFile writes dockerFileUpdate rows through
     * it, all sharing the task id of that call.
     */
    private static MonitorLogMapper monitorLogMapper = SpringContextUtil.getBean(MonitorLogMapper.class);
    /**
     * Used only to page E10_MICRO servers when their application logs are switched on before an
     * upgrade.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);


    /**
     * 更新主节点：记录版本、清理小体积JAR包并执行更新脚本
     */
    public Boolean updateMaster(BatchUpdateReq batchUpdateReq) {
        // 查询出主节点信息
        MonitorInfo masterMonitor = this.getMasterMonitor();
        String[] split1 = batchUpdateReq.getFileName().split("e-monitor-master-update-");
        String[] split2 = split1[1].split(".zip");

        // The MASTER row is written before any script runs, so the version is logged even if the
        // script fails later; getMasterMonitor reads only MASTER_ROBOT rows and is not affected by
        // this row.
        monitorVersionLogsMapper.insert(
                MonitorVersionLogs.builder()
                        .monitorType("MASTER")
                        .version(split2[0])
                        .memo("主节点更新")
                        .build());
        // 升级记录
        // 更新主监控
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateMaster",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder()
                        .ip(masterMonitor.getIp())
                        .message("正在更新规则包稍后请刷新页面...")
                        .build());
        // Filled only on the two Linux branches, where the script is passed as a path relative to
        // the working directory given to doLinuxShell.
        List<String> cmdParam = new ArrayList<>();
        // Flags a pending restart in SystemSetting before the update script is started.
        SystemSetting.setProperty("restart", "1");
        // 删除 lib 目录下的所有不大于 4K 的 JAR 包
        File libDir = new File(libList);
        // A missing lib directory skips the cleanup; only regular files ending in .jar are
        // considered, and subdirectories are not entered.
        if (libDir.exists() && libDir.isDirectory()) {
            File[] files = libDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        // 4K = 4 * 1024
                        if (file.length() <= 4096) {
                            // Size is read before deleting because length() of a removed file
                            // reports 0; a failed delete is only logged and the update goes on.
                            long size = file.length();
                            boolean deleted = file.delete();
                            logger.info("delete small jar, path=" + file.getAbsolutePath() + ", size=" + size + ", result=" + deleted);
                        }
                    }
                }
            }
        }

        // Windows runs updatemaster.ps1 from the master's monitor directory through PowerShell
        // with the execution policy bypassed, and this thread blocks until the script exits.
        if (SystemUtils.IS_OS_WINDOWS) {
            String command = "powershell.exe  -ExecutionPolicy Bypass -File " + masterMonitor.getMonitorDir() + "/app/cmd/updatemaster.ps1";
            ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
            Process process = null;
            try {
                // Started through SecurityProcessProxy; standard output is drained line by line to
                // the console before waitFor, so the wait begins only after the script closes its
                // output.
                process = SecurityProcessProxy.processStart(processBuilder);
                // Read the output
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }

                // Wait for the process to finish and get the exit code
                int exitCode = process.waitFor();
                System.out.println("Exited with error code " + exitCode);

            } catch (Exception e) {
                // A failure to start or read the script is only printed, and the method still
                // returns true.
                e.printStackTrace();
            }
        } else if (PlatformConfigHelper.isTomcat()) {
            // Tomcat deployments run app/cmd/updateMaster.sh from the master's monitor directory;
            // other Linux deployments run the same script from AnsibleConfig.E_MONITOR_ROOT_PATH.
            cmdParam.add("app/cmd/updateMaster.sh");
            UtilShell.getInstance()
                    .doLinuxShell(cmdParam, new File(
                            masterMonitor.getMonitorDir()), "", -1, "");
        } else {
            cmdParam.add("app/cmd/updateMaster.sh");
            UtilShell.getInstance()
                    .doLinuxShell(cmdParam, new File(AnsibleConfig.E_MONITOR_ROOT_PATH), "", -1, "");
        }
        // Returns true whatever the script does; the caller learns of progress only through the
        // LOADING websocket message sent earlier.
        return true;
    }

    /**
     * 直接处理ZIP文件内容，基于传入的文件名列表删除匹配条目
     */
    private void processZipFileWithoutExtraction(File zipFile, List<String> fileNames) throws Exception {
        logger.info("开始直接处理ZIP文件内容，不解压文件(基于文件名列表)...");

        // 检查文件名列表是否为空
        if (fileNames == null || fileNames.isEmpty()) {
            // A null or empty list leaves the archive untouched; because this return comes before
            // the clear, names from an earlier scan stay in entriesToDelete.
            logger.info("文件名列表为空，不需要处理ZIP");
            return;
        }

        // 清空之前的记录，初始化处理列表（只基于文件名）
        entriesToDelete.clear();

        // 直接添加所有文件名到删除列表（不需要预先统计大小）
        entriesToDelete.addAll(fileNames);

        // After the clear and addAll, only the given list counts, so names that checkAndLogFile
        // added earlier are dropped before the rewrite.
        try {
            // 如果有需要删除的条目，重新构建ZIP文件
            if (!entriesToDelete.isEmpty()) {
                logger.info("检测到 {} 个需要从ZIP中删除的条目(按名称)，开始重写ZIP...", entriesToDelete.size());
                rewriteZipRemovingEntriesByName(zipFile, entriesToDelete);
                logger.info("ZIP重写完成，已移除匹配条目(按名称)");
            } else {
                logger.info("未检测到需要删除的条目(按名称)，保持ZIP不变");
            }

        } catch (Exception e) {
            // The failure is logged and rethrown unchanged; a rewrite that fails for both charsets
            // does not throw and returns normally.
            logger.error("处理ZIP文件内容失败(按名称): {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 重写ZIP，按名称过滤删除目标条目。
     * 为规避非常规变体（如压缩包内嵌的编码文件名）导致的MALFORMED异常，
     * 这里采用先UTF-8、失败再GBK的双编码尝试策略。
     */
    private void rewriteZipRemovingEntriesByName(File zipFile, Set<String> entriesToDelete) throws Exception {
        // The filtered copy is written beside the original as <name>.filtered.tmp, so the final
        // rename stays within one directory.
        File tempOut = new File(zipFile.getParentFile(), zipFile.getName() + ".filtered.tmp");
        // Entry names are decoded first as UTF-8 and, if that pass throws, again as GBK; the first
        // charset that gets through every entry wins.
        java.nio.charset.Charset[] charsets = new java.nio.charset.Charset[]{StandardCharsets.UTF_8, java.nio.charset.Charset.forName("GBK")};
        boolean success = false;
        for (java.nio.charset.Charset cs : charsets) {
            // Both handles belong to one attempt and are closed in the finally block, so a failed
            // UTF-8 pass releases the temp file before the GBK pass reopens it.
            java.util.zip.ZipFile zf = null;
            ZipOutputStream zos = null;
            try {
                zf = new java.util.zip.ZipFile(zipFile, cs);
                // A new FileOutputStream truncates tempOut, so output left by a failed earlier
                // pass is overwritten rather than appended to.
                zos = new ZipOutputStream(new FileOutputStream(tempOut));
                // One 8 KB buffer is reused for every entry of this attempt.
                byte[] buffer = new byte[8192];
                java.util.Enumeration<? extends ZipEntry> it = zf.entries();
                while (it.hasMoreElements()) {
                    ZipEntry entry = it.nextElement();
                    String entryName = entry.getName();
                    // 目录直接保留
                    if (entry.isDirectory()) {
                        // Directories are copied as empty entries with their original timestamp
                        // and are never filtered.
                        ZipEntry dirEntry = new ZipEntry(entryName);
                        dirEntry.setTime(entry.getTime());
                        zos.putNextEntry(dirEntry);
                        zos.closeEntry();
                        continue;
                    }
                    // 文件：仅当位于更新目录下且名称在删除集合中时才跳过
                    String pure = new File(entryName).getName();
                    // Only the last path segment is compared, e.g.
                    // "e-monitor/app/WEB-INF/lib/a.jar" is matched as "a.jar"; the same name
                    // outside the lib path is kept because isInUpdateDirectory must also hold.
                    boolean drop = isInUpdateDirectory(entryName) && entriesToDelete.contains(pure);
                    if (drop) {
                        logger.info("从ZIP中删除更新目录下的匹配文件(按名称): {}", entryName);
                        continue;
                    }
                    // A fresh ZipEntry carries only the name and time, so the output recomputes
                    // size, CRC and compression instead of copying them from the source entry.
                    ZipEntry newEntry = new ZipEntry(entryName);
                    newEntry.setTime(entry.getTime());
                    // The header is written before the data is read, so if reading fails midway
                    // the entry stays in the output with whatever bytes were copied before the
                    // failure.
                    zos.putNextEntry(newEntry);
                    // 读取可能出错的条目，捕获异常避免中断整体过滤
                    try (InputStream eis = zf.getInputStream(entry)) {
                        int len;
                        while ((len = eis.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                    } catch (Exception perEntryEx) {
                        logger.warn("读取ZIP条目失败，跳过: {} - {}", entryName, perEntryEx.getMessage());
                    }
                    zos.closeEntry();
                }
                // Reached only after every entry was handled; the break stops the charset loop, so
                // GBK is not tried after a UTF-8 success.
                success = true;
                break; // 当前编码成功，跳出编码尝试循环
            } catch (Exception ex) {
                // 可能是MALFORMED或编码不匹配，继续尝试下一个编码
                logger.warn("使用编码 {} 解析ZIP失败(MALFORMED)，尝试下一个编码: {}", cs.displayName(), ex.getMessage());
            } finally {
                // Closing the ZipOutputStream also writes the archive's central directory, so
                // tempOut is a complete archive only after this block; close errors are ignored.
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (Exception ignored) {
                    }
                }
                if (zf != null) {
                    try {
                        zf.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // When neither charset worked, the temp file is removed and the original archive is left
        // as it was, without an exception.
        if (!success) {
            // 所有编码都失败，丢弃临时文件，保持原文件
            try {
                tempOut.delete();
            } catch (Exception ignored) {
            }
            return;
        }
        // 原文件替换
        if (!zipFile.delete()) {
            // The original is deleted before the rename, so between these two steps only the temp
            // file holds the content; failure at either step throws RuntimeException.
            throw new RuntimeException("无法删除原始ZIP文件: " + zipFile.getAbsolutePath());
        }
        // renameTo reports failure by returning false rather than throwing, hence the explicit
        // check.
        if (!tempOut.renameTo(zipFile)) {
            throw new RuntimeException("无法将过滤后的ZIP重命名为原文件名: " + tempOut.getAbsolutePath());
        }
    }


    /**
     * ZIP处理方法 - 直接处理ZIP文件内容，不解压文件
     */
    private void processZipEntries(File zipFile, JSONObject upgrades) throws Exception {
        ZipInputStream zis = null;
        try {
            // 使用 UTF-8 读取，出现 MALFORMED 时停止遍历
            zis = new ZipInputStream(new FileInputStream(zipFile), StandardCharsets.UTF_8);
            // Walks the outer archive in order: nested update packages are read fully into memory
            // and scanned, and any other file is checked directly by name and declared size.
            ZipEntry entry;
            try {
                // Names are decoded as UTF-8 here; a name that cannot be decoded makes
                // getNextEntry throw IllegalArgumentException, which ends the walk but keeps the
                // matches already gathered.
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();

                    // 跳过目录
                    if (entry.isDirectory()) {
                        continue;
                    }

                    // 检查是否是更新包
                    if (isUpdatePackage(entryName)) {
                        logger.info("找到更新包: {}", entryName);
                        // The nested read consumes this entry's data to its end, so the closeEntry
                        // below has nothing left to skip.
                        processNestedZipEntry(zis, entry, upgrades);
                    } else {
                        // 直接检查当前文件
                        checkAndLogFile(entryName, entry.getSize(), upgrades);
                    }

                    zis.closeEntry();
                }
            } catch (IllegalArgumentException malformed) {
                // 已处理的条目保留，不再继续遍历
                logger.warn("顶层ZIP解析异常(MALFORMED)，停止进一步遍历: {}", malformed.getMessage());
            }
        } finally {
            // The stream is closed even when the walk stops early; IllegalArgumentException is
            // handled inside, so only I/O errors reach the caller.
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * 判断是否是更新包
     */
    private boolean isUpdatePackage(String entryName) {
        // Case-insensitive, and the marker may appear anywhere in the path, e.g.
        // "pkg/E-Monitor-Master-Update-V1.ZIP" qualifies.
        String lowerName = entryName.toLowerCase();
        return lowerName.contains("e-monitor-master-update") && lowerName.endsWith(".zip");
    }

    /**
     * 处理嵌套的ZIP文件条目
     */
    private void processNestedZipEntry(ZipInputStream zis, ZipEntry entry, JSONObject upgrades) throws Exception {
        // Reads the whole nested archive into memory and scans it, so the outer stream stays
        // positioned inside this entry until the read finishes.
        logger.info("处理嵌套更新包: {}", entry.getName());

        // 读取嵌套ZIP内容
        byte[] zipContent = readZipEntryContent(zis, entry);

        // 处理嵌套ZIP内容
        processNestedZipContent(zipContent, upgrades);
    }

    /**
     * 读取ZIP条目内容
     */
    private byte[] readZipEntryContent(ZipInputStream zis, ZipEntry entry) throws Exception {
        // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
        // exactly one entry's bytes, not the rest of the outer archive.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = zis.read(buffer)) > 0) {
            baos.write(buffer, 0, length);
        }

        return baos.toByteArray();
    }

    /**
     * 处理嵌套ZIP内容
     */
    private void processNestedZipContent(byte[] zipContent, JSONObject upgrades) throws Exception {
        ZipInputStream nestedZis = null;
        try {
            // ZipInputStream built without a charset decodes names as UTF-8; only files under the
            // lib path are checked against the upgrades map.
            nestedZis = new ZipInputStream(new ByteArrayInputStream(zipContent));
            ZipEntry nestedEntry;
            try {
                while ((nestedEntry = nestedZis.getNextEntry()) != null) {
                    String entryName = nestedEntry.getName();

                    if (nestedEntry.isDirectory()) {
                        continue;
                    }

                    // 只检查更新目录下的文件
                    if (isInUpdateDirectory(entryName)) {
                        checkAndLogFile(entryName, nestedEntry.getSize(), upgrades);
                    }

                    nestedZis.closeEntry();
                }
            } catch (IllegalArgumentException malformed) {
                // 某些嵌套包 MALFORMED，改用 ZipFile（可选择编码）回退遍历
                logger.warn("嵌套ZIP解析异常(MALFORMED)，使用ZipFile回退继续遍历: {}", malformed.getMessage());
                // After a malformed name, the same bytes are rescanned from the start by the
                // ZipFile fallback, so entries already matched are checked again; adding them to a
                // Set a second time has no effect.
                processNestedZipContentWithZipFile(zipContent, upgrades);
            }
        } finally {
            if (nestedZis != null) nestedZis.close();
        }
    }

    /**
     * 判断是否在更新目录下
     */
    private boolean isInUpdateDirectory(String entryName) {
        // Substring test on the lowercased path, so "x/E-Monitor/App/WEB-INF/lib/a.jar" matches,
        // and so does any folder nested below lib.
        String lowerName = entryName.toLowerCase();
        return lowerName.contains("e-monitor/app/web-inf/lib");
    }

    /**
     * 使用 ZipFile 按编码回退遍历嵌套ZIP内容
     */
    private void processNestedZipContentWithZipFile(byte[] zipContent, JSONObject upgrades) throws Exception {
        // 写入临时文件后使用 ZipFile 读取，允许指定编码
        File temp = File.createTempFile("nested-scan", ".zip");
        // ZipFile needs a file rather than bytes, so the nested archive goes to a temp file that
        // the finally block deletes.
        try {
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(zipContent);
            }
            // 依次尝试 UTF-8、GBK
            boolean parsed = false;
            // UTF-8 is tried first; parsed stops the loop once one charset has walked every entry.
            for (java.nio.charset.Charset cs : new java.nio.charset.Charset[]{StandardCharsets.UTF_8, java.nio.charset.Charset.forName("GBK")}) {
                if (parsed) break;
                try (ZipFile zf = new ZipFile(temp, cs)) {
                    java.util.Enumeration<? extends ZipEntry> it = zf.entries();
                    while (it.hasMoreElements()) {
                        ZipEntry e = it.nextElement();
                        if (e.isDirectory()) continue;
                        String name = e.getName();
                        if (isInUpdateDirectory(name)) {
                            checkAndLogFile(name, e.getSize(), upgrades);
                        }
                    }
                    // Set only after a full pass; if GBK also fails partway, parsed stays false
                    // and the method simply ends with whatever matches were found.
                    parsed = true;
                } catch (IllegalArgumentException ex) {
                    // Only IllegalArgumentException is caught per charset; an IOException from
                    // opening the file leaves the loop and propagates after the temp file is
                    // deleted.
                    logger.warn("ZipFile({}) 遍历失败: {}", cs.displayName(), ex.getMessage());
                }
            }
        } finally {
            // Deletion failure is ignored.
            try {
                temp.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 检查文件并记录
     */
    private void checkAndLogFile(String fileName, long fileSize, JSONObject upgrades) {
        // 提取纯文件名
        String pureFileName = new File(fileName).getName();

        // 检查文件名是否在upgrades中
        if (upgrades.containsKey(pureFileName)) {
            // The expected size is read as a long and compared exactly, e.g. a name mapped to 2048
            // matches only an entry of exactly 2048 bytes; an entry whose size the stream does not
            // know reports -1 and does not match a real size.
            long expectedSize = upgrades.getLongValue(pureFileName);

            // 检查文件大小是否匹配
            if (fileSize == expectedSize) {
                // Only the bare name is added, so a single match marks that name for removal at
                // every lib path during the rewrite.
                logger.info("找到匹配文件: {} (大小: {} bytes) - 在ZIP中，将标记删除", pureFileName, fileSize);
                // 将文件名添加到删除列表
                entriesToDelete.add(pureFileName);
            } else {
                logger.info("文件大小不匹配: {} (实际: {} bytes, 期望: {} bytes) - 在ZIP中", pureFileName, fileSize, expectedSize);
            }
        } else {
            logger.debug("文件不在upgrades列表中: {} - 在ZIP中", pureFileName);
        }
    }


    /**
     * 查询主监控信息
     */
    public MonitorInfo getMasterMonitor() {
        // Master details come from MonitorAgentService; the version is then replaced by the newest
        // MASTER_ROBOT row by update_time, so MASTER rows written by updateMaster never change it.
        MonitorInfo masterInfo = server.getMasterInfo();
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);

        // A null master is returned as null, and with no version rows the version from
        // getMasterInfo is kept.
        if (masterInfo != null && !CollectionUtils.isEmpty(monitorVersionLogs)) {
            masterInfo.setVersion(monitorVersionLogs.get(0).getVersion());
        }
        return masterInfo;
    }

    /**
     * 重启主节点
     */
    public Boolean restartMasterMonitor(BatchUpdateReq batchUpdateReq) {
        // Uses getMasterInfo directly, so the version is not refreshed here; masterInfo must be
        // non-null because its IP is read for the first message.
        MonitorInfo masterInfo = server.getMasterInfo();
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "batchStartAgent",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().ip(masterInfo.getIp()).message("正在重启主节点...").build());
        // Tomcat runs ./restart.sh in the monitor directory; other deployments read
        // restartMonitor.sh from PlatformConfigHelper.monitorMidPath and run its text as a local
        // shell script.
        if (PlatformConfigHelper.isTomcat()) {
            ToolUtilShell.executeCmd("./restart.sh", masterInfo.getMonitorDir());
        } else {
            String monitorMidPath = PlatformConfigHelper.monitorMidPath + "/restartMonitor.sh";
            try {
                XcShellUtils.doLinuxShellLocal(XcUtils.readContent2String(monitorMidPath));
            } catch (IOException e) {
                // A failure reading the script is only printed; the second message is still sent
                // and true is returned.
                e.printStackTrace();
            }
        }
        // Sent right after launching, without waiting for the restart, and asks the user to check
        // that the restart script was generated.
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "batchStartAgent",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().ip(masterInfo.getIp()).message("请检查重启脚本是否正常生成").build());
        return true;
    }

    /**
     * 升级主节点与系统代理
     */
    public Object updateMasterAndRobot(BatchUpdateReq batchUpdateReq) {
        //开启e10代理日志

        try {
            // Fetches E10_MICRO servers in a single page of size 9999 and switches on application
            // logging for each one before the upgrade starts.
            Page<ServerInfo> serverInfoPage = new Page<>(1, 9999);
            IPage<ServerInfo> e10_micro = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_MICRO", null,
                    new ArrayList<>(), 0, null, null, null);
            List<ServerInfo> records = e10_micro.getRecords();
            //全量开启e10代理日志
            for (ServerInfo record : records) {
                // Each server gets its own request with a one-element serverIds list; the numeric
                // settings are passed to ApplogService.updateTaskSetting as given.
                Map<String, Object> requestBody = new HashMap<>();
                requestBody = new HashMap<>();
                // 设置请求参数
                requestBody.put("intervalTime", 5);
                requestBody.put("logType", 1);
                requestBody.put("open", 1);
                requestBody.put("status", 2);
                // 构建 serverIds 列表
                requestBody.put("serverIds", Arrays.asList(record.getId()));
                ApplogService applogService = new ApplogService();
                applogService.updateTaskSetting(requestBody);
            }
        } catch (Exception e) {
            // Any failure in the log setup is printed and the upgrade carries on.
            e.printStackTrace();
        }

        // Setting winDefendCheckClose to "1" skips the Windows security-software check entirely.
        String winDefendCheck = SystemSetting.getProperty("winDefendCheckClose");

        if (!"1".equals(winDefendCheck)) {
            if (SystemUtils.IS_OS_WINDOWS) {
                // windows系统升级前检查安全软件
                try {
                    // A non-empty list means at least one host runs detected security software;
                    // the list becomes the result, and nothing has been unpacked or changed at
                    // this point.
                    List<MonitorInfo> monitorInfos = checkUpgradeBefore(null);
                    if (!monitorInfos.isEmpty()) {
                        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                        return monitorInfos;
                    }

                } catch (Exception e) {
                    MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                    e.printStackTrace();
                }
            }
        }

        // 查询主节点信息
        MonitorInfo masterMonitor = this.getMasterMonitor();
        // Many of the exits below call MonitorCheckService.closeMutEvent with the same file name
        // before throwing or returning.
        if (masterMonitor == null) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        // 校验license
        checkLicense(masterMonitor.getIp());

        // An empty install directory stops the upgrade here, before any chmod runs in it.
        if (StringUtils.isEmpty(masterMonitor.getMonitorDir())) {
            throw new BaseException("500", "运维平台基础数据有误,安装路径为空请联系管理员");
        }
        logger.info("版本更新传参日志" + JSONObject.toJSONString(batchUpdateReq));
        // Grants 777 recursively on the web root's cmd directory with a one-minute timeout, run
        // from the master's install directory; the output is logged, not checked.
        String chmod = UtilShell.getInstance().doLinuxShell(Arrays.asList("chmod", "777", "-R", RuntimeUtil.getWebAppRootPath() + "/cmd/"), new File(masterMonitor.getMonitorDir()), "", 60 * 1000L, "");
        LogUtil.writeLog("upgradeMonitor", "", "赋权" + chmod);
        // updateStatus 1 adds Windows shell creation and a second chmod, and when menu permissions
        // are supplied it stores them together with ipAddress in SystemSetting.
        if (batchUpdateReq.getUpdateStatus() != null && batchUpdateReq.getUpdateStatus() == 1) {
            if (SystemUtils.IS_OS_WINDOWS) {
                MonitorUpgradeUtils.createShell();
            }
            LogUtil.writeLog("upgradeMonitor", "", "masterPackagePath路径" + masterPackagePath);
            chmod = UtilShell.getInstance().doLinuxShell(Arrays.asList("chmod", "777", "-R", RuntimeUtil.getWebAppRootPath() + "/cmd"), new File(masterMonitor.getMonitorDir()), "", 60 * 1000L, "");
            LogUtil.writeLog("upgradeMonitor", "", "再赋权" + chmod);
            if (batchUpdateReq.getMonitorMenuPerms() != null) {
                String monitorMenuPerms = batchUpdateReq.getMonitorMenuPerms();
                SystemSetting.setProperty("monitorMenuPerms", monitorMenuPerms);
                SystemSetting.setProperty("ipAddress", batchUpdateReq.getIpAddress());
            }
        }

        // The file name comes from the request, so the resolved path must lie inside the bundle
        // directory; e.g. "../x.zip" normalises to a path outside it and is refused.
        File dest = new File(masterAndAgentPackagePath + batchUpdateReq.getFileName());
        if (!isInsideDir(masterAndAgentPackagePath, dest)) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException(500, "文件名有误请重新检查后再试");
        }
        // Creates the bundle directory when it is missing; the requested file itself is not
        // created.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        //校验文件名是否正确
        Map<String, String> result = ZipBaseUtils.checkFileName(dest);
        // An empty map means the bundle name check failed; otherwise its "master" and "robot"
        // values name the two packages used by all later steps.
        if (result.size() == 0) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException(500, "文件格式有误请重新检查后再试");
        }
        LogUtil.writeLog("upgradeMonitor", "", "resultMaster" + result.get("master"));
        LogUtil.writeLog("upgradeMonitor", "", "resultRobot" + result.get("robot"));

        // 读取压缩包截取对比版本号
        String versionMemo = null;
        LogUtil.writeLog("upgradeMonitor", "", "解压升级包" + masterAndAgentPackagePath + batchUpdateReq.getFileName());
        //等待其他顺序解压文件，让它运行完，不破坏之前运行的解压规则
        synchronized (UPDATE_MASTER_ROBOT_LOCK) {
            try {
                // Unpacks into the bundle directory itself, so the master and robot packages
                // appear beside the bundle and are then moved out by name.
                ZipUtils.unpack(dest, new File(masterAndAgentPackagePath));
            } catch (Exception e) {
                e.printStackTrace();
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                // Any unpack failure is reported as lack of disk space or a damaged package, and
                // the lock is released as the exception leaves the block.
                throw new BaseException("500", "解压升级包失败，磁盘空间不足或升级包已损坏,请检查后再试");
            }
            SystemSetting.getProperty("closeRSA");
            //创建解压路径
            //更新主监控
            LogUtil.writeLog("upgradeMonitor", "", "updateMast路径 " + masterPackagePath);
            // Creates the master package directory if needed and opens its permissions before the
            // move.
            File batchServer = new File(masterPackagePath);
            if (!batchServer.exists()) {
                batchServer.mkdirs();
            }
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("chmod");
            cmdParam.add("777");
            cmdParam.add("-R");
            cmdParam.add(masterPackagePath);
            UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 1000 * 60, "");
            LogUtil.writeLog("upgradeMonitor", "", "updateMaster赋权 " + masterPackagePath);
            if (masterMonitor.getMonitorDir() == null) {
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                throw new BaseException("500", "运维平台基础数据有误请联系管理员，运维平台安装路径：" + masterMonitor.getMonitorDir());
            }

            // moveUpgradePackage throws BaseException when it cannot transfer the file, so if the
            // master package fails the agent package is not moved.
            File masterUpdateFile = moveUpgradePackage(new File(masterAndAgentPackagePath + result.get("master")),
                    masterPackagePath,
                    "转移主节点升级包");
            LogUtil.writeLog("upgradeMonitor", "", "转移主节点升级包完成 " + masterUpdateFile.getAbsolutePath());

            //更新代理监控
            batchServer = new File(robotPackagePath);
            if (!batchServer.exists()) {
                batchServer.mkdirs();
            }
            cmdParam = new ArrayList<>();
            cmdParam.add("chmod");
            cmdParam.add("777");
            cmdParam.add("-R");
            cmdParam.add(robotPackagePath);
            UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 1000 * 60, "");
            // Same transfer for the agent package into robotPackagePath, after its directory was
            // created and made writable.
            File robotUpdateFile = moveUpgradePackage(new File(masterAndAgentPackagePath + result.get("robot")),
                    robotPackagePath,
                    "转移代理升级包");
            LogUtil.writeLog("upgradeMonitor", "", "转移代理升级包完成 " + robotUpdateFile.getAbsolutePath());
            try {
                // Reads the version text from the moved master package under
                // e-monitor/conf/version/V; a failure is printed and leaves versionMemo null,
                // which the check after the lock turns into an error.
                versionMemo = ZipBaseUtils.readCoreZipFileInfo(masterPackagePath + result.get("master"), "e-monitor/conf/version/V");
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.writeLog("upgradeMonitor", "", "获取的version " + versionMemo);
        }
        // Runs outside the lock; an empty memo means no readable version file was found in the
        // master package.
        if (StringUtils.isEmpty(versionMemo)) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "主节点文件包格式有误，请修改后再试，运维平台安装路径：" + masterMonitor.getMonitorDir());
        }


        // The baseline is the newest MASTER_ROBOT row; with no row there is nothing to compare
        // with, and the upgrade stops.
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            throw new BaseException("500", "基础数据有误，没有找到历史升级版本信息");
        }

        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);

        String beforeVersion = monitorVersionLog.getVersion();
        String[] beforeVersionvs = beforeVersion.split("V");
        String[] beforeVersionsplit = beforeVersionvs[1].split("-RC");

        String[] beforeVersionsplit1 = beforeVersionsplit[0].split("\\.");

        // The package version is read from the static ZipBaseUtils.fileName and split the same way
        // as the stored one.
        String[] vs = ZipBaseUtils.fileName.split("V");
        String[] split = vs[1].split("-RC");
        String[] split1 = split[0].split("\\.");
        //校验之前版本号是否更高，升级包版本较低时拒绝升级

        if (Integer.parseInt(beforeVersionsplit1[0]) >= Integer.parseInt(split1[0])) {
            if (Integer.parseInt(beforeVersionsplit1[0]) == Integer.parseInt(split1[0])) {
                if (Integer.parseInt(beforeVersionsplit1[1]) >= Integer.parseInt(split1[1])) {
                    if (Integer.parseInt(beforeVersionsplit1[1]) == Integer.parseInt(split1[1])) {
                        if (Integer.parseInt(beforeVersionsplit1[2]) >= Integer.parseInt(split1[2])) {
                            if (Integer.parseInt(beforeVersionsplit1[2]) == Integer.parseInt(split1[2])) {
                                if (Integer.parseInt(beforeVersionsplit1[3]) > Integer.parseInt(split1[3])) {
                                    MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                                    throw new BaseException("500", "该升级包版本较低，请更换后重试");
                                }
                            } else {
                                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                                throw new BaseException("500", "该升级包版本较低，请更换后重试");
                            }
                        }
                    } else {
                        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                        throw new BaseException("500", "该升级包版本较低，请更换后重试");
                    }
                }
            } else {
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                throw new BaseException("500", "该升级包版本较低，请更换后重试");
            }
        }
        //前三位相同且之前版本的第四位更高时拒绝升级
        if (Integer.parseInt(beforeVersionsplit1[0]) == Integer.parseInt(split1[0])) {
            // Repeats the fourth-part test when the first three parts are equal; equal versions
            // pass both checks, so reinstalling the same version is allowed.
            if (Integer.parseInt(beforeVersionsplit1[1]) == Integer.parseInt(split1[1])) {
                if (Integer.parseInt(beforeVersionsplit1[2]) == Integer.parseInt(split1[2])) {
                    if (Integer.parseInt(beforeVersionsplit1[3]) > Integer.parseInt(split1[3])) {
                        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                        throw new BaseException("500", "该升级包版本较低，请更换后重试");
                    }
                }
            }
        }
        // Agents come from the first page of up to 500 entries; their IPs, the robot package name
        // and a percentMax of 1.0 are set on the same request object.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 500);
        if (!CollectionUtils.isEmpty(pageMS.getContent())) {
            batchUpdateReq.setIpList(pageMS.getContent().stream().map(MonitorInfo::getIp).collect(Collectors.toList()));
            batchUpdateReq.setFileName(result.get("robot"));
            batchUpdateReq.setPercentMax(1.0f);

            // A non-empty return lists agents whose upgrade failed; it is returned before any
            // version row is written or the master is touched.
            List<MonitorInfo> monitorInfos = server.batchUpdateAgent(batchUpdateReq);
            if (!CollectionUtils.isEmpty(monitorInfos)) {
                logger.info("定时版本升级，代理升级失败" + JSONObject.toJSONString(monitorInfos));
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                return monitorInfos;
            }
        }

        // 版本变化时新增记录，否则只刷新更新时间
        if (!beforeVersion.equals(ZipBaseUtils.fileName)) {
            // A different version adds a new MASTER_ROBOT row carrying the memo; the same version
            // only refreshes update_time on matching rows, so that row stays the newest one that
            // getMasterMonitor reads.
            monitorVersionLogsMapper.insert(
                    MonitorVersionLogs.builder()
                            .monitorType("MASTER_ROBOT")
                            .version(ZipBaseUtils.fileName)
                            .memo(versionMemo)
                            .build());
        } else {
            QueryWrapper<MonitorVersionLogs> query = new QueryWrapper<>();
            query.eq("version", ZipBaseUtils.fileName);
            query.eq("monitor_type", "MASTER_ROBOT");
            monitorVersionLogsMapper.update(
                    MonitorVersionLogs.builder()
                            .updateTime(new Date())
                            .build(),
                    query
            );
        }
        try {
            // Pauses five seconds before the master update; an interrupt is only printed and does
            // not stop the upgrade.
            Thread.sleep(5 * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 更新主监控
        batchUpdateReq.setFileName(result.get("master"));
        // The final message goes out before updateMaster starts the update script; for mid types
        // "bes955" and "bes" it instead asks the user to run restartMonitor.sh from monitorMidPath
        // by hand.
        boolean isTomcat = PlatformConfigHelper.isTomcat();
        if (isTomcat) {
            SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                    "updateAgent",
                    WebsocetRsStatus.LOADING,
                    MonitorInfo.builder().percent(new BigDecimal("1.00")).message("升级成功，请刷新页面重新登录即可。").build());
        } else {
            String midType = PlatformConfigHelper.ServicesMidTypeEnum.getMidType();
            if ("bes955".equals(midType) || "bes".equals(midType)) {
                SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                        "updateAgent",
                        WebsocetRsStatus.LOADING,
                        MonitorInfo.builder().percent(new BigDecimal("1.00"))
                                .message("<span>升级成功，检测到使用了宝兰德中间件，请5分钟后到运维平台所在服务器执行<br/>" + PlatformConfigHelper.monitorMidPath + "restartMonitor.sh 重启运维平台，待启动后重新登录即可。</span>").build());
            } else {
                SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                        "updateAgent",
                        WebsocetRsStatus.LOADING,
                        MonitorInfo.builder().percent(new BigDecimal("1.00")).message("升级成功，请刷新页面重新登录即可。").build());
            }
        }
        // Released here, before updateMaster, so the mutex event is already closed when the update
        // script starts.
        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");

        // The request now names the master package, which updateMaster splits for its version
        // before writing a MASTER row and running the script; its return value is ignored and this
        // method returns false.
        this.updateMaster(batchUpdateReq);
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateAgent",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().percent(new BigDecimal("0.00"))
                        .message("请检查重启脚本是否正常生成").build());
        return false;
    }

    /**
     * Moves one package into targetDir under the same name, retrying and then falling back to a
     * copy, and checks the result by size; each failure that stops it closes the
     * updateMasterAndRobot mutex event and throws BaseException.
     */
    private File moveUpgradePackage(File sourceFile, String targetDir, String actionName) {
        LogUtil.writeLog("upgradeMonitor", "", actionName + " 开始，源文件=" + (sourceFile == null ? "null" : sourceFile.getAbsolutePath()) + "，目标目录=" + targetDir);
        // A null, missing or non-regular source is refused before the target directory is touched.
        if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
            String msg = actionName + " 失败：源升级包不存在 " + (sourceFile == null ? "null" : sourceFile.getAbsolutePath());
            logger.error(msg);
            LogUtil.writeLog("upgradeMonitor", "", msg);
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", actionName + "失败，源升级包不存在：" + (sourceFile == null ? "null" : sourceFile.getAbsolutePath()));
        }

        // The size is taken before moving because the source no longer exists afterwards; the
        // final check compares against this value.
        long sourceSize = sourceFile.length();
        File targetDirFile = new File(targetDir);
        // mkdirs is tried only when the directory is absent; an existing directory passes.
        if (!targetDirFile.exists() && !targetDirFile.mkdirs()) {
            String msg = actionName + " 失败：目标目录创建失败 " + targetDirFile.getAbsolutePath();
            logger.error(msg);
            LogUtil.writeLog("upgradeMonitor", "", msg);
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", actionName + "失败，目标目录创建失败：" + targetDirFile.getAbsolutePath());
        }

        Path sourcePath = sourceFile.toPath();
        Path targetPath = Paths.get(targetDir, sourceFile.getName());
        // Up to three move attempts with a 500 ms pause after each of the first two, one second of
        // waiting at most; REPLACE_EXISTING lets a leftover file of the same name be overwritten.
        int maxRetry = 3;
        Exception lastException = null;
        for (int i = 1; i <= maxRetry; i++) {
            try {
                Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                // Cleared on success so the copy fallback below is skipped.
                lastException = null;
                break;
            } catch (Exception e) {
                lastException = e;
                logger.error(actionName + " 第" + i + "次移动失败，源=" + sourcePath + "，目标=" + targetPath, e);
                if (i < maxRetry) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ie) {
                        // An interrupt during a pause restores the interrupt flag and ends the
                        // retries; the copy fallback still runs.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        // 移动失败时降级为复制+删除
        if (lastException != null) {
            try {
                // Copy, then delete the source; if the delete fails the transfer still counts as
                // done and only a warning is logged.
                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                try {
                    Files.delete(sourcePath);
                } catch (Exception deleteEx) {
                    logger.warn(actionName + " 复制成功但删除源升级包失败，源=" + sourcePath, deleteEx);
                }
                LogUtil.writeLog("upgradeMonitor", "", actionName + " 直接移动失败，已通过复制+删除方式完成转移");
            } catch (Exception copyEx) {
                // The thrown message carries the last move failure rather than the copy failure.
                String msg = actionName + " 失败：源=" + sourcePath + "，目标=" + targetPath + "，原因=" + lastException.getMessage();
                logger.error(msg, lastException);
                LogUtil.writeLog("upgradeMonitor", "", msg);
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                throw new BaseException("500", actionName + "失败：" + lastException.getMessage());
            }
        }

        File targetFile = targetPath.toFile();
        // The target must exist and have exactly the byte length recorded before the move, e.g.
        // 1048576 against 1048576.
        if (!targetFile.exists() || targetFile.length() != sourceSize) {
            String msg = actionName + " 失败：移动后目标文件校验不通过，目标=" + targetFile.getAbsolutePath();
            logger.error(msg);
            LogUtil.writeLog("upgradeMonitor", "", msg);
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", actionName + "失败，移动后文件校验不通过：" + targetFile.getAbsolutePath());
        }

        LogUtil.writeLog("upgradeMonitor", "", actionName + " 成功，目标文件=" + targetFile.getAbsolutePath());
        return targetFile;
    }

    /**
     * license starts as true, so an exception inside MidLicenseService leaves it true and the
     * caller continues; only an explicit false result throws.
     */
    public static void checkLicense(String ip) {
        boolean license = true;
        try {
            MidLicenseService midLicenseService = new MidLicenseService();
            license = midLicenseService.checkLicenseInfo(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!license) {
            throw new BaseException("500", "运维平台中间件License已过期，请确认主节点及代理授权时间，更新后再试。", "信创事业部-示例联系人");
        }
    }

    /**
     * 下载云端升级包
     */
    public UpdateMonitorResp downloadCloudPackage(UpdateMonitorDTO updateMonitorDTO) {
        // A BaseException from MonitorUpdateUtils.updateMonitor is returned as status 0 with its
        // message; any other exception is swallowed and leaves fileName null.
        String fileName = null;
        try {
            fileName = MonitorUpdateUtils.updateMonitor(updateMonitorDTO);
        } catch (Exception e) {
            if (e instanceof BaseException) {
                return UpdateMonitorResp.builder().fileName(null).message(((BaseException) e).getMessage()).status(0).build();
            }
        }
        // 关闭下载升级包进度条
        new WebSocketSender().send(CreateLogWebSocketDTO.builder().progress(1.0).finish(0).build(), updateMonitorDTO.getTargetPage());
        //取出判断值
        Boolean versionStatus = updateMonitorDTO.getVersionStatus();
        // versionStatus is read from the DTO after updateMonitor ran and is checked before the
        // file name, so a version refusal reports the DTO's message rather than the network one.
        if (!versionStatus) {
            return UpdateMonitorResp.builder().fileName(fileName).message(updateMonitorDTO.getMessage()).status(0).build();
        }
        // An empty file name after a passed version check is reported as a network problem.
        if (StringUtils.isEmpty(fileName)) {
            return UpdateMonitorResp.builder().fileName(fileName).message("网络不通,请检查网络后重试").status(0).build();
        }

        // Status 1 is returned only with a non-empty file name.
        return UpdateMonitorResp.builder().fileName(fileName).status(1).build();
    }

    public String updateDockerFile(BatchUpdateReq batchUpdateReq) {
        // One id ties together every MonitorLog row written by this call.
        String taskId = UUID.randomUUID().toString();

        // 查询主节点信息
        MonitorInfo masterMonitor = this.getMasterMonitor();
        if (masterMonitor == null) {
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        if (masterMonitor.getMonitorDir() == null) {
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        String fileName = batchUpdateReq.getFileName();
        // The target registry comes from ContainerUtil; without it nothing is unpacked.
        String imageUrl = ContainerUtil.getImageUrl();

        if (StringUtils.isEmpty(imageUrl)) {
            throw new BaseException("500", "获取镜像地址失败，请配置镜像地址后再试");
        }
        //取版本号
        String version = "";
        Pattern pattern = Pattern.compile("V(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            version = matcher.group(1);
        }
        // 解压升级包
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在解压升级包...").percent(new BigDecimal("0.2").setScale(2, BigDecimal.ROUND_DOWN)).build());
        // 文件路径
        File dest = new File(dockerPackagePath + batchUpdateReq.getFileName());
        // Same containment rule as for the bundle upload: the requested name must resolve strictly
        // inside dockerPackagePath.
        if (!isInsideDir(dockerPackagePath, dest)) {
            throw new BaseException("500", "文件名有误请重新检查后再试");
        }
        // 解压
        ZipUtils.unpack(dest, new File(dockerPackagePath));
        // 展示内容
        String versionMemo = "";
        // Reads V<version>-RC.ver from the unpacked files as the memo for the MONITOR_DOCKER row;
        // a missing file only prints the error and leaves the memo empty.
        try {
            File file = new File(dockerPackagePath + "V" + version + "-RC" + ".ver");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            versionMemo = content.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //取tag
        String imageUrlFrom = "";
        // tag.properties lines are joined without separators before parsing, so only a file whose
        // text holds an '=' yields a source registry.
        try {
            File file = new File(dockerPackagePath + "tag.properties");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            imageUrlFrom = content.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The part after the first '=' is the source registry, e.g. "from=registry.local" gives
        // "registry.local"; text without '=' makes split[1] throw.
        String[] split = imageUrlFrom.split("=");
        imageUrlFrom = split[1];

        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在load主节点...").percent(new BigDecimal("0.3").setScale(2, BigDecimal.ROUND_DOWN)).build());

        // 进入目录执行命令
        String result = UtilShell.getInstance().doLinuxShell(Arrays.asList(
                "docker",
                "load",
                "-i",
                "e-monitor.tar"
        ), new File(dockerPackagePath), "", 60 * 1000, "");
        // Output is logged when present and must contain "Loaded image", or the upgrade stops;
        // empty output passes without a check.
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("加载主节点镜像").build());
            if (!result.contains("Loaded image")) {
                throw new BaseException("500", "加载镜像失败：" + result);
            }
        }
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在load代理节点...").percent(new BigDecimal("0.4").setScale(2, BigDecimal.ROUND_DOWN)).build());
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList(
                "docker",
                "load",
                "-i",
                "e-monitor-robot.tar"
        ), new File(dockerPackagePath), "", 60 * 1000, "");
        // Same rule for the agent image tarball, logged under its own memo.
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("加载代理节点镜像").build());
            if (!result.contains("Loaded image")) {
                throw new BaseException("500", "加载镜像失败：" + result);
            }
        }
        // 修改镜像名
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在修改镜像名...").percent(new BigDecimal("0.5").setScale(2, BigDecimal.ROUND_DOWN)).build());
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList(
                "docker", "tag", imageUrlFrom + "/e-monitor:" + version, imageUrl + "/e-monitor:" + version), new File(dockerPackagePath), "", 60 * 1000, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("镜像改名").build());
            throw new BaseException("500", "镜像改名失败：" + result);
        }
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在推送主节点镜像...").percent(new BigDecimal("0.6").setScale(2, BigDecimal.ROUND_DOWN)).build());
        // Runs from the master's install directory; its output is logged but never treated as
        // failure, so the flow goes on to the image rebuild.
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList(
                "docker",
                "push",
                imageUrl + "/e-monitor:" + version
        ), new File(masterMonitor.getMonitorDir()), "", 60 * 1000, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("推送主节点").build());
        }
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在更新e10镜像...").percent(new BigDecimal("0.8").setScale(2, BigDecimal.ROUND_DOWN)).build());
        // 复制dockerfile到版本升级目录
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("cp", "-rf", dockerPackagePath + "/dockerfile", masterMonitor.getMonitorDir() + "/versionupgrade/"), new File(dockerPackagePath), "", 60 * 1000, "");
        // cp output is logged only; the dockerfile folder is then removed from the working
        // directory, leaving the copy under versionupgrade.
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("移动镜像包").build());
        }

        // 清空当前文件夹下面的所有文件并递归删除目录
        File folder = new File(dockerPackagePath + "/dockerfile");
        // The deletion result is only printed to standard output and does not stop the upgrade.
        if (folder.exists() && folder.isDirectory()) {
            boolean deleted = deleteFolder(folder);
            if (deleted) {
                System.out.println("文件夹删除成功");
            } else {
                System.out.println("文件夹删除失败");
            }
        }

        try {
            // A rebuild failure is written to the business log and to MonitorLog and rethrown as
            // BaseException, so no MONITOR_DOCKER version row is written.
            ContainerUtil.makingImages();
        } catch (Exception e) {
            LoggerUtil.writeBizLog(LogType.IMAGE, "E10镜像更新失败：" + e);
            e.printStackTrace();
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(e.getMessage()).memo("e10镜像更新失败：" + e.getMessage()).build());
            throw new BaseException("500", e.getMessage());
        }
        monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message("e10镜像更新成功").memo("e10镜像更新成功").build());
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(),
                "updateDocker",
                WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("容器升级成功...").percent(new BigDecimal("1.00").setScale(2, BigDecimal.ROUND_DOWN)).build());
        // Reached only after every step above passed; the version is rebuilt as V<version>-RC.
        monitorVersionLogsMapper.insert(
                MonitorVersionLogs.builder()
                        .monitorType("MONITOR_DOCKER")
                        .version("V" + version + "-RC")
                        .memo(versionMemo)
                        .build());
        return "基础镜像更新成功！";
    }

    /**
     * Both paths are made absolute and normalised, so ".." segments are resolved; Path.startsWith
     * compares whole name elements, so /a/updateDocker2 is not inside /a/updateDocker, and the
     * base directory itself is refused too.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Depth-first removal; only the top folder's delete result is returned, and a file that fails
     * to delete leaves the folder non-empty, so that final delete returns false.
     */
    private static boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // 递归删除子文件夹中的文件
                    deleteFolder(file);
                } else {
                    // 删除文件
                    file.delete();
                }
            }
        }
        // 删除空文件夹
        return folder.delete();
    }

    /**
     * Lists jars from the arthas, WEB-INF/lib and asmAgent folders under the web root, in that
     * order; the DTO list becomes a JSONArray through a JSON string round trip.
     */
    public JSONArray getJarList() {
        List<JarListDTO> monitorRoles = new ArrayList<>();

        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "arthas");
        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "lib");
        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "asmAgent");


        return JSON.parseArray(JSONObject.toJSONString(monitorRoles));
    }

    /**
     * Only direct children ending in .jar are listed; a missing folder makes listFiles return null
     * and is skipped.
     */
    private void retunResult(List<JarListDTO> monitorRoles, String fileName) {
        File file = new File(fileName);
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File file1 : files) {
            if (file1.isFile() && file1.getName().endsWith(".jar")) {
                String name = file1.getName();
                long totalSpace = file1.length();
                BigDecimal totalSpaceBig = new BigDecimal(totalSpace);
                String path = file1.getPath();

                // 定义要截取的关键字符串
                String keyword = "e-monitor";

                // 查找关键字符串的起始位置
                int startIndex = path.indexOf(keyword);
                // The path is cut after the first "e-monitor", e.g.
                // "/opt/e-monitor/app/WEB-INF/lib/a.jar" becomes "/app/WEB-INF/lib/a.jar"; without
                // the marker the path stays empty.
                String resultPath = "";
                // 如果找到了关键字，则截取
                if (startIndex != -1) {
                    // 从关键字的末尾位置开始截取到字符串末尾，不包含关键字本身
                    resultPath = path.substring(startIndex + keyword.length());
                }
                // Size is bytes divided by 1000 and rounded half-up to two places, e.g. 4096 bytes
                // gives "4.10".
                monitorRoles.add(JarListDTO.builder()
                        .jarName(name)
                        .path(resultPath)
                        .size(totalSpaceBig.divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP).toString()).build());

            }
        }
    }

    /**
     * 升级前检查Windows下是否运行360或火绒等安全软件，存在时返回需要关闭的提示
     *
     * @param batchUpdateReq
     * @return
     */
    public List<MonitorInfo> checkUpgradeBefore(BatchUpdateReq batchUpdateReq) {
        // Non-Windows hosts get an empty list, which updateMasterAndRobot treats as nothing to
        // stop the upgrade.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return Collections.emptyList();
        }

        Set<String> security360Ips = new HashSet<>();
        Set<String> antivirus360Ips = new HashSet<>();
        Set<String> huorongIps = new HashSet<>();
        String jwt = System.getProperty("loginJwt");
        // 检查主节点上的安全软件
        MonitorInfo masterMonitor = getMasterMonitor();
        if (Check360Process.is360SecurityRunning()) {
            security360Ips.add(masterMonitor.getIp());
        }
        if (Check360Process.is360AntivirusRunning()) {
            antivirus360Ips.add(masterMonitor.getIp());
        }

        if (Check360Process.isHuorongRunning()) {
            huorongIps.add(masterMonitor.getIp());
        }

        // Up to 500 agents from the first page are examined.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 500);
        if (!CollectionUtils.isEmpty(pageMS.getContent())) {
            for (MonitorInfo monitorInfo : pageMS.getContent()) {
                // 更新时间在1分钟之内的数据
                String time360 = System.getProperty(monitorInfo.getIp() + "Check360Time");
                // Agents with no recorded check time are skipped, as are those for which
                // WindowsFirewallStateUtils.isEarlierThanOneMinute returns true, so only recent
                // readings count.
                if (StringUtils.isEmpty(time360)) {
                    continue;
                }
                if (WindowsFirewallStateUtils.isEarlierThanOneMinute(time360)) {
                    continue;
                }
                // A flag counts only when its property is exactly "1".
                if ("1".equals(System.getProperty(monitorInfo.getIp() + "360Security"))) {
                    security360Ips.add(monitorInfo.getIp());
                }
                if ("1".equals(System.getProperty(monitorInfo.getIp() + "360Antivirus"))) {
                    antivirus360Ips.add(monitorInfo.getIp());
                }
                if ("1".equals(System.getProperty(monitorInfo.getIp() + "Huorong"))) {
                    huorongIps.add(monitorInfo.getIp());
                }
            }
        }

        // Splits the two 360 sets into three disjoint groups, e.g. the master in both sets and
        // agent A only in security360Ips give both360Ips={master} and onlySecurity360Ips={A}, and
        // each group becomes one message.
        Set<String> both360Ips = new HashSet<>(security360Ips);
        both360Ips.retainAll(antivirus360Ips);

        // 仅包含 security360Ips 中的 IP
        Set<String> onlySecurity360Ips = new HashSet<>(security360Ips);
        onlySecurity360Ips.removeAll(antivirus360Ips);

        // 仅包含 antivirus360Ips 中的 IP
        Set<String> onlyAntivirus360Ips = new HashSet<>(antivirus360Ips);
        onlyAntivirus360Ips.removeAll(security360Ips);

        // Each non-empty group adds one MonitorInfo whose ip field holds the group's addresses
        // joined with a full-width comma.
        List<MonitorInfo> result = new ArrayList<>();

        StringBuilder messageBuilder = new StringBuilder();


        if (!both360Ips.isEmpty()) {
            String both360IpStr = String.join("，", both360Ips);
            String message = build360Message(both360IpStr, "360杀毒软件和360安全卫士", "360应用", jwt);
            appendMessage(messageBuilder, message);

            result.add(MonitorInfo.builder()
                    .ip(both360IpStr)
                    .message(message)
                    .build());
        }

        // 处理只包含 antivirus360Ips 中的 IP
        if (!onlyAntivirus360Ips.isEmpty()) {
            String antivirus360IpStr = String.join("，", onlyAntivirus360Ips);
            String message = build360Message(antivirus360IpStr, "360杀毒软件", "360应用", jwt);
            appendMessage(messageBuilder, message);

            result.add(MonitorInfo.builder()

                    .ip(antivirus360IpStr)
                    .message(message)
                    .build());
        }

        // 处理只包含 security360Ips 中的 IP
        if (!onlySecurity360Ips.isEmpty()) {
            String security360IpStr = String.join("，", onlySecurity360Ips);
            String message = build360Message(security360IpStr, "360安全卫士", "360应用", jwt);
            appendMessage(messageBuilder, message);

            result.add(MonitorInfo.builder()
                    .ip(security360IpStr)
                    .message(message)
                    .build());
        }

        // 处理只包含火绒
        if (!huorongIps.isEmpty()) {
            String huorongIpStr = String.join("，", huorongIps);
            String message = build360Message(huorongIpStr, "火绒安全", "火绒应用", jwt);
            appendMessage(messageBuilder, message);

            result.add(MonitorInfo.builder()
                    .ip(huorongIpStr)
                    .message(message)
                    .build());
        }

        // Entries come in this order: both, antivirus only, security only, then the huorongIps
        // group; an empty list lets the upgrade continue.
        return result;
    }


    /**
     * Builds the text that asks the user to close the named software before upgrading and turn it
     * back on afterwards.
     */
    private String build360Message(String ipStr, String softwareName, String closeSupplement, String jwt) {
        return "检测到" + softwareName + "已开启，因系统程序被拦截请先关闭" + closeSupplement + "！可在升级完成后重新开启。";
    }

    /**
     * Separates messages with a newline, with none before the first message.
     */
    private void appendMessage(StringBuilder builder, String message) {
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(message);
    }
}
