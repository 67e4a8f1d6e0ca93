package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class StartMigrationService {
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    public MigrationWsUtil wsUtil = null;

    private static boolean flag;
    public static String newDbIp;
    public static String newDbPort;
    private static String appProperties;
    private static String installProperties;
    private static String taskIdSql;

    /**
     * DockerMonitorMigration-更新mongodb 的ip 端口等和新一代后台的集群连接一致
     */
    public void handleEnvFileMomgo(File filePath) {
        Properties properties = PropUtil.getProperties(filePath);
        // Only keys already in the file whose value does not contain "null" are overwritten;
        // absent keys are never added. The file is saved once per mongodb record, so with several
        // records the last one's values win.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("mongodb");
        if (null != mapList && mapList.size()>0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip")+"";
                String port = mapObj.get("port")+"";
                String username = mapObj.get("username")+"";
                String password = mapObj.get("password")+"";
                if (null != properties.getProperty("env.weaver.im.mongodb.pwd") && !properties.getProperty("env.weaver.im.mongodb.pwd").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.pwd",password);
                }
                if (null != properties.getProperty("env.weaver.im.mongodb.ip") && !properties.getProperty("env.weaver.im.mongodb.ip").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.ip",ip);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.host") && !properties.getProperty("env.spring.data.mongodb.host").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.host",ip);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.addrs") && !properties.getProperty("env.spring.data.mongodb.addrs").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.addrs",ip+":"+port);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.password") && !properties.getProperty("env.spring.data.mongodb.password").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.password",password);
                }
                if (null != properties.getProperty("env.spring.data.mongodb.port") && !properties.getProperty("env.spring.data.mongodb.port").contains("null")) {
                    properties.setProperty("env.spring.data.mongodb.port",port);
                }
                if (null != properties.getProperty("env.weaver.im.mongodb.port") && !properties.getProperty("env.weaver.im.mongodb.port").contains("null")) {
                    properties.setProperty("env.weaver.im.mongodb.port",port);
                }
                SystemMigrationLogger.info("处理mongodb配置文件完成，保存文件");
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<>(properties));
            }
        }


    }


    /**
     * 移动前端包到相应目录
     */
    public boolean moveE10frontToBuild(String migrationPath) {
        if (PlatformConfigHelper.isXC()){
            String target = InstallConstant.ECOLOGY_PROJECT + File.separator + "build.zip";
            new File(target).getParentFile().mkdirs();
            File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles(f -> f.getName().contains("build_for_migration_only"));
            if (files != null && files.length > 1){
                // Only the sizes are compared. An existing build.zip of equal length counts as
                // already copied and is not overwritten.
                if (new File(target).exists() && new File(target).length() == files[0].length()){
                    return true;
                }
                XcUtils.copyFileAndRename(files[0].getAbsolutePath(),target);
                return true;
            }
        }
        // This also runs on XC when the transfer directory does not give enough matches. The first
        // entry in listing order that contains "e10-front" or equals "build.zip" is copied.
        // java.io.File gives no listing order, so when both exist either may be taken. Returns
        // false when the directory is missing, empty or has no match.
        File[] files = new File(migrationPath).listFiles();
        if (null != files && files.length > 0) {
            for (File fi : files) {

                if (fi.getName().contains("e10-front")) {
                    String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                    String projectPath = dir + File.separator + "project";
                    // mkdirs also creates missing parents. The second check covers an existing
                    // ecology directory that lacks project.
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到李四容器路径下ecology/project下结果:" + flag);
                    return flag;
                } else if (fi.getName().equals("build.zip")) {
                    String dir = EnvCheck.emonitorRootPath + File.separator + "ecology";
                    String projectPath = dir + File.separator + "project";
                    if (!new File(dir).exists() || !new File(dir).isDirectory()) {
                        new File(dir).mkdirs();
                        new File(projectPath).mkdirs();
                    }
                    if (!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
                        new File(projectPath).mkdirs();
                    }
                    boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath + File.separator + "build.zip");
                    SystemMigrationLogger.info("拷贝前端包到李四容器路径下ecology/project下结果:" + flag);
                    return flag;
                }
            }
        }
        return false;
    }


    /**
     * 根据生成的sourceip 文件，自动完成 connection_db 表的数据更新
     */
    public String handlerConnectionDBAuto(String migration_uuid) {
        String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceDatabaseIpMsg.txt";
        File file = new File(sourceDatabaseIpMsg);
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
            writeStringToFile("127.0.0.1:3306",sourceDatabaseIpMsg);
            SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
        }
        String sourceDBIpMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
        if (null == sourceDBIpMsg || sourceDBIpMsg.length() < 1) {
            SystemMigrationLogger.info("获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新");
            return "获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新";
        }
        // newDbIp and newDbPort are static, so once set they are shared by every instance and
        // later call, and migrationNewIpMsg is not asked again. Assigning public values from
        // outside this class also skips that lookup.
        if (StringUtils.isBlank(newDbIp) || StringUtils.isBlank(newDbPort)) {
            Map<String, String> newIpPortMap = migrationNewIpMsg(migration_uuid);
            if (newIpPortMap != null) {
                String ip = newIpPortMap.get("ip");
                String port = newIpPortMap.get("port");
                newDbIp = ip;
                newDbPort = port;
            }
        }
        if (newDbIp == null || newDbIp.length() < 1 || newDbPort == null || newDbPort.length() < 1) {
            SystemMigrationLogger.info("获取不到新数据库地址，无法自动完成connection_db数据更新");
            return "获取不到新数据库地址，无法自动完成connection_db数据更新";
        }
        String sourceIp = sourceDBIpMsg.split(":")[0];
        String updateSql = "update connection_db set ip = ?,port = ? where ip = ?";
        jdbcTemplate.update(updateSql, newDbIp, newDbPort, sourceIp);
        return "success";
    }

    /**
     * The whole file is replaced, not appended to. Errors are only logged, so callers carry on as
     * if the write succeeded.
     */
    private static void writeStringToFile(String messageDb,String sourceIpFilePath) {
        if (new File(sourceIpFilePath).exists()) {
            new File(sourceIpFilePath).delete();
        }
        try {
            File file = new File(sourceIpFilePath);
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(messageDb);
            bw.close();// 关闭输入输出流
            SystemMigrationLogger.info("持久化" + messageDb + "成功");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("持久化" + messageDb + "到" + sourceIpFilePath + "文件失败：" + e.toString());
        }
    }




    /**
     * install.properties文件userJdk 替换为usejdk
     */
    public void fixUserJdk() {
        // This local path hides the static field of the same name, so this method always edits the
        // file under package/config.
        String  installProperties = EnvCheck.emonitorRootPath + File.separator + "package" + File.separator + "config" + File.separator + "install.properties";
        File file = new File(installProperties);
        if (file.exists() && file.isFile()) {
            String content = ZookeeperService.readFileToString(installProperties);
            if(content.contains("userJdk")){
                // replaceAll reads its first argument as a regex. "userJdk" has no special
                // characters, so every exact, case-sensitive occurrence is replaced.
                content = content.replaceAll("userJdk","usejdk");
                writeStringToFile(content,installProperties);
                SystemMigrationLogger.info("install.properties文件userJdk替换为usejdk成功");
            }
        } else {
            SystemMigrationLogger.info("install.properties文件不存在，无法进行userJdk替换");
            // Elsewhere in this class, level 4 goes with failure messages, 2 with completion and 0
            // with progress.
            showMsg("核心文件e-monitor/package/config/install.properties文件不存在,暂停迁移",4);
        }
    }

    /**
     * 安装周边
     * 迁移安装周边
     */
    public boolean dockerMonitorMigrationInstallAround(String taskId) {
        try {
            wsUtil.sendWsMessage("开始安装周边服务", 0);
            SystemMigrationLogger.info("调用周边安装时传入的taskId:" + taskId);
            Thread.sleep(2000);
            wsUtil.sendWsMessage("正在安装周边服务"+"请等待，大约需要5-30分钟....", 0);
            boolean aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
            if (aroundFlag) {
                wsUtil.sendWsMessage("周边服务安装完成", 2);
            } else {
                wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
            }
            // This runs whether the install succeeded or failed; any exception in this block is
            // logged and not rethrown.
            MigrationServerMpper.updateMigrationServerMachineDbId();
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("dockerMonitorMigrationInstallAround异常:" + e.toString());
        }
        return false;
    }

    //retryDockerMonitorMigrationInstallAround重试周边安装  需要前一次状态为5，重试之前先重置状态为 0 再安装周边服务
    public boolean retryDockerMonitorMigrationInstallAround(String taskId) {
        //重试再次修改ansible配置
        String res = fixAnsibleConfig();
        // A failed config fix is reported, but the retry still goes on.
        if(!res.equals("success")){
            wsUtil.sendWsMessage(res,4);
        }

        // Only rows left in status 5 by the earlier attempt are reset to 0; rows in any other
        // status are kept. The logged text only mirrors the statement, while the update binds
        // taskId as a parameter.
        String updateServerMachine_sql = "update server_machine set status = 0 where task_id =? and status = 5";
        jdbcTemplate.update(updateServerMachine_sql,new Object[]{taskId});
        SystemMigrationLogger.info("updateServerMachine_sql:" + "update server_machine set status = 0 where task_id =" + "'"+taskId+"'"+" and status = 5");
        wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待，大约需要5-30分钟.....", 0);
        boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
        MigrationServerMpper.updateMigrationServerMachineDbId();
        if (flagRetry) {
            wsUtil.sendWsMessage("周边服务安装完成", 2);
            return true;
        }else{
            wsUtil.sendWsMessage("周边服务安装失败，请联系张三，李四（非上班时间直接拨打值班电话 400-000-0000）处理周边安装失败的问题后继续", 4);
            return false;
        }
    }


    //修复配置  app.properties  withAnsible为 0  install.properties  aroundContainer 为 1
    public static String fixAnsibleConfig() {
        // app.properties is handled first. If it is missing, install.properties is left untouched.
        // If only install.properties is missing, the app.properties change stays in place.
        File appPropertiesFile = new File(appProperties);
        if (appPropertiesFile.exists() && appPropertiesFile.isFile()) {
            Properties appProperties = PropUtil.getProperties(appPropertiesFile);
            appProperties.setProperty("withAnsible","0");
            PropUtil.putSafeObjectProperties(appPropertiesFile.getAbsolutePath(), new HashMap<>(appProperties));
            SystemMigrationLogger.info("app.properties文件ansbile配置修改成功");
        } else {
            SystemMigrationLogger.info("app.properties文件不存在，无法进行ansbile配置修改，请联系管理员");
            return "app.properties文件不存在，无法进行ansbile配置修改，请联系管理员";
        }
        File installFile = new File(installProperties);
        if (installFile.exists() && installFile.isFile()) {
            Properties installProperties = PropUtil.getProperties(installFile);
            installProperties.setProperty("aroundContainer","1");
            PropUtil.putSafeObjectProperties(installFile.getAbsolutePath(), new HashMap<>(installProperties));
            SystemMigrationLogger.info("install.properties文件aroundContainer配置修改成功");
            return "success";
        } else {
            SystemMigrationLogger.info("install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员");
            return "install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员";
        }
    }


    //周边服务安装后20600端口问题、mongo索引修复处理
    public String fixAroundAfterInstallForMongoIndex() {
        // Only the task_id of the first returned row is used.
        List<Map<String, Object>> taskIdList = jdbcTemplate.queryForList(taskIdSql);
        if (taskIdList.size() < 1) {
            SystemMigrationLogger.info("获取不到task_id信息,无法进行mongodb索引修复，请联系王五");
            return "获取不到task_id信息,无法进行mongodb索引修复，请联系王五";
        }
        String taskId = (String) taskIdList.get(0).get("task_id");
        if (null == taskId || taskId.length() < 1) {
            SystemMigrationLogger.info("获取不到task_id信息taskId:" + taskId);
            return "获取不到task_id信息,无法进行mongodb索引修复，请联系王五";
        }
        // The install call's outcome only reaches the log; the method returns "success" either
        // way.
        boolean flag = new InstallBaseService().afterAroundInstall(taskId);
        SystemMigrationLogger.info("调用安装接口，处理20600端口问题以及mongodb索引创建是否成功:" + flag);
        return "success";
    }

    /**
     * 解压tools.zip和镜像包
     */
    public boolean unzipTollsAndImages() {
        // In no-check mode nothing is unzipped, and the step still reports success.
        if (EnvCheck.dontCheckMigrationTools()){
            SystemMigrationLogger.info("不检测tools.zip模式，也就无需自动解压" );
            return true;
        }

        // The root path is joined with no separator, so it must already end with one.
        String toolsZip = EnvCheck.emonitorRootPath + "ecology"  + File.separator + "tools.zip";
        wsUtil.sendWsMessage("开始解压e-monitor/ecology/tools.zip", 0);
        // -o overwrites existing files without prompting, so repeating this step does not stop at
        // a prompt.
        String unzipCmdShell = "unzip  -o " + toolsZip + "   -d " + EnvCheck.emonitorRootPath+ "ecology/";
        //开始解压
        try {
            SystemMigrationLogger.info("执行shell:"+unzipCmdShell);
            UtilShell.getInstance().doLinuxShellByJava(unzipCmdShell,0L,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("解压tools.zip异常，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）排查", 0);
            return false;
        }

        String imagesFile = EnvCheck.emonitorRootPath + "package" + File.separator + "images-x86.zip";
        // The architecture comes from the machine record with this fixed id. Any value not
        // containing "x86_64", such as "aarch64", selects images-arm.zip.
        String ip = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").getIp();
        String arch = MiddlewareContext.getArch(ip).trim();
        if (!arch.contains("x86_64")) {
            imagesFile = EnvCheck.emonitorRootPath + "package" + File.separator + "images-arm.zip";
        }

        wsUtil.sendWsMessage("解压tools.zip完成，开始解压" + imagesFile, 0);
        unzipCmdShell = "unzip -o " + imagesFile + "  -d " + EnvCheck.emonitorRootPath + "package/";
        //开始解压
        try {
            SystemMigrationLogger.info("执行shell:" + unzipCmdShell);
            UtilShell.getInstance().doLinuxShellByJava(unzipCmdShell,0L,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("解压" + imagesFile + "异常，请联系王五，赵六（非上班时间直接拨打值班电话 400-000-0000）排查", 0);
            return false;
        }
        wsUtil.sendWsMessage("解压"+imagesFile+"完成",0);
        return true;
    }
}
