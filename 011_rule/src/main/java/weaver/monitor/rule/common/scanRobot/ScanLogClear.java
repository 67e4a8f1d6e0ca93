/*
 * Runs as a cron-scheduled rule that frees disk space on the monitor host by deleting or emptying
 * installer packages, old update zips, download folders, migration leftovers and Docker container
 * JSON logs. process drives every step in a fixed order, and each step sits in its own try block,
 * so a failure in one never stops the later ones. Deletion goes through deleteFolder. It collects
 * every regular file under a path breadth-first and deletes them one by one, leaving directories
 * in place and skipping any path containing /ecology/tools. clearLog and clearLogForMigration
 * share the same day-based age cutoff but pick files by name differently.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.JsonUtil;

public class ScanLogClear extends CronScheduleRuleTemplate {

    /**
     * Shared agent service that process uses to read config options and the master node's monitor
     * directory; the static clearLastMigrationRecord cannot reach it and builds its own instance.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Download folder under the web app root, ending in a separator so names can be appended
     * directly; cleanupFolders empties its subfolders named with the current year.
     */
    private String downloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;
    /**
     * Monitor root, normalised and ending in a separator, so callers append names such as
     * migration or app without adding one.
     */
    public static final String emonitorRootPath = FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    /**
     * Update package folders scanned by clearMonitorPackage for zips older than yesterday.
     */
    private String updateMasterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;

    /**
     * The steps run in order: config fetch, Docker log truncation, migration cleanup, package
     * cleanup gated on a successful upgrade task, update zips, then downloads.
     */
    @Override
    public void process() {
        try {
            // The filled options object is never read afterwards, and any failure here is
            // swallowed so the cleanup steps still run.
            MonitorConfigOptionsDTO options = new MonitorConfigOptionsDTO();
            server.getE10ConfigOptions(options);
        } catch (Exception e) {
        }
        try {
            clearDockerContainerLogs();
        } catch (Exception e) {
            LogUtil.writeLog("clearLog", "", "清理docker日志异常" + e.getMessage());
        }
        try {
            clearLastMigrationRecord();
        } catch (Exception ignore) {
        }
        String upPackageFileUtilClassName = "weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl";
        Class<?> upPackageFileUtilClass = null;
        try {
            // The upgrade task repository is loaded through the class loader of the latest rule-ui
            // rule and called reflectively. If the rule, class or method is absent, the exception
            // lands in the outer catch and the whole package cleanup is skipped.
            upPackageFileUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upPackageFileUtilClassName);
            Method uploadPackageHandlerMethod = upPackageFileUtilClass.getDeclaredMethod("getSuccessTaskIds");
            Object webSocketUtilInstance = upPackageFileUtilClass.getDeclaredConstructor().newInstance();
            // The result is used only for its emptiness, which decides whether any package cleanup
            // runs; a result that is not an ArrayList fails the cast and is absorbed by the outer
            // catch.
            ArrayList result = (ArrayList) uploadPackageHandlerMethod.invoke(webSocketUtilInstance);
            //存在成功的升级任务时才清理安装包
            if (!result.isEmpty()) {
                try {
                    int installStatus = ServiceUtil.getInstallStatus();
                    LogUtil.writeLog("clearLog", "", "安装状态" + installStatus);
                    // Folders starting with ecology directly under the master's monitor directory
                    // are deleted only when the install status is 4. Errors here are swallowed so
                    // the package scan below still runs.
                    if (4 == installStatus) {
                        MonitorInfo masterInfo = server.getMasterInfo();
                        String monitorDir = masterInfo.getMonitorDir();
                        File folder = new File(monitorDir);
                        // 获取文件夹中的文件和子文件夹列表
                        File[] monitorFile = folder.listFiles();
                        // If monitorDir is not a readable directory, listFiles returns null and
                        // the loop throws, which the surrounding empty catch absorbs.
                        for (File file : monitorFile) {
                            if (file.getName().startsWith("ecology")) {
                                //清理已安装ecology ba包
                                deleteFolder(file);
                            }
                        }
                    }
                } catch (Exception e) {

                }
                //找到所有package文件夹 package _xxx wes
                MonitorInfo masterInfo = server.getMasterInfo();
                // The master info is fetched again because the earlier variables are scoped to the
                // inner try.
                String monitorDir = masterInfo.getMonitorDir();
                File folder = new File(monitorDir);
                // 获取文件夹中的文件和子文件夹列表
                File[] monitorFile = folder.listFiles();
                // Only the child named exactly package is opened, and only its immediate children
                // are matched, each by exact name.
                for (File file : monitorFile) {
                    if (file.getName().equals("package")) {
                        //找到所有package文件夹
                        File[] files = file.listFiles();
                        for (File file1 : files) {
                            // The XC check runs per child; in an XC environment nothing under
                            // package is removed.
                            if (PlatformConfigHelper.isNotXC()) {
                                //非XC环境 清理xc_tools等安装目录
                                if (file1.getName().equals("xc_tools")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("ansible-elasticearch")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("ansible-mongodb")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("ansible-rabbitmq")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("ansible-kibana")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("ansible-nginx")) {
                                    deleteFolder(file1);
                                }
                                if (file1.getName().equals("weaver-im-install")) {
                                    deleteFolder(file1);
                                }
                            }
                        }
                    }
                }
                // Installer archives sit beside the monitor directory, so the parent's entries are
                // scanned. Names match by substring, so for example tools_x.wes.bak also passes
                // the tools_ and .wes test.
                File parentFile = folder.getParentFile();
                for (File file : parentFile.listFiles()) {
                    if (file.getName().contains("Ecology") && file.getName().contains(".wes")) {
                        deleteFolder(file);
                    }
                    if (file.getName().contains("tools_") && file.getName().contains(".zip")) {
                        deleteFolder(file);
                    }
                    if (file.getName().contains("tools_") && file.getName().contains(".wes")) {
                        deleteFolder(file);
                    }
                    //清除E10Install下ecology/product中的安装包
                    if (file.getName().equals("E10Install")) {
                        // Inside E10Install only ecology/product is examined; the existence,
                        // directory and null checks let a missing product folder be skipped
                        // quietly.
                        String productPath = file.getPath() + File.separator + "ecology" + File.separator + "product";
                        File productDir = new File(productPath);
                        if (productDir.exists() && productDir.isDirectory()) {
                            File[] productFiles = productDir.listFiles();
                            if (productFiles != null) {
                                for (File productFile : productFiles) {
                                    if (productFile.getName().contains("Ecology") && productFile.getName().contains(".wes")) {
                                        deleteFolder(productFile);
                                    }
                                    if (productFile.getName().equals("e-monitor-docker.zip")) {
                                        deleteFolder(productFile);
                                    }
                                    if (productFile.getName().equals("e-monitor.tar.gz")) {
                                        deleteFolder(productFile);
                                    }
                                    if (productFile.getName().equals("preinstall.zip")) {
                                        deleteFolder(productFile);
                                    }
                                    if (productFile.getName().contains("tools") && productFile.getName().contains(".wes")) {
                                        deleteFolder(productFile);
                                    }
                                }
                            }
                        }
                    }
                    if (file.getName().contains("ecologyX-supply-install-") && file.getName().contains(".wes")) {
                        deleteFolder(file);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Both update folders share one try, so an exception escaping the first call skips the
        // second.
        try {
            //定时清除updateMaster、updateMasterAndAgent增量更新包
            clearMonitorPackage(updateMasterPackagePath);
            clearMonitorPackage(masterAndAgentPackagePath);
        } catch (Exception e) {

        }
        try {
            //定期清理下载文件夹
            cleanupFolders(downloadPath);
        } catch (Exception ignore) {
        }
    }

    /**
     * Deletes only direct children whose name contains .zip and whose last-modified date, in the
     * system time zone, is earlier than yesterday. For example, run on the 10th, a zip modified on
     * the 8th is removed while one from the 9th is kept. Per-file errors are printed and the loop
     * continues.
     */
    private void clearMonitorPackage(String path) {
        LogUtil.writeLog("clearLog", "", "清理" + path);
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(Paths.get(file.getPath()), BasicFileAttributes.class);
                        Instant lastModifiedTime = attrs.lastModifiedTime().toInstant();
                        LocalDate lastModifiedDate = lastModifiedTime.atZone(ZoneId.systemDefault()).toLocalDate();
                        // The comparison uses calendar dates, not elapsed hours, so the cutoff
                        // advances at local midnight.
                        LocalDate yesterday = LocalDate.now().minusDays(1);
                        if (lastModifiedDate.isBefore(yesterday) && file.getName().contains(".zip")) {
                            LogUtil.writeLog("clearLog", "", "清理updateMaster" + file.getPath());
                            // The delete result is not checked; a file that stays behind simply
                            // matches again on the next run.
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //暂未使用
    private static long getOneMonthAgoMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        Date oneMonthAgo = calendar.getTime();
        return oneMonthAgo.getTime();
    }

    /**
     * 清理migration上次迁移记录
     *
     * @return 迁移目录存在时返回 true，否则返回 false
     */
    public static boolean clearLastMigrationRecord() {
        // Returning here also skips the one-time profiler removal and the node_copy cleanup below,
        // so both depend on the migration directory existing.
        String migrationFileDir = emonitorRootPath + "migration";
        LogUtil.writeLog("clearLog", "", "迁移路径" + migrationFileDir);
        File parentFileDir = new File(migrationFileDir);
        if (!parentFileDir.exists() || !parentFileDir.isDirectory()) {
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:" + migrationFileDir);
            return false;
        }
        // delete_os works as a run-once flag: it is set to 1 after the node loop only when every
        // node was notified, so later runs skip this whole block.
        if (!"1".equals(SystemSetting.getProperty("delete_os"))) {
            //仅执行一次：删除async-profiler库并通知各节点
            String libasyncProfiler = emonitorRootPath + "app" + File.separator + "async-profiler" + File.separator + "lib" + File.separator + "libasyncProfiler.so";
            LogUtil.writeLog("clearLog", "", "libasyncProfiler " + libasyncProfiler);
            File libasyncProfilerFileDir = new File(libasyncProfiler);
            if (libasyncProfilerFileDir.exists()) {
                try {
                    libasyncProfilerFileDir.delete();
                } catch (Exception e) {
                }
            }
            MonitorAgentService server = new MonitorAgentService();
            // Nodes are contacted page by page, 100 per page. Each gets a DELETE_OS request
            // with an empty body and timeouts of 6,000,000 ms (100 minutes) and 60,000 ms (1
            // minute).
            boolean allNotified = true;
            int pageNo = 1;
            List<MonitorInfo> content;
            do {
                PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, pageNo++, 100);
                content = pageMS.getContent();
                for (MonitorInfo monitorInfo : content) {
                    try {
                        Map<String, Object> resmap = null;
                        Map<String, Object> req = new HashMap<>();
                        String respon = HttpClient.doPostSecurityByIp("DELETE_OS", monitorInfo.getIp(), req, 100 * 60 * 1000, 1 * 60 * 1000);
                        // The parsed response is never read; a failing node prints its stack
                        // trace, keeps the flag unset, and the loop goes on.
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {
                        allNotified = false;
                        e.printStackTrace();
                    }
                }
            } while (content.size() == 100);
            if (allNotified) {
                SystemSetting.setProperty("delete_os", "1");
            }
        }
        // Outside XC, node_copy entries in the migration folder and e-monitor zips two levels
        // above it are removed once they are older than 20 days.
        if (PlatformConfigHelper.isNotXC()) {
            //仅非XC环境才会清理
            clearLog(emonitorRootPath + "migration" + File.separator, null, "node_copy", "20");
            File file = new File(migrationFileDir);
            // For example, with root /opt/em/ the migration folder is /opt/em/migration, its
            // parent is /opt/em, and the zip scan runs in /opt.
            clearLogForMigration(file.getParentFile().getParentFile().getPath(), null, "20");
        }
        return true;
    }

    /**
     * Deletes entries in path whose names start with before, or all entries when before is empty.
     * They are deleted unconditionally when delete is 1, otherwise when they were last modified
     * more than time days ago, with 3 days as the default. It always returns null; an unparsable
     * time or an unreadable directory logs and returns early.
     */
    public static Map<String, Object> clearLog(String path, String delete, String before, String time) {
        Long timeDay = 3L;
        // 校验时间参数，默认保留3天
        if (!StringUtils.isEmpty(time)) {
            try {
                timeDay = Long.parseLong(time);
            } catch (NumberFormatException e) {
                LogUtil.writeLog("clearLog", "", "时间参数格式错误: " + time);
                return null;
            }
        }
        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            LogUtil.writeLog("clearLog", "", "目录不存在或不是目录: " + path);
            return null;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            LogUtil.writeLog("clearLog", "", "无法读取目录内容: " + path);
            return null;
        }

        // 计算时间阈值（默认保留3天）
        long currentTimeMillis = System.currentTimeMillis();
        // With time 20 the cutoff is now minus 20 × 86,400,000 = 1,728,000,000 ms, computed in
        // long arithmetic.
        long timeThresholdMillis = currentTimeMillis - (timeDay * 24L * 60 * 60 * 1000);

        for (File file : files) {
            String fileName = file.getName();
            // 处理文件名筛选（如果指定了before前缀）
            boolean nameMatch = StringUtils.isEmpty(before) || fileName.startsWith(before);
            if (nameMatch) {
                // 优先处理强制删除
                if ("1".equals(delete)) {
                    LogUtil.writeLog("clearLog", "", "强制删除文件: " + fileName);
                    deleteFolder(file);
                } else {
                    // 按时间删除（比较文件修改时间与阈值）
                    long lastModified = file.lastModified();
                    // For a directory this is its own modification time, which changes only when
                    // its direct entries change, not when nested files are edited.
                    if (lastModified < timeThresholdMillis) {
                        LogUtil.writeLog("clearLog", "", "按时间删除文件: " + fileName + ", 修改时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified)));
                        deleteFolder(file);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same parsing, cutoff and delete rules as clearLog, but a file is chosen only if its name
     * contains _e-monitor.zip plus the current or previous year as text. If the current year is Y,
     * names containing Y or Y-1 match, and a name holding only Y-2 is left alone.
     */
    public static Map<String, Object> clearLogForMigration(String path, String delete, String time) {
        Long timeDay = 3L;
        // 校验时间参数，默认保留3天
        if (!StringUtils.isEmpty(time)) {
            try {
                timeDay = Long.parseLong(time);
            } catch (NumberFormatException e) {
                LogUtil.writeLog("clearLog", "", "时间参数格式错误: " + time);
                return null;
            }
        }
        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            LogUtil.writeLog("clearLog", "", "目录不存在或不是目录: " + path);
            return null;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            LogUtil.writeLog("clearLog", "", "无法读取目录内容: " + path);
            return null;
        }

        // 计算时间阈值（默认保留3天）
        long currentTimeMillis = System.currentTimeMillis();
        long timeThresholdMillis = currentTimeMillis - (timeDay * 24L * 60 * 60 * 1000);

        // 获取当前年份和上一年
        int currentYear = Year.now().getValue();
        for (File file : files) {
            String fileName = file.getName();
            // 仅处理文件名含当前年份或上一年的 _e-monitor.zip 包
            boolean nameMatch = file.getName().contains("_e-monitor.zip") && (file.getName().contains(String.valueOf(currentYear)) || file.getName().contains(String.valueOf(currentYear - 1)));
            if (nameMatch) {
                // 优先处理强制删除
                if ("1".equals(delete)) {
                    LogUtil.writeLog("clearLog", "", "强制删除文件: " + fileName);
                    deleteFolder(file);
                } else {
                    // 按时间删除（比较文件修改时间与阈值）
                    long lastModified = file.lastModified();
                    if (lastModified < timeThresholdMillis) {
                        LogUtil.writeLog("clearLog", "", "按时间删除文件: " + fileName + ", 修改时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified)));
                        deleteFolder(file);
                    }
                }
            }
        }
        return null;
    }

    // 清空文件夹
    public static void clearFolder(File folder) {
        // Recursively deletes regular files in folder and its subfolders, leaving every directory
        // in place; a folder that does not exist is a no-op.
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        clearFolder(file); // 递归清空子文件夹
                    } else {
                        file.delete(); // 删除文件
                    }
                }
            }
        }
    }

    /**
     * 定期清理下载文件夹
     */
    public static void cleanupFolders(String directoryPath) {
        LogUtil.writeLog("clearLog", "", "清理download" + directoryPath);
        File directory = new File(directoryPath);
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only subdirectories whose names begin with the current year's digits are emptied
            // through deleteFolder; plain files and folders from other years stay untouched.
            if (file.isDirectory() && file.getName().startsWith(Year.now().getValue() + "")) {
                deleteFolder(file);
            }
        }
    }

    /**
     * 清空 Docker 容器的 JSON 日志内容
     */
    private void clearDockerContainerLogs() {
        // The Docker root comes from ContainerUtil, and a blank value ends the method without
        // touching anything.
        String dockerRoot = ContainerUtil.ScanDockerRoot();
        if (StringUtils.isBlank(dockerRoot)) {
            return;
        }
        String containersPath = FileUtil.formatPath(dockerRoot + File.separator + "containers");
        File containersDir = new File(containersPath);
        if (!containersDir.exists() || !containersDir.isDirectory()) {
            return;
        }
        // Only container subdirectories are visited, and only one level deep.
        File[] containerFolders = containersDir.listFiles(File::isDirectory);
        if (containerFolders == null || containerFolders.length == 0) {
            return;
        }
        for (File containerFolder : containerFolders) {
            File[] files = containerFolder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                // The current JSON log and its first rotated copy are cut to zero length: opening
                // a FileWriter without append mode truncates, and writing an empty string adds
                // nothing. The file stays in place rather than being deleted.
                if (name.endsWith("-json.log") || name.endsWith("-json.log.1")) {
                    // 清空文件内容而不删除文件
                    try (FileWriter writer = new FileWriter(file.getPath())) {
                        writer.write("");
                    } catch (IOException e) {
                        logger.info("清空文件内容时出现错误：" + e.getMessage());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 删除指定路径下的所有文件（目录本身保留，/ecology/tools 下的文件跳过）
     *
     * @param folder 待清理的文件或文件夹
     */
    public static void deleteFolder(File folder) {
        // 获取所有文件路径
        List<String> filePaths = listAllFiles(folder.getPath());

        // 批量删除文件
        batchDeleteFiles(filePaths);

        // This message is printed even when some files could not be removed.
        System.out.println("文件清理完成。");
    }

    /**
     * Walks the tree breadth-first with a queue and returns absolute paths of non-directories
     * only, so directories never reach the delete step. If folderPath is a plain file, the list
     * holds just that file, and directories whose listing is null are skipped.
     */
    private static List<String> listAllFiles(String folderPath) {
        List<String> filePaths = new ArrayList<>();
        Queue<File> queue = new LinkedList<>();
        queue.add(new File(folderPath));

        while (!queue.isEmpty()) {
            File file = queue.poll();
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles == null) {
                    continue;
                }
                for (File subFile : subFiles) {
                    queue.add(subFile);
                }
            } else {
                filePaths.add(file.getAbsolutePath());
            }
        }
        return filePaths;
    }

    /**
     * Deletes each path in listing order and prints success or failure on standard output without
     * stopping at a failure.
     */
    private static void batchDeleteFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            File file = new File(filePath);
            // This is a plain substring test on the path with forward slashes, so for example both
            // /data/ecology/tools/a.jar and /data/ecology/toolsX/b are kept.
            if (file.getPath().contains("/ecology/tools")) {
                continue;
            }
            if (file.delete()) {
                System.out.println("已删除文件: " + filePath);
            } else {
                System.out.println("无法删除文件: " + filePath);
            }
        }
    }

}
