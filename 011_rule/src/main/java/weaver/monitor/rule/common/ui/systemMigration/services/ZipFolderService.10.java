package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

/*
 * Packs folders into zip archives for migration, excluding selected paths, generates migration
 * scripts, and handles flags in the manual environment properties file.
 */
public class ZipFolderService {

    /**
     * 压缩文件夹V2 适合于迁移(压缩导出指定路径下的文件)
     *
     *
     * @param sourceFolder 需要压缩的文件夹
     * @param zipFilePath  压缩到哪个文件
     * @param installPath  安装路径，用于获取排除路径
     * @return 压缩成功返回true，失败返回false
     */
    public boolean zipForMigrationByMoveDir(String sourceFolder, String zipFilePath, String installPath) {

        SystemMigrationLogger.info("zipForMigrationByMoveDir" + "开始备份:" + installPath + "路径下文件");
        File absFile = new File(zipFilePath);

        try {
            // A bare file name has no parent, so new File(null) throws. That exception is only
            // logged, and the zip is then written relative to the working directory.
            if(!new File(absFile.getParent()).exists()){
                new File(absFile.getParent()).mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("需要更换的路径不存在，创建路径抛出异常" + e.toString());
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(sourceFolder);
            SystemMigrationLogger.info("开始打包：" + sourceFolder + "//打包后的文件名:" + zipFilePath);

            compressFolderV2(sourceFile, sourceFile.getName(), zos,getE10ServerExcludePath(installPath));

        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//installPath:" + installPath + "e." + "Exception:" + e.toString());

            e.printStackTrace();
            return false;
        } finally {
            // Closing zos writes the archive's central directory and also closes fos. A failure
            // here is thrown as a RuntimeException instead of returning false.
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // True even when single files failed, since those are only logged in visitFile.
        return true;
    }

    private static String formatFileSize(long size) {
        if (size <= 0) return "0B";

        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        // Takes the floor of the base-1024 logarithm to pick the unit. For example, 1536 bytes
        // gives 1 and prints 1.50KB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.00")
                .format(size / Math.pow(1024, digitGroups))
                + units[digitGroups];
    }

    /**
     * 判断文件是否大于 400MB
     * @param filePath 文件绝对路径
     * @return true - 文件 > 400MB，false - 文件 ≤ 400MB 或路径无效
     */
    public static boolean isFileOver400M(String filePath) {
        try {
            // 1. 基础校验：path 不能为空
            if (filePath == null || filePath.trim().isEmpty()) {
                // A missing file has length 0, so it also yields false below.
                return false;
            }

            // 2. 创建文件对象
            File file = new File(filePath);


            // 4. 获取文件大小（单位：字节）
            long fileSize = file.length();

            // 5. 计算 400MB 对应的字节数（400 * 1024 * 1024）
            final long SIZE_400_MB = 400L * 1024 * 1024;

            // 6. 比较文件大小与阈值
            return fileSize > SIZE_400_MB;

        } catch (Exception e) {
            // 捕获路径非法、权限不足等异常，直接返回 false
            e.printStackTrace();
            return false;
        }
    }

    private Set<String> getExcludePathSet(String[] excludePaths) {
        if (excludePaths == null || excludePaths.length == 0) {
            return Collections.emptySet();
        }

        // Normalizing here matches the normalized paths used in the visitor, so prefix tests
        // compare like with like.
        return Arrays.stream(excludePaths)
                .map(path -> Paths.get(path).normalize().toString())
                .collect(Collectors.toSet());
    }

    // 压缩文件夹，跳过排除路径、指定类型文件及超大文件
    public void compressFolderV2(File folder, String folderName,
                               ZipOutputStream zos, String[] filesToExclude) throws IOException {
        Set<String> excludePathSet = getExcludePathSet(filesToExclude);
        Path rootPath = folder.toPath().normalize();

        // 遍历文件夹
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String filePath = file.normalize().toString();

                // 1. 排除文件/路径
                if (isExcluded(filePath, excludePathSet)
                        || file.getFileName().toString().matches(".*(PreMigrate.tar.gz|\\.bin|\\.dump|hprof)")
                        ) {
                    return FileVisitResult.CONTINUE;
                }
                // 跳过.migration_executed标记文件
                if(filePath.contains(".migration_executed")){
                    return FileVisitResult.CONTINUE;
                }

                // Files over 400MB (419,430,400 bytes) are dropped only if their full path
                // contains "bin" anywhere and does not contain "e-monitor".
                if (attrs.size() > 400L * 1024 * 1024 && filePath.contains("bin") && !filePath.contains("e-monitor")) {
                    // The size is shown in whole MB, truncated.
                    SystemMigrationLogger.info("跳过超大文件：" + file + "，大小：" + attrs.size() / 1024 / 1024 + "MB");
                    return FileVisitResult.CONTINUE;
                }

                // 2. 计算路径
                Path relativePath = rootPath.relativize(file);
                // Entry names always use '/' and start with folderName, so the archive unpacks
                // into one top folder. For example, root/conf/a.xml becomes root/conf/a.xml under
                // folderName root.
                String zipEntryName = folderName + "/" + relativePath.toString().replace(File.separatorChar, '/');

                // 3. 写入压缩包
                boolean entryOpened = false;
                try (InputStream fis = Files.newInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zos.putNextEntry(zipEntry);
                    entryOpened = true;

                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                    entryOpened = false;
                } catch (Exception e) {
                    // 单个文件失败只记录日志，不抛出异常
                    SystemMigrationLogger.info("压缩文件失败：" + file + "///" + e.toString());
                    // After a failure mid-copy, the open entry is closed so the next putNextEntry
                    // can proceed. The partial entry stays in the archive.
                    if (entryOpened) {
                        try { zos.closeEntry(); } catch (Exception ignore) {}
                    }
                    return FileVisitResult.CONTINUE; // 继续下一个文件
                }

                return FileVisitResult.CONTINUE;
            }

            // 排除的文件夹直接跳过，不进入内部遍历
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String dirPath = dir.normalize().toString();

                // The root directory is checked too; if it is excluded, the archive gets no
                // entries.
                if (isExcluded(dirPath, excludePathSet)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            // 遇到文件访问失败 → 记录日志并继续
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                SystemMigrationLogger.info("访问文件失败：" + file + "//" + exc.toString());
                // 返回 CONTINUE 继续遍历下一个文件
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // 工具方法：判断是否是排除路径
    private boolean isExcluded(String path, Set<String> excludePathSet) {
        // With no exclude paths this returns early, so gateway.log files are excluded only when at
        // least one exclude path was given.
        if (excludePathSet.isEmpty()) {
            return false;
        }
        for (String excludePath : excludePathSet) {
            // This is a plain string prefix test on normalized paths, so an exclude of /a/b also
            // matches /a/bc and anything under it.
            if (path.startsWith(excludePath)) {
                return true;
            }
        }
        if (path.endsWith("gateway.log")) {
            return true;
        }
        return false;
    }


    private boolean contains(String[] arr, String str) {
        if (null == arr || arr.length < 1) {
            return false;
        }
        for (String temp : arr) {
            if (str.startsWith(temp)) {
                return true;
            } else if (str.endsWith("gateway.log")) {
                return true;
            }
        }
        return false;
    }
    public void xcZipSh(HashMap<String, Boolean> result) throws IOException, InterruptedException {
        // Runs only if no step in result failed, so an empty map also passes. It also needs the XC
        // platform or a migration target.
        if ((PlatformConfigHelper.isXC() || StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) && !result.containsValue(false)) {
            showMsg("开始生成打包脚本");
            String monitorMidPath = PlatformConfigHelper.monitorMidPath;
            String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
            String shPath = Paths.get(eMonitorRootPath).getParent().toString()+"/generateMigrationPackage.sh";
            String backupPath = Paths.get(eMonitorRootPath).getParent().toString()+"/backup.sh";
            String midName = Paths.get(monitorMidPath).getFileName().toString();
            if(StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget) && StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget)){
                // For a tomcat target the middleware directory is left out of the tar command.
                midName = "";
            }
            String stopScript = PlatformConfigHelper.isTomcat() ? PlatformConfigHelper.monitorMidPath + File.separator + "stop_all.sh" : PlatformConfigHelper.monitorMidPath + File.separator + "stopMonitor.sh";
            stopScript = Paths.get(stopScript).toString();
            // This order is required: kill earlier packing runs, abort with exit 1 if a platform
            // java process still runs under this directory, then start backup.sh in the
            // background. In ps -ef output, cut -c 9-16 takes the PID column.
            List<String> list = Arrays.asList(
                    "cd "+Paths.get(eMonitorRootPath).getParent().toString(),
                    "ps -ef | grep e-monitor-Migration.zip | cut -c 9-16 | xargs kill -9 2>/dev/null",
                    "ps -ef | grep "+Paths.get(eMonitorRootPath).getParent().toString() +" | grep java | grep " + PlatformConfigHelper.monitorMidPath + " | grep -v e10-server0 | grep -q . && echo \"运维平台还未停止,请先在合适时间停止运维平台"+stopScript+"\" && exit 1",
                    "./backup.sh &",
                    "echo \"后台打包中，可以查看当前目录下migra.log日志检查进度\"");
            // $SOURCE_DIR is left for the shell to expand inside backup.sh. The relative paths
            // only resolve after the generated script's cd to the parent of the e-monitor root. An
            // empty midName archives only e-monitor.
            String tar = "tar -zcvf e-monitor-Migration.tar.gz --exclude=e-monitor/docker --exclude=e-monitor/package/xc_tools --exclude=e-monitor/package/images $SOURCE_DIR " + midName;
            // 后台打包脚本内容，输出写入日志文件
            String backUp = "#!/bin/bash\n" +
                    "\n" +
                    "BACKUP_NAME=\"e-monitor-Migration.tar.gz\"  # 压缩包名称\n" +
                    "SOURCE_DIR=\"e-monitor\"                   # 要打包的目录\n" +
                    "LOG_FILE=\"migra.log\"                     # 日志文件\n" +
                    "\n" +
                    "echo \"========================================\" > $LOG_FILE\n" +
                    "echo \"打包开始时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "echo \"打包命令："+ tar +"\" >> $LOG_FILE\n" +
                    "echo \"========================================\" >> $LOG_FILE\n" +
                    "echo \"\" >> $LOG_FILE\n" +
                    "\n" +
                    tar +" >> $LOG_FILE 2>&1\n" +
                    "if [ $? -eq 0 ]; then\n" +
                    "    echo \"\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "    echo \"✅ 打包成功！\" >> $LOG_FILE\n" +
                    "    echo \"压缩包路径：$(pwd)/$BACKUP_NAME\" >> $LOG_FILE\n" +
                    "    echo \"压缩包大小：$(du -sh $BACKUP_NAME 2>/dev/null || echo '获取大小失败')\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "else\n" +
                    "    echo \"\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    echo \"打包结束时间：$(date +'%Y-%m-%d %H:%M:%S')\" >> $LOG_FILE\n" +
                    "    echo \"❌ 打包失败！请查看上面日志输出排查问题\" >> $LOG_FILE\n" +
                    "    echo \"========================================\" >> $LOG_FILE\n" +
                    "    exit 1\n" +
                    "fi\n";

            XcUtils.writeContent2File(shPath,list);
            XcUtils.writeContent2File(backupPath,backUp);
            // Makes both generated scripts executable so generateMigrationPackage.sh can start
            // ./backup.sh.
            XcShellUtils.doLinuxShellLocal("chmod -R 777 "+shPath + " "+backupPath);
            MigrationWsUtil.setProcess(100);
            Thread.sleep(2000);
            showMsg("生成打包脚本结束,导出已完成，请在合适时间停止运维平台后执行打包脚本"+shPath,2);
        }
    }
    public static boolean hasSkipNacosFlag() {
        File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
        if (manualEnvFile.exists()) {
            try {
                Properties properties = PropUtil.getProperties(manualEnvFile);
                String skipNacosFlag = properties.getProperty("skipNacosFlag");
                // Any non-empty value counts as set, so skipNacosFlag=false still returns true; a
                // missing file, missing key or read error returns false.
                if (null == skipNacosFlag || skipNacosFlag.length() <= 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                SystemMigrationLogger.info("读取manualEnv.properties中skipNacosFlag标志异常:" + e.toString());
                return false;
            }
        }

        return false;
    }
    /**
     * 删除manualEnv.properties中的aroundFlag配置
     */
    public void removeAroundFlagIfExists() {
        try {
            File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
            if (!manualEnvFile.exists()) {
                return;
            }
            
            Properties properties = PropUtil.getProperties(manualEnvFile);
            if (properties.containsKey("aroundFlag")) {
                properties.remove("aroundFlag");
                // store rewrites the whole file, dropping the original comments and order and
                // adding a timestamp comment line. It writes only when aroundFlag was present.
                try (FileOutputStream fos = new FileOutputStream(manualEnvFile)) {
                    properties.store(fos, null);
                }
                SystemMigrationLogger.info("已删除manualEnv.properties中的aroundFlag配置");
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("处理manualEnv.properties中aroundFlag标志异常:" + e.toString());
        }
    }
}
