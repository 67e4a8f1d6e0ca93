package weaver.monitor.rule.common.ui.systemMigration.services;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

public class ZipFolderService {

    /**
     * Must be assigned before envCheckMethod or a successful build pack runs; both call it without
     * a null check.
     */
    public MigrationWsUtil wsUtil;


    /**
     * No separator is inserted, so this relies on emonitorRootPath ending in one.
     */
    public static String MIGRATION_DIR = EnvCheck.emonitorRootPath + "migration";


    /**
     * 环境检测方法
     *
     * @return true: 检测不通过，停止迁移 false: 检测通过
     */
    private boolean envCheckMethod(List<ServerInfo> infoList, List<MachineInfo> machineInfos) {
        //Windows环境目前不做导出迁移
        if (SystemUtils.IS_OS_WINDOWS) {
            wsUtil.sendWsMessage("Windows环境迁移请联系李四，运维平台目前只支持linux环境", 1);
            // Returning true means stop; checks run in order and the first failure ends the
            // migration.
            return true;
        }

        if (null == infoList || infoList.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到ServerInfo实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到ServerInfo实例");
            return true;
        }

        if (null == machineInfos || machineInfos.size() < 1) {
            wsUtil.sendWsMessage("退出全系统迁移,获取不到machineInfos实例", 1);
            SystemMigrationLogger.info("退出全系统迁移,获取不到machineInfos实例");
            return true;
        }

        //zip导出前校验代理节点联通性

        boolean robotStatusFlag = EnvCheck.checkRobotStatus();
        if (!robotStatusFlag) {
            wsUtil.sendWsMessage("代理节点联通性检测不通过，暂停全系统迁移", 1);
            SystemMigrationLogger.info("代理节点联通性检测不通过，暂停全系统迁移");
            return true;
        }


        //zip导出前磁盘检测  其实没用到machineInfo
        boolean diskFlag = EnvCheck.checkAllServerInfo(40.0, infoList);
        if (!diskFlag) {
            // A message left by the disk check replaces the generic threshold text.
            if (EnvCheck.checkDiskRes.length() > 0) {
                //有其他报错信息，打印
                wsUtil.sendWsMessage(EnvCheck.checkDiskRes, 1);
            } else {
                wsUtil.sendWsMessage("全系统迁移停止--->磁盘检测不通过，代理节点服务器不可低于40G，主节点运维平台服务器不低于100G", 1);
            }
            SystemMigrationLogger.info("全系统迁移停止--->磁盘检测不通过,不可低于40G,实际情况根据e-monitor文件夹大小确定");
            return true;
        }

        //zip导出前nacos检测  nacos异常停止检测
        boolean envSwitchFlag = EnvCheck.checkEnvSwitch();
        // Nacos status is only checked when checkEnvSwitch returns false.
        if (!envSwitchFlag && !EnvCheck.checkNacosStatus()) {
            wsUtil.sendWsMessage("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出", 1);
            SystemMigrationLogger.info("全系统迁移停止--->检查到nacos状态异常，请恢复nacos后再进行迁移导出");
            return true;
        }
        return false;
    }

    /**
     * 生成在migration下的迁移id目录
     *
     * @return 迁移id
     */
    public static String mkdirMigrationDir() {
        String systemMigrationId = EnvCheck.getCurrentTimeString();
        // The id is returned even when no folder was made, as when MIGRATION_DIR exists as a plain
        // file.
        if (!new File(MIGRATION_DIR).exists()) {
            new File(MIGRATION_DIR).mkdirs();
            new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
        } else {
            if (new File(MIGRATION_DIR).isDirectory()) {
                new File(MIGRATION_DIR + File.separator + systemMigrationId).mkdirs();
            }
        }
        return systemMigrationId;
    }


    /**
     * system服务压缩需要排除掉的路径：logs、versionupgrade及网关日志文件
     */
    public static String[] getE10ServerExcludePath(String installPath) {
        // No trailing separator is trimmed here, so '/opt/x/' yields '/opt/x//logs'.
        String[] arrResult = new String[]{
                installPath + File.separator + "logs",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log"
        };
        return arrResult;
    }

