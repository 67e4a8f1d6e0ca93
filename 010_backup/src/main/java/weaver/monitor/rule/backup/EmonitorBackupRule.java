/*
 * Runs a scheduled backup of the monitoring platform's database and files, and can copy the result
 * to another enabled machine. process() is the gate: preCheck() checks the master switch, whether
 * the current minute equals the configured HH:mm time, and whether the configured cycle has passed
 * since backup.last.time. preCheckMasterDiskSpace() then decides whether the file part may run.
 * backup() exports the database into a dated folder under mybak and zips the configured file and
 * attachment lists into E_MONITOR_BAK_<nowTime> archives, pruning old copies after each part.
 * otherMachineBackUp() picks a target node by free disk space, posts the archives there and prunes
 * old remote runs. Settings and the shared nowTime stamp live in static fields of
 * EmonitorBackupCommon, so preCheck must run before the steps that build names from nowTime.
 */
package weaver.monitor.rule.backup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.weaver.common.lndevops.util.TimeUtil;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.backup.utils.TimeUtils;
import weaver.monitor.rule.common.backup.EmonitorBackupCommon;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.HutoolZipUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 运维平台备份
 */
public class EmonitorBackupRule extends CronScheduledExecutableTemplate {

    Logger logger = Logger.getLogger(LoggerType.BACKUP_MONITOR_LOGGER);

    /**
     * Captured once per instance; preCheckMasterDiskSpace measures free disk space for this path.
     */
    private String monitorPath = RuntimeUtil.getMonitorPath();

