package weaver.monitor.rule.common.ui.systemMigration.services;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class StartMigrationService {

    /**
     * Looked up once when the class loads, so the Spring context must already be running before
     * this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Static and shared by every instance; it has to be filled before renameMigrationTable runs.
     */
    public static List<String> bakTableList = new ArrayList<>();

    private static boolean flag;

    public MigrationWsUtil wsUtil = null;

    /**
     * Returns a message for the UI instead of a flag. It stops at the first machine that fails, so
     * earlier machines keep the copied zip; an empty nginx list still reports completion.
     */
    public String sendNginxCongfigZip(String migration_uuid) {
        String nginxConfZip = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "sourceNnginxConfig.zip";
        if (!new File(nginxConfZip).exists()) {
            SystemMigrationLogger.info("源环境打包出来的nginx配置文件不存在，无法分发");
            return "源环境打包出来的nginx配置文件不存在，无法分发";
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        if (infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                String ip = info.getMachineInfo().getIp();
                String installPath = info.getInstallPath();
                // For this fixed machine id the zip is copied on the file system; all other
                // machines receive it over HTTP into the nginx install path.
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())) {
                    boolean flag = FileUtil.copyFileUsingFileChannels(nginxConfZip, installPath + File.separator + "sourceNnginxConfig.zip");
                    SystemMigrationLogger.info("sendNginxCongfigZip--->复制文件到nginx目录:" + flag);
                    if (!flag) {
                        return "复制文件到nginx目录失败，请联系管理员处理";
                    }
                } else {
                    List<String> uploadList = new ArrayList<>();
                    uploadList.add(nginxConfZip);
                    SystemMigrationLogger.info("开始向代理节点传输迁移包：" + nginxConfZip + "//installPath:" + installPath);
                    String resp = HttpClient.postUpdateSecurity(ip, false, installPath, uploadList);
                    SystemMigrationLogger.info("sendNginxCongfigZip--->传输sendNginxCongfigZip包结果resp:" + resp);
                    boolean result = parseRs(resp);
                    SystemMigrationLogger.info("传输补丁包返回值:" + result);
                    if (!result) {
                        SystemMigrationLogger.info("传输文件失败，请联系管理员处理：" + nginxConfZip);
                        return "传输文件失败，请联系管理员处理：" + nginxConfZip;
                    }
                }
                SystemMigrationLogger.info("源环境打包出来的nginx配置文件分发成功");
            }
        }
        return "分发完成";
    }

    /**
     * 关闭nacos的鉴权
     *
     * @return
     */
    public boolean closeNacosAuth() {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        if (infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "conf" + File.separator + "application.properties";
                //当前服务器安装的nacos服务 info
                if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)) {
                    File file = new File(appProFilePath);
                    if (!file.exists()) {
                        SystemMigrationLogger.info("nacos配置文件不存在，无法关闭nacos的鉴权");
                        return false;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("nacos.core.auth.caching.enabled", "false");
                    properties.setProperty("nacos.core.auth.enabled", "false");
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
                    // nacos is stopped and started again so it reads the changed properties file.
                    boolean closeFlag = closeServer(info);
                    if (closeFlag) {
                        SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                        boolean flag = new ZipFolderService().startServer(info);
                        if (flag) {
                            SystemMigrationLogger.info("启动nacos服务成功");
                        } else {
                            SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                            wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
                            SystemMigrationLogger.info("关闭nacos的鉴权成功");
                        }
                    } else {
                        SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                        wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);
                    }
                    return true;
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    // 360 * 60 * 1000 is 21,600,000; read as milliseconds that is six hours.
                    String respon = HttpClient.doPostSecurity("closeNacosAuthByMigration", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 360 * 60 * 1000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Only status "1" counts as success; a body that fastjson cannot turn into an
                    // object, a missing status or any other value returns false.
                    if (null != jsonObject && null != jsonObject.getString("status")) {
                        if ("1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("关闭nacos的鉴权成功，开始重启nacos服务");
                            boolean closeFlag = closeServer(info);
                            if (closeFlag) {
                                SystemMigrationLogger.info("停止nacos服务成功，开始启动nacos服务");
                                boolean flag = new ZipFolderService().startServer(info);
                                if (flag) {
                                    SystemMigrationLogger.info("启动nacos服务成功");
                                } else {
                                    SystemMigrationLogger.info("启动nacos服务失败，请联系管理员处理");
                                    wsUtil.sendWsMessage("启动nacos服务失败，请联系管理员处理", 0);
                                    SystemMigrationLogger.info("关闭nacos的鉴权成功");
                                }
                            } else {
                                SystemMigrationLogger.info("停止nacos服务失败，请联系管理员处理");
                                wsUtil.sendWsMessage("停止nacos服务失败，请联系管理员处理", 0);
                            }
                            return true;
                        }
                    }
                    SystemMigrationLogger.info("关闭nacos的鉴权失败，原因:"
                            + (null == jsonObject ? null : jsonObject.getString("message")));
                    return false;
                }
            }
        }
        return false;
    }

    public boolean closeServer(ServerInfo info) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", info.getId());
        boolean restartRes = false;
        try {
            // Any exception is logged and reported as a failed stop.
            restartRes = ServerAction.getInstance().stopServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:" + e.toString());
        }
        return restartRes;
    }

    /**
     * 修改被关闭的服务的db_id
     *
     * @return
     */
    private boolean serverNameDBidHandler() {
        // With no saved name-to-db_id map, no row is changed and false is returned.
        if (!new File(ZipFolderService.SERVERNAME_DBID_MAP).exists()) {
            return false;
        }
        JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            String s = XcUtils.readContent2String(ZipFolderService.SERVERNAME_DBID_MAP);
            HashMap serverNameDbidMap = (HashMap) JSONUtil.toBean(s, HashMap.class);
            List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
            // Machines whose server name is absent from the map keep their current db_id.
            for (ServerMachine serverMachine : allInUse) {
                String serverName = serverMachine.getServerName();
                Object dbid = serverNameDbidMap.get(serverName);
                if (dbid == null) {
                    continue;
                }
                jdbcTemplate.update("update server_machine set db_id = ? where id = ?", dbid, serverMachine.getId());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("xcMigation", "", "db_id替换异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * 获取迁移目标环境的迁移状态，失败时返回需要继续执行的步骤
     *
     * @return
     */
    public String getMigrationStatus() {


        MigrationResult result = MigrationResult.get();

        // Steps are checked in a fixed order (around services, then microservices, then nacos
        // config), and only the first unfinished one is reported.
        if (!result.isSuccess()) {
            if (!result.getAround()) {
                String taskId = result.getTaskId();
                // Rows whose status is not 4 are counted as not yet installed, the same rule
                // installAroundSucc uses.
                String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
                List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);

                List<Object> server_machine = maps.stream().map(m -> m.get("server_name")).collect(Collectors.toList());
                return "继续安装周边服务" + server_machine;
            } else if (!result.getServer()) {
                return "微服务迁移失败，继续迁移安装";
            } else if (!result.getConfig()) {
                return "nacos配置导入失败，继续导入";
            }
        }

        return "迁移成功";
    }


    private boolean fixDbConfig(String taskId) {
        // Non-XC platforms skip this step and count it as done.
        if (PlatformConfigHelper.isNotXC()) {
            return true;
        }
        try {
            showMsg("开始处理数据库连接串信息");
            InstallMicroService installMicroService = new InstallMicroService();
            boolean updatenacos = installMicroService.updatenacos(taskId);
            if (!updatenacos)
                return true;

            showMsg("迁移数据库配置失败");
            return false;

        } catch (Exception e) {
            showMsg("跳过 迁移数据库配置失败" + e.getMessage());
            return false;
        } finally {
            // Sent on every path, including after an exception.
            showMsg("处理数据库连接串信息结束");
        }

    }


    private boolean fixBuild() {
        try {
            // Only an around-container environment on XC without services tomcat does this
            // restore; every other case returns false.
            if (!EnvHelper.isAroundContainer()) {
                return false;
            }

            if (PlatformConfigHelper.isXC() && !PlatformConfigHelper.isServicesTomcat()) {


                showMsg("开始恢复容器周边nginx的build文件");

                Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName("nginx");
                if (serverMapByName == null) {
                    showMsg("未查询到容器周边nginx");
                    return false;
                }

                String installPath = (String) serverMapByName.get("installPath");
                String machineIdByName = (String) serverMapByName.get("machineId");
                String ip = (String) serverMapByName.get("ip");

                if (StringUtils.isBlank(installPath)) {
                    showMsg("容器周边nginx安装目录为空");
                    return false;
                }

                File[] files = new File(InstallConstant.TRANSFER_DIR).listFiles(f -> f.getName().contains("build_for_migration_only"));

                if (files == null || files.length == 0) {
                    showMsg(InstallConstant.TRANSFER_DIR + "未找到build文件");
                    return false;
                }

                // listFiles gives no fixed order, so with several matching build files the one
                // picked is not defined.
                File build = files[0];
                String zipName = build.getName();
                String remoteFilePath = installPath + "/" + zipName;
                XcShellUtils.sendFileRemote(ip, build.getAbsolutePath(), installPath);
                // unzip -o overwrites existing files in the nginx directory without asking.
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";unzip -o " + zipName);
                showMsg("容器周边nginx解压build文件结果" + result.isSuccess());
                return result.isSuccess();
            }

            return false;
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", XcUtils.getExceptionString(e));
            showMsg("fixBuild 异常 " + e.getMessage());
            return false;
        }
    }


    private boolean makeImages(String taskId) {
        boolean succ = false;
        try {
            boolean allContainer = EnvHelper.isAllContainer();
            // Outside an all-container environment nothing runs and false is returned.
            if (allContainer) {

                // The task is marked as container before docker is installed, so the mark stays
                // even if the install fails.
                updatecontainer(taskId);

                showMsg("开始安装docker");
                succ = new InstallContainerService().installDocker(taskId);
                showMsg("安装docker结果" + succ);
            }
        } catch (Exception e) {
            showMsg("执行makeImages异常" + XcUtils.getExceptionString(e));
        }

        return succ;
    }


    public void updatecontainer(String taskId) {
        // Only undeleted rows of this task are changed.
        String sql = "update server_install_task  set container=1  where deleted = 0 and task_id = ?";
        jdbcTemplate.update(sql,
                taskId);
    }


    /**
     * 判断本次迁移的周边服务是否全部安装成功
     *
     * @param taskId
     * @return
     */
    private boolean installAroundSucc(String taskId) {
        // True when no around-service row of the task is unfinished, which includes a task with no
        // around-service rows at all.
        String sql = "SELECT * FROM server_machine where server_type= 'around_server' and  deleted =0 and status<>4 and task_id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return CollectionUtils.isEmpty(maps);
    }


    /**
     * 判断迁移的nacos是否运行中
     *
     * @return
     */
    private boolean isNacosAlive() {
        List<Map<String, Object>> list = AroundServerManager.getInstance().queryByType("nacos");
        if (CollectionUtils.isEmpty(list)) {
            showMsg("around_server表中未查询到数据");
            return false;
        }
        // Only the first nacos row is checked. The port is read through toString, so it may be
        // stored as a number or as text, but a null port throws.
        Map<String, Object> dataMap = list.get(0);
        Object ip = dataMap.get("ip");
        Object port = dataMap.get("port");

        return XcUtils.isPortUsing((String) ip, Integer.parseInt(port.toString()));

    }


    private static String check_migration_table_sql;

    /**
     * 判断是否有migration后缀的表
     *
     * @return 是：返回true，全部不存在对应的表：返回false
     */
    public static boolean checkHaveMigrationTable() {
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList(check_migration_table_sql);
            if (null == list || list.size() <= 0) {
                return false;
            }
            int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
            if (totalNum < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 确认是不是源环境，正常情况下是判断不出来的，但是存在迁移完成了，但是没有关闭迁移服务的情况，可以通过uuidFile.txt，EnvIp_ 这些判断
     *
     * @return 源环境返回true，其他环境返回false
     */
    public static boolean clearDataCheckIsSource() {
        if (new File(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt").exists() &&
                new File(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt").isFile()) {
            String envMasterIpPath = ZipFolderService.MIGRATION_DIR;
            File[] files = new File(envMasterIpPath).listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    if (file.isFile() && file.getName().contains("EnvIp_")) {
                        String ips = ZookeeperService.readFileToString(file.getAbsolutePath());
                        List<String> list = IPUtil.getInnerIps();
                        if (list.size() > 0) {
                            for (String ip : list) {
                                if (ips.contains(ip)) {
                                    SystemMigrationLogger.info("ips:" + ips);
                                    SystemMigrationLogger.info("当前ip:" + ip);
                                    SystemMigrationLogger.info("检测到当前环境就是源环境，禁止执行curl命令");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            SystemMigrationLogger.info("找不到迁移的uuidFile.txt文件");
            return true;
        }
    }

    public static boolean checkHastabl(String tableName) {
        // The count query succeeds on any existing table, even an empty one, and throws on a
        // missing one, so true in effect means the table exists.
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select count(1) as totalNum from " + tableName);
            if (null == list || list.size() <= 0) {
                return false;
            }
            int totalNum = Integer.parseInt(list.get(0).get("totalNum") + "");
            if (totalNum < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The uuid is pasted straight into a DDL statement, so it must contain only letters, digits,
     * underscore or dollar sign; anything else, or null, skips every rename.
     */
    public static void renameMigrationTable(String migrationUuid) {
        try {
            if (migrationUuid == null || !migrationUuid.matches("[0-9A-Za-z_$]+")) {
                SystemMigrationLogger.info("迁移标识不是合法的表名后缀，跳过重命名:" + migrationUuid);
                return;
            }
            // Only tables listed in bakTableList are touched, so an empty list renames nothing.
            for (String table : bakTableList) {
                String bakTableName = table + "_migration";
                if (checkHastabl(bakTableName)) {
                    SystemMigrationLogger.info("已有该表，重命名" + bakTableName);
                    // Each "<table>_migration" becomes "<table>_migration_<uuid>"; with table
                    // "user" and uuid "ab12" that gives user_migration_ab12. The first exception
                    // stops the remaining renames.
                    String renmaeSql = "rename table " + bakTableName + " to " + bakTableName + "_" + migrationUuid;
                    jdbcTemplate.execute(renmaeSql);
                    SystemMigrationLogger.info("重命名语句执行成功:" + renmaeSql);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移打包服务renameMigrationTable抛出异常:" + e.toString());
        }
    }

}