    /**
     * 通过exclude过滤路径，让迁移包小一点
     */
    public String[] getEmonitorExcludePath(String installPath) {
        //先判断最后是否为路径分隔符
        if (installPath.endsWith(File.separator)) {
            // Trimming one trailing separator keeps '/opt/em/' from producing '/opt/em//logs'.
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        String[] arrResult = new String[]{
                installPath + File.separator + "logs",
                installPath + File.separator + "bin" + File.separator + "runtime" + File.separator,
                installPath + File.separator + "bin" + File.separator + "weaver-editor-service",
                installPath + File.separator + "data" + File.separator,
                installPath + File.separator + "temp" + File.separator,
                installPath + File.separator + "docker" + File.separator,
                installPath + File.separator + "app" + File.separator + "data" + File.separator,
                installPath + File.separator + "mydata",
                installPath + File.separator + "mylog",
                installPath + File.separator + "ecology202",
                installPath + File.separator + "ecology",
                installPath + File.separator + "package" + File.separator + "ansible-e10-front",
                installPath + File.separator + "package" + File.separator + "ansible-elasticsearch",
                installPath + File.separator + "package" + File.separator + "ansible-kafka",
                installPath + File.separator + "package" + File.separator + "ansible-kibana",
                installPath + File.separator + "package" + File.separator + "ansible-logstash",
                installPath + File.separator + "package" + File.separator + "ansible-mongodb",
                installPath + File.separator + "package" + File.separator + "ansible-nacos",
                installPath + File.separator + "package" + File.separator + "ansible-nginx",
                installPath + File.separator + "package" + File.separator + "ansible-rabbitmq",
                installPath + File.separator + "package" + File.separator + "ansible-redis",
                installPath + File.separator + "package" + File.separator + "ansible-zookeeper",
                installPath + File.separator + "webapps_bak",
                installPath + File.separator + "versionupgrade",
                installPath + File.separator + "weaver-open-gateway.log",
                installPath + File.separator + "weaver-gateway.log",
                installPath + File.separator + "app" + File.separator + "download",
                installPath + File.separator + "app" + File.separator + "update"
        };
        return arrResult;
    }

    /**
     * 迁移导出：按服务类型决定是否打包以及打包方式
     *
     * @return true: 打包成功或无需打包 false: 打包失败
     */
    public boolean zipForMigration(String sourceFolder, String zipFilePath, String installPath) {
        //1、参数准备
        if (installPath.contains("zookeeper")) {
            if (!ZookeeperService.checkMasterNode(installPath)) {
                SystemMigrationLogger.info("当前zk并非主节点，不做数据备份");
                return true;
            }
            sourceFolder = installPath + File.separator + "data";
        }

        if (installPath.contains("mongodb")) {
            if (!ServiceUtil.isContainerServer("mongodb")) {
                SystemMigrationLogger.info("mongo数据的导出通过shell名，不直接备份文件");
                return true;
            }
        }

        // The match is case-sensitive, so a path spelled rabbitmq is not caught here.
        if (installPath.contains("rabbitMq")) {
            SystemMigrationLogger.info("rabbitMq没有持久化数据，不直接备份文件");
            return true;
        }

        if (installPath.contains("kafka")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }
        if (installPath.contains("redis")) {
            SystemMigrationLogger.info("kafka没有持久化数据，不直接备份文件");
            return true;
        }

        //前端nginx路径压缩build文件夹
        if (zipFilePath.contains("front") && new File(installPath + File.separator + "nginx" + File.separator + "build").exists()) {
            installPath = installPath + File.separator + "nginx" + File.separator + "build";
            sourceFolder = installPath;
        }

        //nginx或slb下的build文件夹使用linux命令打包
        if ((installPath.contains("nginx") && installPath.contains("build") ||
                installPath.contains("slb") && installPath.contains("build")) && !SystemUtils.IS_OS_WINDOWS) {
            boolean buildShellPackFlag = zipByLinuxCommand(sourceFolder, zipFilePath);
            if (buildShellPackFlag) {
                wsUtil.sendWsMessage("build打包成功，shell命令完成，正在进行其他服务打包，请等待...");
                return true;
            }
        }

        SystemMigrationLogger.info("linux命令打包nginx文件失败，开始使用java逻辑备份:" + installPath + "路径下文件");

        //2、zip打包开始
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            File sourceFile = new File(sourceFolder);
            //这里实际exclude用到了
            compressFolderV2(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
        } catch (Exception e) {
            SystemMigrationLogger.info("sourceFolder:" + sourceFolder + "//" + "installPath:" + installPath + "e.Exception:" + e.toString());
            e.printStackTrace();
            // A partly written archive is left at zipFilePath on failure.
            return false;
        }
        return true;
    }

    /**
     * 使用linux zip命令打zip包，需要系统确保zip命令存在
     *
     * @param sourceFolder 源文件夹路径（如 /data/build）
     * @param zipFilePath  ZIP包保存路径
     * @return true: 打包成功且文件非空 false: 失败
     */
    public boolean zipByLinuxCommand(String sourceFolder, String zipFilePath) {
        if (StringUtils.isEmpty(sourceFolder) || StringUtils.isEmpty(zipFilePath)) {
            SystemMigrationLogger.info("zipByLinuxCommand参数为空: sourceFolder=" + sourceFolder + ", zipFilePath=" + zipFilePath);
            return false;
        }

        File sourceDir = new File(sourceFolder);
        if (!sourceDir.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand源文件夹不存在: " + sourceFolder);
            return false;
        }
        if (!sourceDir.isDirectory()) {
            SystemMigrationLogger.info("zipByLinuxCommand源路径不是文件夹: " + sourceFolder);
            return false;
        }

        // 确保目标目录存在
        File zipFile = new File(zipFilePath);
        File parentDir = zipFile.getParentFile();
        // A bare file name has no parent; the archive then lands in the working directory.
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirsSuccess = parentDir.mkdirs();
            if (!mkdirsSuccess) {
                SystemMigrationLogger.info("zipByLinuxCommand创建目标目录失败: " + parentDir.getAbsolutePath());
                return false;
            }
        }

        // 检查 zip 命令是否存在
        String checkZipCmd = "which zip 2>/dev/null";
        String whichResult = XcShellUtils.doLinuxShellLocal(checkZipCmd);
        // which output goes nowhere on error, so an empty result means zip was not found.
        if (StringUtils.isEmpty(whichResult) || !whichResult.contains("zip")) {
            SystemMigrationLogger.info("zipByLinuxCommand系统未安装zip命令，检查结果: " + whichResult);
            return false;
        }

        //删除目标相同zip文件
        if (zipFile.exists()) {
            zipFile.delete();
        }

        // 获取父目录和文件夹名

        String sourceParent = sourceDir.getParent();
        String dirName = sourceDir.getName();

        // A source directly at the filesystem root has no parent, so no cd target can be built.
        if (sourceParent == null || sourceParent.isEmpty()) {
            SystemMigrationLogger.info("zipByLinuxCommand无法获取上级目录: sourceFolder=" + sourceFolder);
            return false;
        }

        // 构建打包命令，路径用单引号包裹，避免空格和特殊字符被shell解析
        String quotedParent = "'" + sourceParent.replace("'", "'\\''") + "'";
        String quotedZipPath = "'" + zipFilePath.replace("'", "'\\''") + "'";
        String quotedDirName = "'" + dirName.replace("'", "'\\''") + "'";
        // Changing into the parent and zipping only the folder name keeps entries relative, so
        // /data/build is stored under build/ rather than under its absolute path.
        String cmd = "cd " + quotedParent + " && zip -r " + quotedZipPath + " " + quotedDirName;
        SystemMigrationLogger.info("zipByLinuxCommand开始执行: " + cmd);

        try {
            String result = XcShellUtils.doLinuxShellLocal(cmd);
            SystemMigrationLogger.info("zipByLinuxCommand执行结果: " + result);
        } catch (Exception e) {
            SystemMigrationLogger.info("zipByLinuxCommand执行抛出异常: " + e.toString());
            return false;
        }

        // 验证打包结果：文件存在且大小大于0
        if (!zipFile.exists()) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件不存在: " + zipFilePath);
            return false;
        }
        if (zipFile.length() == 0) {
            SystemMigrationLogger.info("zipByLinuxCommand打包后文件大小为0，删除无效zip: " + zipFilePath);
            zipFile.delete();
            return false;
        }

        // Size is truncated to whole megabytes; an archive under 1 MB logs as 0MB.
        SystemMigrationLogger.info("zipByLinuxCommand打包成功, 文件大小: " + (zipFile.length() / 1024 / 1024) + "MB, 路径: " + zipFilePath);
        return true;
    }

}