    /**
     * Fetched from the Spring context when the class is first initialised, so the context must
     * already be available then; it is handed only to the CSV export.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // Runs once when the class loads, so the static backup settings are filled in before the
        // first process() call.
        EmonitorBackupCommon.initUpdateProp();
        EmonitorBackupCommon.getBackupProp();
    }

    @Override
    public void process() {
        // The whole run is skipped when the query for tasks with status 4 returns an empty list.
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance()
                .queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            return;
        }
        //更新配置文件
        EmonitorBackupCommon.getBackupProp();

        //备份预检
        BackupStatus backupStatus = preCheck();
        // Here dbSuccess is preCheck's overall pass flag, not a sign that a database backup
        // happened; a false value means the switch, time-of-day or cycle check stopped the run.
        if (!backupStatus.dbSuccess) {
            logger.debug("[运维平台备份]:{}", backupStatus);
            return;
        }
        logger.info("[运维平台备份]:{}", "备份预检通过，开始备份！");
        logger.info("[运维平台备份]:备份预检结果：{}", backupStatus);


        //备份
        backupStatus = backup(backupStatus);

        // From here on the status comes from backup(), so each flag means that part actually ran
        // in this run.
        logger.info("[运维平台备份]:{}", backupStatus);

        //异机发送备份到
        otherMachineBackUp(backupStatus);

        //更新上次备份时间
        if (backupStatus.dbSuccess || backupStatus.fileSuccess) {
            // The last time advances when either the database part or the file part succeeded.
            EmonitorBackupCommon.backupProp.setProperty("backup.last.time", EmonitorBackupCommon.nowTime);
            // The stored stamp is nowTime, taken at the start of preCheck, so the next cycle is
            // measured from the scheduled minute rather than from the end of the run.
            PropUtil.writeProperties(EmonitorBackupCommon.backupConfig, EmonitorBackupCommon.backupProp);
        }
    }

    /**
     * 异机发送备份到列表中ip
     */
    private void otherMachineBackUp(BackupStatus backupStatus) {
        // Everything below sits inside one catch of Throwable, so any failure is only printed,
        // including a null listing of the backup directory hitting requireNonNull; process() still
        // updates the last backup time afterwards.
        try {
            //异机备份开启状态才执行
            if (!EmonitorBackupCommon.backupOtherMachineEnable) {
                logger.info("[运维平台备份]异机备份未开启，不执行异机备份");
                return;
            }
            //单机不执行异机备份
            if (MachineInfoManager.getInstance().getEnableMachineInfo().size() == 1) {
                logger.info("[运维平台备份]单机部署，不执行异机备份");
                return;
            }

            //获取各个机器剩余磁盘空间
            Map<String, Long> ipSpace = new HashMap<>();
            // Free space is gathered only for enabled nodes that are not the master monitor, and a
            // null reading is kept in the map and dropped later. Because the master is left out, a
            // configured IP that points at the master never passes the disk check below.
            MachineInfoManager.getInstance().getEnableMachineInfo()
                    .stream()
                    //备份机器不异机备份
                    .filter(machineInfo ->
                            !MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())
                    )
                    .forEach(machineInfo -> {
                        ipSpace.put(machineInfo.getIp(),
                                RemoteFileUtil.getDiskSpaceByIp(machineInfo.getIp(), machineInfo.getMonitorDir()));
                    });

            //files
            File dbBackUpZip = new File(EmonitorBackupCommon.backupPath, "mybak.zip");
            String mark = "E_MONITOR_BAK_" + EmonitorBackupCommon.nowTime;
            // Every file in the backup root whose name starts with this run's prefix is collected,
            // so each archive file this run wrote under that nowTime is sent together.
            List<File> fileBackUpFiles = new ArrayList<>(Arrays.asList(Objects.requireNonNull(new File(EmonitorBackupCommon.backupPath).listFiles(file -> file.getName().startsWith(mark)))));
            if (backupStatus.dbSuccess) {
                // Rebuilt from the current date in the same way backup() names its export folder.
                String dbBakPath = new File(EmonitorBackupCommon.backupPath, "mybak/" + TimeUtils.date_formatter.format(new Date())).getAbsolutePath();
                File dbBakFile = new File(dbBakPath);
                List<File> zipfiles = new ArrayList<>();
                zipfiles.add(dbBakFile);

                // withSrcDir is true, so the archive holds the dated folder itself rather than
                // only its contents; mybak.zip sits in the backup root next to the E_MONITOR_BAK_
                // files.
                ZipUtil.zip(dbBackUpZip, StandardCharsets.UTF_8, true, zipfiles.toArray(new File[0]));
            }


            //计算备份文件的大小：db+file
            boolean useSetIp = false;
            // The required space is three times the total size in whole megabytes. A 700 MB backup
            // (734,003,200 bytes) gives 700 * 3 = 2100. Integer division drops fractions, so 1.5
            // MB counts as 1 and needs 3. Remote free-space readings are compared against this
            // number as they are.
            long bakLen = dbBackUpZip.exists() ? dbBackUpZip.length() : 0;
            for (File fileBackUpFile : fileBackUpFiles) {
                bakLen += fileBackUpFile.exists() ? fileBackUpFile.length() : 0;
            }

            //有设置异机ip
            //有设置ip， 校验磁盘
            if (EmonitorBackupCommon.backupOtherMachineIp != null
                    && !EmonitorBackupCommon.backupOtherMachineIp.equals("auto")
                    //查看是否在机器列表中
                    && MachineInfoManager.getInstance().getMachineInfoByIp(EmonitorBackupCommon.backupOtherMachineIp) != null
                    //不能是当前节点
                    && !EmonitorBackupCommon.backupOtherMachineIp.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
            ) {
                //配置ip 和要备份数据比较磁盘大小
                logger.info("[运维平台备份]配置的异机ip:{},实际剩余磁盘：{}，需要磁盘：{}",
                        EmonitorBackupCommon.backupOtherMachineIp,
                        ipSpace.get(EmonitorBackupCommon.backupOtherMachineIp),
                        bakLen / 1024 / 1024 * 3);
                // The configured IP is kept only if it is among the non-master nodes, its space
                // query returned a value, and that value is strictly greater than the three-fold
                // requirement.
                if (
                    //获取到磁盘
                        ipSpace.containsKey(EmonitorBackupCommon.backupOtherMachineIp) && ipSpace.get(EmonitorBackupCommon.backupOtherMachineIp) != null
                                //和要备份数据比较磁盘大小
                                && ipSpace.get(EmonitorBackupCommon.backupOtherMachineIp) > bakLen / 1024 / 1024 * 3) {
                    //ip通过校验
                    useSetIp = true;
                    logger.info("[运维平台备份]配置的异机ip通过磁盘校验，进行备份");
                } else {
                    logger.info("[运维平台备份]配置的异机ip未通过磁盘校验，切换节点");
                }
            }

            //切换节点
            if (!useSetIp) {

                //使用剩余磁盘空间最大的ip
                if (ipSpace.size() > 0) {
                    // The fallback is the node reporting the most free space, after entries with
                    // no reading are removed.
                    Optional<Map.Entry<String, Long>> entryOptional = ipSpace.entrySet().stream()
                            //未能查询到磁盘， 去掉
                            .filter(entry -> entry.getValue() != null)
                            .max(Map.Entry.comparingByValue());
                    if (!entryOptional.isPresent()) {
                        logger.info("[运维平台备份]异机ip，指定失败");
                        return;
                    } else {
                        Map.Entry<String, Long> entry = entryOptional.get();
                        // 如果节点情况 不满足 ，直接退出
                        if (entry.getValue() <= bakLen / 1024 / 1024 * 3) {
                            // Even the roomiest node must exceed the requirement; otherwise
                            // nothing is sent at all.
                            logger.info("[运维平台备份]异机ip:{}，实际剩余磁盘：{}，需要磁盘：{}。指定失败", entry.getKey(), entry.getValue(), bakLen / 1024 / 1024 * 3);
                            return;
                        }
                        // Overwrites the shared static setting, so the sends below and any later
                        // reader of backupOtherMachineIp see the chosen node.
                        EmonitorBackupCommon.backupOtherMachineIp = entry.getKey();
                    }
                } else {
                    // This branch does not return, so sending goes ahead with whatever value
                    // backupOtherMachineIp already holds.
                    logger.info("[运维平台备份]异机ip，指定失败，为查询到磁盘空间");
                }
            }

            //发送
            logger.info("[运维平台备份]异机ip：{}", EmonitorBackupCommon.backupOtherMachineIp);
            //只有db成功才发送db
            if (backupStatus.dbSuccess) {
                // Sent only when the database part ran in this run, so a mybak.zip left over from
                // an earlier run is not forwarded otherwise. The target is the e-monitor-backup
                // folder under that node's monitor directory.
                List<String> sendFiles = new ArrayList<>();
                sendFiles.add(dbBackUpZip.getAbsolutePath());
                String targetPath = new File(MachineInfoManager.getInstance().getMonitorDir(EmonitorBackupCommon.backupOtherMachineIp), "e-monitor-backup").getAbsolutePath();
                HttpClient.postUpdateSecurity(EmonitorBackupCommon.backupOtherMachineIp, false, targetPath, sendFiles);
                logger.info("[运维平台备份]异机db备份已发送,ip:{},path:{}", EmonitorBackupCommon.backupOtherMachineIp, targetPath);
            }
            // Remote pruning follows the file send, so old remote runs are trimmed only after a
            // new file backup has been posted.
            if (backupStatus.fileSuccess) {
                //只有文件成功才发送文件
                List<String> sendFiles = fileBackUpFiles.stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
                String targetPath = new File(MachineInfoManager.getInstance().getMonitorDir(EmonitorBackupCommon.backupOtherMachineIp), "e-monitor-backup").getAbsolutePath();
                HttpClient.postUpdateSecurity(EmonitorBackupCommon.backupOtherMachineIp, false, targetPath, sendFiles);
                logger.info("[运维平台备份]异机file备份已发送,ip:{},path:{}", EmonitorBackupCommon.backupOtherMachineIp, targetPath);

                //清理
                clearOtherMachineExpiredFile();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 备份
     */
    private BackupStatus backup(BackupStatus backupStatus) {
        // A fresh builder is used, so each flag returned is false unless its part really ran; the
        // incoming status serves only as the gate.
        BackupStatus.BackupStatusBuilder builder = new BackupStatus.BackupStatusBuilder();
        if (EmonitorBackupCommon.backupDbEnable && backupStatus.dbSuccess) {
            // 导出数据库数据到文件
            String dbBakPath = new File(EmonitorBackupCommon.backupPath, "mybak/" + TimeUtils.date_formatter.format(new Date())).getAbsolutePath();

            //检查本机是否有mysql
            boolean isMachineMysql = new File(RuntimeUtil.getMonitorPath(), "mysql/base/bin/mysqldump").exists();

            // mysqldump is used only for a MySQL database when the bundled binary exists under the
            // monitor path. In every other case, the tables listed in backupDbTables, split on
            // commas, are exported to CSV.
            if (JdbcTemplateUtil.DataBaseName.isMysql() && isMachineMysql) {
                //mysql数据库且本机有mysqldump
                EmonitorBackupCommon.machineMysqlDump(dbBakPath);
            } else {
                //csv方式
                List<String> tables = new ArrayList<>(Arrays.asList(EmonitorBackupCommon.backupDbTables.split(",")));
                EmonitorBackupCommon.exportDataToCsv(dbBakPath, tables, jdbcTemplate);
            }

            // Set once the export call returns; an exception from either export leaves backup()
            // before this point and propagates up to process().
            builder.dbSuccess(true)
                    .dbMsg("备份成功");
            //备份后， 清理
            clearExpiredDbFile();
        }
        // fileSuccess here comes from preCheckMasterDiskSpace, which runs only when file backup is
        // enabled and the schedule checks passed.
        if (EmonitorBackupCommon.backupFileEnable && backupStatus.fileSuccess) {
            try {
                // The name comes from the nowTime set in preCheck, which links this archive to the
                // prefix otherMachineBackUp looks for and to the timestamp parsing in the
                // cleanups.
                File backUpFile = new File(EmonitorBackupCommon.backupPath, "E_MONITOR_BAK_" + EmonitorBackupCommon.nowTime + ".zip");
                final File backupPathFile = new File(EmonitorBackupCommon.backupPath);
                if (!backupPathFile.exists()) {
                    backupPathFile.mkdirs();
                }
                List<File> files = new ArrayList<>();
                files.addAll(EmonitorBackupCommon.fileList.stream().map(File::new).collect(Collectors.toList()));
                files.addAll(EmonitorBackupCommon.attachList.stream().map(File::new).collect(Collectors.toList()));
                logger.info("[运维平台备份]:备份文件:{}", files.stream().map(File::getAbsolutePath).collect(Collectors.toList()));
                // Excludes any path whose absolute form is listed in filterList, any name ending
                // in .log and any name containing e-monitor-update-.
                FileFilter filter = pathname -> !EmonitorBackupCommon.filterList.contains(pathname.getAbsolutePath())
                        && !pathname.getName().endsWith(".log")
                        && !(pathname.getName().contains("e-monitor-update-"));
                // The split size is read from the backup.zip.splitSize setting, with 100000 as the
                // default. A non-numeric value makes Long.parseLong throw, and that exception
                // propagates once the finally block has run.
                HutoolZipUtil.zip(backUpFile, StandardCharsets.UTF_8, Long.parseLong(SystemSetting.getRealProperty("backup.zip.splitSize", "100000")), true, filter, files.toArray(new File[0]));
            } finally {
                // Pruning sits in finally, so old archives are trimmed even when zipping fails;
                // fileSuccess is set only when zipping returned normally.
                clearExpiredFile();
            }
            builder.fileSuccess(true)
                    .fileMsg("备份文件成功");
        } else {
            // Reached when file backup is disabled or the disk check failed.
            logger.info("[运维平台备份]:备份文件不执行");
        }
        return builder.build();
    }

    /**
     * Counts how often targetChar appears in str with a single scan; an empty string gives 0, and
     * a null string throws.
     */
    private static int countOccurrences(String str, char targetChar) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == targetChar) {
                count++;
            }
        }
        return count;
    }

    /**
     * 清理过期备份db目录
     */
    private void clearExpiredDbFile() {
        // Only subfolders of mybak whose names parse as yyyy-MM-dd take part; any other entries
        // there are ignored.
        File backupPathFile = new File(EmonitorBackupCommon.backupPath, "mybak");
        if (!backupPathFile.exists()) {
            backupPathFile.mkdirs();
        }
        File[] files = backupPathFile.listFiles();
        if (files != null) {
            List<File> backFiles = new ArrayList<>(Arrays.asList(files));
            List<File> needClearFiles = new ArrayList<>();
            backFiles = backFiles.stream().filter(file -> file.isDirectory() && TimeUtils.isValid(file.getName(), "yyyy-MM-dd")).collect(Collectors.toList());
            // With backupDbNum 3 and five dated folders, the list is sorted oldest first and the
            // first 5 - 3 = 2 folders are deleted.
            if (backFiles.size() > EmonitorBackupCommon.backupDbNum) {
                // Sorts ascending by parsed date. The comparator returns 1 for equal dates and 0
                // only when parsing fails, a case the isValid filter above screens out.
                backFiles.sort((o1, o2) -> {
                    String o1Time = o1.getName();
                    String o2Time = o2.getName();

                    try {
                        long o1DateTime = TimeUtils.parseDate(o1Time, "yyyy-MM-dd").getTime();
                        long o2DateTime = TimeUtils.parseDate(o2Time, "yyyy-MM-dd").getTime();
                        if (o1DateTime < o2DateTime) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                });
                //排除需要清理的文件
                needClearFiles = backFiles.subList(0, backFiles.size() - EmonitorBackupCommon.backupDbNum);
                //清理
                needClearFiles.forEach(FileUtil::del);
                //打印失败日志
                needClearFiles.forEach(file -> {
                    // FileUtil.del removes a folder together with its contents; anything still
                    // present afterwards is logged and not retried.
                    if (file.exists()) {
                        logger.info("[运维平台备份]:清理过期db备份文件({})失败!", file.getAbsolutePath());
                    }
                });
            }
        }
    }

    /**
     * 清理过期备份目录
     */
    private void clearExpiredFile() {
        File backupPathFile = new File(EmonitorBackupCommon.backupPath);
        if (!backupPathFile.exists()) {
            backupPathFile.mkdirs();
        }
        File[] files = backupPathFile.listFiles();
        if (files != null) {
            List<File> backFiles = new ArrayList<>(Arrays.asList(files));
            // Only regular files directly in the backup root are considered, so the mybak folder
            // is skipped. A file qualifies when its name, without the E_MONITOR_BAK_ prefix and
            // .zip, passes the date-time check.
            backFiles = backFiles.stream().filter(file -> file.isFile() && TimeUtils.isValid(file.getName().replace("E_MONITOR_BAK_", "").replace(".zip", ""), "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toList());
            List<String> fileTimes = backFiles.stream()
                    .map(file -> {
                        String fileName = file.getName();
                        // The run key is the text before the first underscore once the prefix is
                        // removed, so files sharing a run's timestamp map to the same key.
                        return fileName.replace("E_MONITOR_BAK_", "").replace(".zip", "").split("_")[0];
                    })
                    .collect(Collectors.toList());
            // Duplicates are dropped so that backupFileNum counts runs rather than individual
            // files.
            Set<String> temp = new HashSet<>(fileTimes);
            fileTimes = new ArrayList<>(temp);
            //只有超过规定的份数才需要清理
            if (fileTimes.size() > EmonitorBackupCommon.backupFileNum) {
                fileTimes.sort((o1, o2) -> {
                    try {
                        long o1DateTime = TimeUtils.parseDate(o1, "yyyy-MM-dd HH:mm:ss").getTime();
                        long o2DateTime = TimeUtils.parseDate(o2, "yyyy-MM-dd HH:mm:ss").getTime();
                        if (o1DateTime < o2DateTime) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                });
                //只保留规定的份数
                List<String> finalFileTimes = fileTimes.subList(0, fileTimes.size() - EmonitorBackupCommon.backupFileNum);
                // Once the threshold is passed, files whose name contains one of the oldest
                // timestamps are removed. With backupFileNum 3 and four distinct times, the oldest
                // run is deleted and three are kept.
                List<File> needClearFiles = backFiles.stream().filter(file -> finalFileTimes.stream().anyMatch(time -> file.getName().contains(time))).collect(Collectors.toList());
                //清理
                needClearFiles.forEach(File::delete);
                //打印失败日志
                needClearFiles.forEach(file -> {
                    // File.delete signals failure only through its return value, which is ignored
                    // here; the existence check is where failures show up.
                    if (file.exists()) {
                        logger.info("[运维平台备份]:清理过期备份文件({})失败!", file.getAbsolutePath());
                    }
                });
            }
        }
    }


    /**
     * 清理异机过期备份文件目录
     */
    private void clearOtherMachineExpiredFile() {
        // Every enabled non-master node is cleaned, not only the current target, because the
        // target chosen can differ from run to run.
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        List<MachineInfo> bakMachine = enableMachineInfo.stream()
                .filter(machineInfo -> !MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()))
                .collect(Collectors.toList());
        for (MachineInfo machineInfo : bakMachine) {
            try {
                String backUpPath = new File(MachineInfoManager.getInstance().getMonitorDir(machineInfo.getIp()), "e-monitor-backup").getAbsolutePath();
                // A null listing means the remote folder could not be read, and that node is
                // skipped.
                List<String> listFile = RemoteFileUtil.fileList(backUpPath, machineInfo.getId());
                if (listFile == null) {
                    continue;
                }
                // Remote names are wrapped in File only to reuse the name handling; these paths
                // are never opened locally.
                List<File> backFiles = listFile.stream().map(fileName -> new File(backUpPath, fileName)).collect(Collectors.toList());
                backFiles = backFiles.stream().filter(file -> TimeUtils.isValid(file.getName().replace("E_MONITOR_BAK_", "").replace(".zip", ""), "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toList());
                List<String> fileTimes = backFiles.stream()
                        .map(file -> {
                            String fileName = file.getName();
                            return fileName.replace("E_MONITOR_BAK_", "").replace(".zip", "").split("_")[0];
                        })
                        .collect(Collectors.toList());
                Set<String> temp = new HashSet<>(fileTimes);
                fileTimes = new ArrayList<>(temp);
                //只有超过规定的份数才需要清理
                if (fileTimes.size() > EmonitorBackupCommon.backupFileNum) {
                    fileTimes.sort((o1, o2) -> {
                        try {
                            long o1DateTime = TimeUtils.parseDate(o1, "yyyy-MM-dd HH:mm:ss").getTime();
                            long o2DateTime = TimeUtils.parseDate(o2, "yyyy-MM-dd HH:mm:ss").getTime();
                            if (o1DateTime < o2DateTime) {
                                return -1;
                            } else {
                                return 1;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    });
                    //只保留规定的份数
                    List<String> finalFileTimes = fileTimes.subList(0, fileTimes.size() - EmonitorBackupCommon.backupFileNum);
                    // Same rule as the local cleanup: only the newest backupFileNum runs are
                    // kept.
                    List<File> needClearFiles = backFiles.stream().filter(file -> finalFileTimes.stream().anyMatch(time -> file.getName().contains(time))).collect(Collectors.toList());
                    //清理
                    needClearFiles.forEach(file -> RemoteFileUtil.deleteFile(file.getAbsolutePath(), machineInfo.getIp()));
                    // The folder is listed again after deleting, and a null relisting marks every
                    // selected file as failed.
                    List<String> remainFiles = RemoteFileUtil.fileList(backUpPath, machineInfo.getId());
                    //打印失败日志
                    needClearFiles.forEach(file -> {
                        if (remainFiles == null || remainFiles.contains(file.getName())) {
                            logger.info("[运维平台备份]:清理异机{}过期备份文件({})失败!", machineInfo.getIp(), file.getAbsolutePath());
                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions are caught per node, so one unreachable machine does not stop cleanup
                // on the others.
                e.printStackTrace();
                logger.error("[运维平台备份]:清理异机过期备份文件({})异常!", e);

            }
        }

    }


    /**
     * 预检
     */
    private BackupStatus preCheck() {

        BackupStatus.BackupStatusBuilder builder = new BackupStatus.BackupStatusBuilder();

        //1.总开关是否开启
        if (!EmonitorBackupCommon.backupEnable) {
            // Every early exit in preCheck sets dbSuccess false, and that stops process()
            // entirely.
            return builder.dbSuccess(false)
                    .dbMsg("运维平台备份已关闭!")
                    .build();
        }

        //2.到设定备份时间点了吗
        Date nowDate = new Date();
        // nowTime is written before the schedule checks and becomes the stamp for archive names
        // and backup.last.time, which is why preCheck must come before backup().
        EmonitorBackupCommon.nowTime = TimeUtil.getTimeString(nowDate);
        Calendar nowCalendar = Calendar.getInstance();
        int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nowCalendar.get(Calendar.MINUTE);
        Calendar backupTimeCalendar = TimeUtil.getCalendar(EmonitorBackupCommon.backupTime, "HH:mm");
        int backupTimeHour = backupTimeCalendar.get(Calendar.HOUR_OF_DAY);
        int backupTimeMinute = backupTimeCalendar.get(Calendar.MINUTE);


        // Only the single matching minute passes: a backupTime of 02:30 matches from 02:30:00 to
        // 02:30:59, and any tick outside that minute returns here.
        if (!(nowHour == backupTimeHour && backupTimeMinute == nowMinute)) {
            return builder.dbSuccess(false)
                    .dbMsg("未到备份时间")
                    .build();
        }

        //3.到设定备份周期了吗
        if (StringUtils.isNotEmpty(EmonitorBackupCommon.backupLastTime)) {
            Date lastDate;
            try {
                // An unparseable last time blocks every backup until the property is corrected.
                lastDate = TimeUtils.parseDate(EmonitorBackupCommon.backupLastTime, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                return builder.dbSuccess(false)
                        .dbMsg("备份时间解析错误")
                        .build();
            }
            // The cycle setting and the last time give an epoch-millisecond bound, and now must
            // have reached it. When backupLastTime is empty this check is skipped, so a first run
            // waits only for the time of day.
            Long time = TimeUtils.parseTimeDiff(EmonitorBackupCommon.backupCycle, lastDate.getTime(), true);
            if (nowDate.getTime() < time) {
                return builder.dbSuccess(false)
                        .dbMsg("未到备份周期")
                        .build();
            }
        }
        builder.dbSuccess(true)
                .dbMsg("预检通过!");

        // With file backup off, fileSuccess keeps its default of false and the disk check is
        // skipped.
        if (!EmonitorBackupCommon.backupFileEnable) {
            return builder.build();
        }

        //4.检查磁盘空间

        return preCheckMasterDiskSpace(builder);
    }


    /**
     * Adds up the byte sizes of every configured file and attachment path, adds a fixed 10 GiB
     * margin, and compares the total with the free space for the monitor path.
     */
    private BackupStatus preCheckMasterDiskSpace(BackupStatus.BackupStatusBuilder builder) {
        long needBackUpSize = 0;
        for (String path : EmonitorBackupCommon.fileList) {
            File file = new File(path);
            if (file.isFile()) {
                needBackUpSize += FileUtils.sizeOf(file);
            } else {
                needBackUpSize += FileUtils.sizeOfDirectory(file);
            }
        }

        for (String attachPath : EmonitorBackupCommon.attachList) {
            File attachFile = new File(attachPath);
            if (attachFile.isFile()) {
                needBackUpSize += FileUtils.sizeOf(attachFile);
            } else {
                needBackUpSize += FileUtils.sizeOfDirectory(attachFile);
            }
        }

        // 加10G
        needBackUpSize += 10 * 1024 * 1024 * 1024L;

        // DiskUtil's result is multiplied by 1024³ so it can be compared with the byte total. For
        // example, 2 GiB of files plus the margin needs 12 GiB, so a reading of 11.5 fails. In the
        // margin above, 10 * 1024 * 1024 = 10,485,760 still fits in an int, and the final * 1024L
        // makes 10,737,418,240 as a long.
        double freeDiskSpace = DiskUtil.getFreeDiskSpace(monitorPath) * 1024 * 1024 * 1024;

        logger.info("文件备份需要磁盘：{}，剩余磁盘:{}", needBackUpSize, freeDiskSpace);

        // Only fileSuccess is set false here; the dbSuccess set in preCheck stays true, so the
        // database part still runs.
        if (needBackUpSize > freeDiskSpace) {
            return builder.fileSuccess(false)
                    .fileMsg("剩余磁盘空间" + freeDiskSpace + "太小，无法备份")
                    .build();
        }

        return builder.fileSuccess(true)
                .fileMsg("预检通过")
                .build();
    }

    /**
     * Lombok generates the builder used by preCheck and backup, plus accessors and the toString
     * that the log lines print. Unset flags default to false and unset messages to null.
     */
    @lombok.Data
    @lombok.Builder
    private static class BackupStatus {
        /**
         * 备份成功标志
         */
        private boolean dbSuccess;
        private boolean fileSuccess;
        private String dbMsg;
        private String fileMsg;
    }
}
