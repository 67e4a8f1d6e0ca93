/*
 * Installs migrated microservices on target machines and records progress so that a failed run can
 * resume. install reads the migration uuid and reloads the saved plan, leaving out services
 * already at status 4. It then takes each service through four stages: send, install,
 * memory/port/version and database. Each stage flag is saved through saveInstallResult, and
 * weaver-im and weaver-im-leveldb are handled after the main loop. migrateNode and extensionNode
 * share one flow for node changes: repackage, send, install and adjust services, then update
 * server_machine, start the services and report through showExtenMsg. modifyStandAloneConfig
 * rewrites discovery addresses in remote JVM settings.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.MigrationInstallResult;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Extends MigrationE10Service, whose jdbcTemplate, wsUtil, showMsg, checkResult,
 * prepareInstallPacket and handleRobotNodeWeaverImMsg are used here. Each instance carries one
 * piece of state: the page that node-migration progress is pushed to.
 */
public class MigrationInstallService extends MigrationE10Service {

    /**
     * Target page for showExtenMsg. It starts empty and is set only at the start of migrateNode
     * and extensionNode. install reports through showMsg and never reads it. While it is empty,
     * showExtenMsg drops each message and logs a fixed note instead.
     */
    private String extendMsgTargetPage = "";

    /**
     * Hands the WebSocket helper to the superclass; install uses it as wsUtil for the agent
     * connectivity failure message.
     */
    public MigrationInstallService(MigrationWsUtil wsUtilInput) {
        super(wsUtilInput);
    }

    /**
     * Adds no setup of its own beyond the superclass's no-argument constructor.
     */
    public MigrationInstallService() {
    }

    /**
     * Pushes one progress line to the page in extendMsgTargetPage, then writes it to both the
     * transfer and xcMigation logs. The emptiness check comes first, so with no page set the text
     * is neither sent nor logged.
     */
    public void showExtenMsg(String content) {
        if (StringUtils.isEmpty( extendMsgTargetPage)) {
            LogUtil.writeLog("xcMigation", "", "ws 消息页面标识为空");
            return;
        }
        WebSocketBody webSocketBody = new WebSocketBody();
        webSocketBody.setContent(content);

        new WebSocketSender().send(webSocketBody, extendMsgTargetPage);

        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);
    }


    /**
     * Reports true as soon as any in-use server machine row is named "E10" or "weaver-allinone",
     * and false for an empty list. Callers map the answer to DeployEnum.STANDALONE or
     * DeployEnum.MICRO.
     */
    public Boolean isStandAlone() {
        List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
        boolean anyMatch = allInUse
                .stream()
                .anyMatch(s -> StringUtils.equals(s.getServerName(), "E10") || StringUtils.equals(s.getServerName(), "weaver-allinone"));
        return anyMatch;
    }


    /**
     * Treats install-script output as success when the text contains "true" anywhere, so output
     * holding {"status":"true"} passes. A null result throws NullPointerException; migrateNode and
     * extensionNode catch that and report a failed check.
     */
    public Boolean checkInstallResult(String result) {
        return result.contains("true");
    }


    /**
     * Runs the resumable install for one migration task. Returns true only when every planned
     * service finished all of its stages. It is synchronized, so two calls on the same instance
     * queue rather than interleave. An empty taskId stops at once with false.
     */
    public synchronized boolean install(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            showMsg("已有迁移任务,请等待上次迁移完成", 1);
            return false;
        }
        // The uuid persisted in uuidFile.txt names the per-migration folder under MIGRATION_DIR,
        // which holds installPlanList.info and migrationInstall.info. Without it neither the plan
        // nor the stage records can be found, so the run stops here.
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        if (StringUtils.isEmpty(migration_uuid)) {
            showMsg("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
            return false;
        }

        // The agent connectivity check runs before any file is touched. On failure the run ends
        // with false and a message sent through wsUtil.
        if (!EnvCheck.checkRobotStatus()) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return false;
        }

        try {
            // The inherited prepareInstallPacket runs only when the target is not "tomcat". The
            // tomcat target instead ships an archive from ECOLOGY_TOOLS for each service in the
            // install stage below.
            if (!StringUtils.equals(PlatformConfigHelper.migrationTarget, "tomcat")) {
                prepareInstallPacket();
            }
            // 获取安装计划
            List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
            // The cached plan in MigrationService.distributeEntities is only logged. The next line
            // replaces it with the plan read from the per-migration file, filtered to services not
            // yet at status 4.
            LogUtil.writeLog("xcMigation", "", "缓存中的安装计划" + ((MigrationService.distributeEntities == null) ? "null" : JSONUtil.toJsonPrettyStr(distributeEntities)));
            // getInstallPlan returns null off the XC platform, when the plan file is missing, or
            // on a read error. The stream calls below then throw, and the catch at the end of this
            // method turns that into a failure message and false.
            distributeEntities = getInstallPlan(taskId, migration_uuid);
            LogUtil.writeLog("xcMigation", "", "计划安装任务");
            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            // 保存安装计划到文件
            saveInstallPlan(msg, migration_uuid);

            // 通过ip映射、大文件列表
            Map<String, List<MigrationDistributeEntity>> installPlan = distributeEntities.stream().collect(Collectors.groupingBy(d -> d.getIp()));

            ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
            // Indexes transfer results by package name; when two results share a name the first
            // one wins. The main loop looks services up by the last segment of their old install
            // path.
            Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
            LogUtil.writeLog("xcMigation", "", "transferInfoMap   " + JSONUtil.toJsonPrettyStr(transferInfoMap));
            // Both IM lists are taken from the plan before the main loop runs. The main loop skips
            // these names, and the two loops after it install them.
            List<MigrationDistributeEntity> imInstallPlan = distributeEntities.stream().filter(e -> "weaver-im".equals(e.getServerName())).collect(Collectors.toList());
            List<MigrationDistributeEntity> imLeveldbInstallPlan = distributeEntities.stream().filter(e -> "weaver-im-leveldb".equals(e.getServerName())).collect(Collectors.toList());

            // Both flags are computed once for the whole run. migTomcat switches packaging, the
            // install command and the memory/port edit to their tomcat variants. standAlone picks
            // the deploy mode passed to setConfig.
            boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget);

            boolean standAlone = isStandAlone();
            // 开始迁移
            for (int i = 0; i < distributeEntities.size(); i++) {
                MigrationDistributeEntity distributeEntity = distributeEntities.get(i);
                // Progress counts over the whole plan, including the IM entries skipped below.
                // With 5 entries, the messages run from 1 of 5 to 5 of 5.
                showMsg("共迁移" + distributeEntities.size() + "个服务,当前迁移第" + (i + 1) + "个服务");
                // 服务基本信息
                String ip = distributeEntity.getIp();
                String lastInstallPath = distributeEntity.getLastInstallPath();
                String installPath = distributeEntity.getInstallPath();
                String xmx = distributeEntity.getLastXmx();
                String port = distributeEntity.getPort();
                String serverName = distributeEntity.getServerName();
                // 从持久化文件读取各节点每个微服务是否安装过
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                // E10 always gets an 8550 heap, whatever the plan's last Xmx says. The value later
                // becomes "8550m" on the tomcat path, or 8550 passed to the memory script.
                if ("E10".equals(serverName)) {
                    xmx = "8550";
                }
                if ("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                    showMsg(serverName + "跳过，单独处理");
                    continue;
                }
                // Fetches, or creates and persists, the stage record for this ip and name. Null
                // means the record file could not be read or written, and the run stops rather
                // than reinstalling without a record.
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                // 读取失败时报错退出
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverName));
                    return false;
                }
                // 安装结果已经全部校验通过，跳过安装
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverName));
                    continue;
                }

                // The four flags gate the stages below in order: send package, install,
                // memory/port/version edit, database update. Each stage saves its flag before the
                // next one is tried, so a rerun repeats only the stages still false.
                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                // The gateway and open-gateway entries on the same ip supply the ports handed to
                // setConfig. When the plan has no such entry on this ip, or its port is null, the
                // port stays "1".
                Optional<MigrationDistributeEntity> weaverOpenGateway = distributeEntities.stream()
                        .filter(m -> StringUtils.equals(m.getServerName(), "weaver-open-gateway")
                                &&
                                StringUtils.equals(m.getIp(), ip)
                        )
                        .findFirst();
                Optional<MigrationDistributeEntity> weaverGateway = distributeEntities.stream()
                        .filter(m -> StringUtils.equals(m.getServerName(), "weaver-gateway")
                                &&
                                StringUtils.equals(m.getIp(), ip)
                        )
                        .findFirst();
                String openGatewayPort = "1";
                if (weaverOpenGateway.isPresent() && weaverOpenGateway.get().getPort() != null) {
                    openGatewayPort = weaverOpenGateway.get().getPort();
                }
                String gatewayPort = "1";
                if (weaverGateway.isPresent() && weaverGateway.get().getPort() != null) {
                    gatewayPort = weaverGateway.get().getPort();
                }

                // 机器信息
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

                // Remote staging directory where packages, support files and the install script
                // meet. For example, a monitor dir /opt/mon gives /opt/mon/package/xcMigration/
                // followed by InstallConstant.TOMCAT.
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;

                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                if (transferInfo == null) {
                    showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                    return false;
                }
                // 传输路径
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                String transferDir = Paths.get(serverPathInEmonitor).getParent().toString();

                // 升级信息文件
                String versionPath = transferDir + "/version.zip";
                String appFileName = "";
                String warName = transferInfo.getName();

                // 应用包文件
                if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                    appFileName = warName + ".jar";
                } else {
                    appFileName = warName + ".war";
                }
                String warPath = transferDir + "/" + appFileName;

                // Send stage. The local repackaging commands run first, so that warPath exists
                // before it is sent.
                if (!sendResult) {
                    showMsg(String.format("开始准备[%s]安装包%s", ip, serverName));
                    // 未获取到传输信息
                    if (transferInfo == null) {
                        showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                        return false;
                    }

                    // 处理成xxx.war/jar和version.zip
                    // 打包jar、version包
                    if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                        List<String> prepare = Arrays.asList("cd " + transferDir + ";unzip -o " + appFileName + ".zip -d app;",
                                "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "y|mv " + transferDir + "/app/version.zip " + transferDir,
                                "y|mv " + transferDir + "/app/" + appFileName + " " + transferDir);
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    } else {
                        // weaver-im、weaver-im-leveldb 在后面单独处理
                        if ("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                            showMsg(serverName + "跳过，单独处理");
                            continue;
                        }
                        // Other services arrive as webapps.zip. After unzipping, version.zip is
                        // built the same way and the contents of webapps/ROOT are zipped into the
                        // war. Both files are then moved into transferDir, and app is removed
                        // afterwards.
                        List<String> prepare = Arrays.asList("cd " + transferDir + ";unzip -o webapps.zip -d app;",
                                "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "cd " + transferDir + "/app/webapps/ROOT;zip -r " + appFileName + " *;",
                                "y|mv " + transferDir + "/app/version.zip " + transferDir,
                                "y|mv " + transferDir + "/app/webapps/ROOT/" + appFileName + " " + transferDir,
                                "rm -rf " + transferDir + "/app");
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    }

                    // The send call's own result is not used. Success is judged by whether the
                    // file now exists in the remote staging directory. That flag is saved before
                    // any early return, so a rerun resends only when it was false.
                    XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                    boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                    showMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, sendSucc));
                    migrationInstallResult.setSendResult(sendSucc);
                    saveInstallResult(migrationInstallResult);
                    if (!sendSucc) {
                        showMsg(String.format("发送应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                } else {
                    showMsg(String.format("已经发送应用包[%s]到[%s],无需重复发送", serverFileName, ip));
                }

                // e10应用安装到 e10
                if (!EnvHelper.isAllContainer()) {
                    installPath = installPath.contains(ServerNameUtil.getServerNameByIndex(0)) ?
                            installPath : XcUtils.beautyPath(installPath + "/" + ServerNameUtil.getServerNameByIndex(0));
                }
                String machineId = machineInfo.getId();
                // Install stage: stage the runtime, write the install configuration, run the
                // install script and judge its output.
                if (!installResult) {
                    // 是否是单机模式
                    String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();
                    showMsg("部署环境模式:" + deploy);

                    if (migTomcat) {
                        // Takes the first file in ECOLOGY_TOOLS whose name contains apache-tomcat.
                        // File.listFiles gives no ordering guarantee, so with several matches any
                        // of them may be chosen. No match, or a null listing, stops the run.
                        File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
                        File file = (tomcatFiles == null || tomcatFiles.length == 0) ? null : tomcatFiles[0];
                        if (file != null) {
                            XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), doInstallPath);
                            // unzip -j drops the archive's directory structure, so its files land
                            // directly in the staging directory. On ARM hosts a 7zzs binary is
                            // also shipped and made executable. The success test below looks for
                            // the shell error that 7zzs gives when it cannot execute.
                            String script = "cd " + doInstallPath + ";unzip -o -j  " + file.getName();
                            XcShellUtils.doLinuxShellRemote2(ip, script);
                            if (MiddlewareContext.isArm(ip)) {
                                XcShellUtils.sendFileRemote(ip, InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs", doInstallPath);
                                XcShellUtils.doLinuxShellRemote(ip, "chmod +x " + doInstallPath +"/7zzs");
                            }
                        } else {
                            showMsg("未找到apache-tomcat安装包");
                            return false;
                        }

                    } else {
                        // 发送包
                        Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR,
                                InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET,
                                MiddlewareContext.getMiddlewarePkgPath()
                        ).forEach(file -> {
                            // Copies each of the monitor jar, server jar, two websocket artifacts
                            // and the middleware package into the staging directory. The
                            // individual send results are not checked.
                            XcShellUtils.sendFileRemote(ip, file,
                                    doInstallPath);
                        });
                    }

                    showMsg(String.format("v2开始生成安装配置信息" + "workDir: %s, taskid: %s, installPath: %s, machineId: %s, gatewayPort: %s, " +
                                    "openGatewayPort: %s, deploy: %s, serverName: %s",
                            "xcMigration/" + InstallConstant.TOMCAT, taskId,
                            installPath, machineId, gatewayPort, openGatewayPort, deploy, serverName));

                    // Writes the install configuration for this machine and service before the
                    // install script is started. It covers the staging name, adjusted install
                    // path, gateway ports, deploy mode and current taskId.
                    new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, gatewayPort, openGatewayPort, deploy,
                            taskId, 1, serverName);

                    showMsg("开始安装迁移后微服务");
                    String script = "";
                    XcShellResult result = null;
                    if (migTomcat) {
                        script = "cd " + doInstallPath +  ";sh install.sh";
                        result = XcShellUtils.doLinuxShellRemote2(ip,
                                script);
                    } else {
                        // The middleware script is appended directly after doInstallPath, so it
                        // must begin with its own separator. warName is inserted before the pipe
                        // into tail; for example, ;sh install.sh|tail -1 becomes ;sh install.sh
                        // weaver-base|tail -1.
                        script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + warName + "|tail");
                        result = XcShellUtils.doLinuxShellRemote2(ip,
                                script);
                    }


                    showMsg(String.format("%s[%s]安装结果%s", ip, script, result.toString()));
                    Boolean insResult = true;

                    if (migTomcat) {
                        // For the tomcat target, the install fails unless the output holds the
                        // exact "status":"true" pair. It also fails when 7zzs could not execute.
                        // Other targets only need checkInstallResult's substring test.
                        if (!result.getResult().contains("\"status\":\"true\"") || result.getResult().contains("7zzs: cannot execute binary")) {
                            showMsg(ip + "安装失败");
                            insResult = false;
                        }
                    } else {
                        if (!checkInstallResult(result.getResult())) {
                            showMsg(ip + "  " + warName + "安装失败");
                            insResult = false;
                        }
                    }
                    // The install flag is saved whether or not the install succeeded. A failed
                    // install is therefore retried on the next run without resending the package.
                    migrationInstallResult.setInstallResult(insResult);
                    saveInstallResult(migrationInstallResult);
                    if (!insResult) {
                        showMsg(String.format("安装应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                } else {
                    showMsg(String.format("已经安装应用[%s]到[%s],无需重复安装", warName, ip));
                }

                // 部署完成后设置内存、端口信息
                if (!otherResult) {
                    showMsg(String.format("[ %s ] 开始修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", ip, warName, port, xmx));
                    int result = 0;
                    // 获取服务目录位置
                    String versionRemoteDir = "";
                    // The new deploy type puts the service at installPath/warName. The older type
                    // puts MiddlewareContext's domain directory fragment in between.
                    if (PlatformConfigHelper.isNewDeployType()) {
                        versionRemoteDir = installPath + "/" + warName;
                    } else {
                        versionRemoteDir = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }
                    // Gateways and weaver-im keep their memory and port settings. Only version.zip
                    // is copied and unpacked, so one failed unzip gives result 1.
                    if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im")) {
                        showMsg(String.format("[ %s ][ %s ]无需修改内存端口", ip, warName));
                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                        boolean versionSuccess = version.isSuccess();
                        showMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", ip, warName, versionSuccess));
                        result += versionSuccess ? 0 : 1;
                    } else {
                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        if (migTomcat) {
                            // Tomcat target: TomcatUtil rewrites the port in conf/server.xml, and
                            // both heap settings in bin/catalina.sh get one value (xmx 4096 gives
                            // 4096m for xms and xmx). Only the version unzip adds to result here.
                            // Integer.parseInt throws on a null or non-numeric port, which ends
                            // the run through the outer catch.
                            String serverConfigPath = installPath + File.separator + warName + File.separator + "conf" + File.separator + "server.xml";
                            boolean updatePort = TomcatUtil.updateTomcatPort(machineId, serverConfigPath, Integer.parseInt(port), warName);

                            String filePath = installPath + File.separator + warName + File.separator + "bin" + File.separator + "catalina.sh";
                            Map<String, Object> map = ConfigManageService.getInstance().modifyConfigByPath("xms", xmx + "m", filePath, ip);
                            Map<String, Object> map1 = ConfigManageService.getInstance().modifyConfigByPath("xmx", xmx + "m", filePath, ip);


                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s , %s]---[端口 %s , %s]---[版本信息 %s]", ip,
                                    filePath, JSONUtil.toJsonStr(map) + " " + JSONUtil.toJsonStr(map1),
                                    serverConfigPath, updatePort, versionSuccess));
                            result += versionSuccess ? 0 : 1;
                        } else {
                            // Other targets run MiddlewareContext's memory and port scripts
                            // remotely. Newlines are stripped from their output before the
                            // inherited checkResult judges it. Each of the three sub-steps adds 1
                            // to result on failure, so result ranges from 0 to 3.
                            String updateMem = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getMemUpdateSh(installPath, Long.valueOf(xmx), warName)).replace("\n", "");
                            String updatePort = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getServerUpdatePortSh(installPath, warName, Integer.valueOf(port))).replace("\n", "");
                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                            boolean memResult = checkResult(updateMem);
                            boolean portResult = checkResult(updatePort);
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", ip, memResult, portResult, versionSuccess));
                            result += memResult ? 0 : 1;
                            result += portResult ? 0 : 1;
                            result += versionSuccess ? 0 : 1;
                        }
                    }
                    // The flag is stored as true only when result is 0. It is saved before a
                    // nonzero result stops the run.
                    migrationInstallResult.setOtherResult(result <= 0);
                    saveInstallResult(migrationInstallResult);
                    if (result != 0) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 失败", ip, warName, port, xmx), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 已经修改过，跳过", ip, warName, port, xmx));
                }

                // 修改数据库信息
                if (!saveDataResult) {
                    String finalInstallPath = "";
                    if (PlatformConfigHelper.isNewDeployType()) {
                        finalInstallPath = installPath + "/" + warName;
                    } else {
                        finalInstallPath = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }
                    finalInstallPath = XcUtils.beautyPath(finalInstallPath);
                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    int update = jdbcTemplate.update(update_server_machineSql, finalInstallPath, taskId, serverName, machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 数据保存失败，迁移暂停", ip, warName), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] [ %s ] 已经保存过，跳过", ip, warName));
                }
            }


            showMsg("开始处理weaver-im");
            // Each weaver-im entry goes through two recorded steps: send, unpack and chmod under
            // one failure count, then the database update.
            for (MigrationDistributeEntity im : imInstallPlan) {
                String sourceFileName = im.getSourceFileName();
                String installPath = im.getInstallPath();
                String machineId = im.getMachineId();
                String ip = im.getIp();
                // The package is copied into the migration folder under the plan's source file
                // name, and that copy is what gets sent.
                String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;
                String lastInstallPath = im.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }

                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();
                if (!sendResult) {
                    int failCount = 0;
                    // A missing transfer entry makes getServerPathInEmonitor throw on the next
                    // line, which ends the run through the outer catch.
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    FileUtils.copy(new File(serverPathInEmonitor), new File(sourceFileAbsPath));

                    // The inherited handleRobotNodeWeaverImMsg runs on the copied package before
                    // it is sent. It receives the entry, the uuid and the ip.
                    handleRobotNodeWeaverImMsg(im, migration_uuid, im.getIp());

                    showMsg(ip + "开始发送weaver-im");
                    // The archive is sent to the parent of installPath and unpacked there, beside
                    // installPath rather than inside it. The chmod that follows then runs inside
                    // installPath on every .sh file.
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, Paths.get(installPath).getParent().toString());
                    showMsg(ip + " weaver-im发送结果:" + result);
                    failCount += result.isSuccess() ? 0 : 1;
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(installPath).getParent().toString() + ";unzip -o " + sourceFileName);
                    boolean success = result.isSuccess();
                    failCount += result.isSuccess() ? 0 : 1;
                    showMsg(ip + " weaver-im解压结果:" + success);
                    // chmod runs only after a successful unzip. If the unzip fails, result still
                    // holds that failure and is counted again below, so failCount is at least 2.
                    if (success) {
                        result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + "&&find . -name \"*.sh\" -exec chmod +x {} \\;");
                    }
                    showMsg(ip + " weaver-im脚本赋权结果:" + result);
                    failCount += result.isSuccess() ? 0 : 1;

                    // One count drives three flags: any failed step marks send, install and other
                    // all false. A rerun therefore repeats the whole copy, send, unpack and chmod
                    // sequence.
                    migrationInstallResult.setSendResult(failCount == 0);
                    migrationInstallResult.setInstallResult(failCount == 0);
                    migrationInstallResult.setOtherResult(failCount == 0);
                    saveInstallResult(migrationInstallResult);
                    if (failCount != 0) {
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(ip + " weaver-im已经发送过，跳过");
                }

                if (!saveDataResult) {
                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    // The plan's install path is stored as is, with no domain fragment, under the
                    // fixed server name weaver-im.
                    int update = jdbcTemplate.update(update_server_machineSql, installPath, taskId, "weaver-im", machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }
            }
            showMsg("开始处理weaver-im-leveldb");
            // weaver-im-leveldb entries follow the same two-step pattern. They send the
            // transferred package straight from E_MONITOR_ROOT_PATH, without the local copy or the
            // handleRobotNodeWeaverImMsg step.
            for (MigrationDistributeEntity imleveldb : imLeveldbInstallPlan) {
                String installPath = imleveldb.getInstallPath();
                String machineId = imleveldb.getMachineId();
                String ip = imleveldb.getIp();
                String lastInstallPath = imleveldb.getLastInstallPath();
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }

                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();
                if (!sendResult) {
                    int failCount = 0;
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    // Cuts the install path just after the 25 characters of
                    // weaver-im-leveldb-install, then takes the parent. For example,
                    // /data/im/weaver-im-leveldb-install/conf becomes
                    // /data/im/weaver-im-leveldb-install and then /data/im, where the archive is
                    // sent and unzipped.
                    String targetPath = Paths.get(installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25)).getParent().toString();
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, targetPath);
                    showMsg("weaver-im-leveldb发送结果" + result);
                    failCount += result.isSuccess() ? 0 : 1;
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + targetPath + ";unzip -o " + Paths.get(serverPathInEmonitor).getFileName());
                    showMsg("weaver-im-leveldb解压结果" + result.isSuccess());
                    failCount += result.isSuccess() ? 0 : 1;

                    migrationInstallResult.setSendResult(failCount == 0);
                    migrationInstallResult.setInstallResult(failCount == 0);
                    migrationInstallResult.setOtherResult(failCount == 0);
                    saveInstallResult(migrationInstallResult);
                    if (failCount != 0) {
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(ip + " weaver-im已经发送过，跳过");
                }

                if (!saveDataResult) {
                    String update_server_machineSql = " update server_machine set status = 4, install_path = ?, enable = 1 where task_Id = ? and server_name = ? and deleted = 0 and machine_id = ?";
                    // As with weaver-im, the plan's install path is stored directly, here under
                    // the fixed name weaver-im-leveldb.
                    int update = jdbcTemplate.update(update_server_machineSql, installPath, taskId, "weaver-im-leveldb", machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update == 1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                } else {
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }
            }
        } catch (Exception e) {
            // Any exception in the stages ends the run with false. Flags already saved stay in
            // migrationInstall.info, so the next call resumes from them.
            showMsg("迁移微服务过程抛出异常，迁移失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
        showMsg("信创迁移微服务 安装过程结束，下面开始别的步骤");
        return true;
    }

    /**
     * Installs services on the machines chosen for a node migration and pushes progress to
     * targetPage. Unlike install, it keeps no stage records, so a rerun starts over. Early
     * failures return false, while the later port edits and auxiliary installs only report
     * outcomes. Exceptions from the unguarded lookups reach the caller.
     */
    public Boolean migrateNode(List<weaver.monitor.rule.common.ui.bean.ServerMachine> machineList, String targetPage, String taskId) {
        extendMsgTargetPage = targetPage;
        // 计划具体化

        LogUtil.writeLog("xcMigation", "", "迁移计划" + JSONUtil.toJsonPrettyStr(machineList));
        // Default gateway ports come from the first registered instance of each gateway, or ""
        // when there is none. The install loop may replace them per machine.
        List<ServerInfo> gatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-gateway");
        List<ServerInfo> openGatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-open-gateway");
        String gatewayPort = gatewayserverInfo == null || gatewayserverInfo.size() == 0 ? "" : gatewayserverInfo.get(0).getServerport();
        String openGatewayPort = openGatewayserverInfo == null || openGatewayserverInfo.size() == 0 ? "" : openGatewayserverInfo.get(0).getServerport();

        // A first pass that only warns. For each requested service it reports an existing instance
        // on the target machine, other than the source one, and carries on.
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();

            // 原始serverInfo 和  目标机器MachineInfo
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();

            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());

            for (ServerInfo info : serverInfos) {
                if (!info.getMachineInfo().getId().equals(sourceMachineId) && info.getMachineInfo().getId().equals(targetMacheinId) && info.getServerName().equals(serverName)) {
                    String ip = info.getMachineInfo().getIp();
                    showExtenMsg(String.format("微服务%s已经在%s上安装过了", serverName, ip));
                }
            }
        }




        showExtenMsg("新版迁移节点标识20260411");

        List<String> serverNameList = machineList.stream().map(m -> m.getServerName()).distinct().collect(Collectors.toList());

        showExtenMsg("开始拉取应用包");

        // Pulls packages for the distinct service names. The run stops when no transfer result
        // comes back, or when any result is unsuccessful; each failure is listed as ip plus name.
        TransferUtils.generateAllServerWar("addNode", serverNameList, targetPage);
        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
        if (CollectionUtils.isEmpty(transferInfos)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(transferInfos));
            return false;
        }
        List<String> failList = transferInfos.stream().filter(s -> !s.isSuccess()).map(s -> s.getIp() + s.getName()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failList)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(failList));
            return false;
        }
        Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));

        showExtenMsg("拉取应用包完成");


        // 获取各个微服务 内存信息
        List<ServerRelation> all = MicroServerManager.getInstance().getAll();

        // These keep the value from the last service processed in the loop. The update loop below
        // passes imInstallPath for every entry of machineList, and each machine's own install path.
        String installPath = "";
        String imInstallPath = "";
        Map<String, String> installPathMap = new HashMap<>();

        // Second pass does the work for each requested service: rebuild its package locally, send
        // it, install it, then set its memory, port and version files.
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();

            // 原始serverInfo 和  目标机器MachineInfo
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMacheinId);
            String ip = machineInfo.getIp();

            // 传输应用包信息
            TransferInfo transferInfo = transferInfoMap.get(Paths.get(serverInfo.getServerDir()).getFileName().toString());
            // 传输路径
            String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
            // The transfer entry is keyed by the last segment of the source instance's server
            // directory. It gives both the package location and warName; if no entry matched, the
            // line above already threw.
            String warName = transferInfo.getName();
            String transferDir = Paths.get(serverPathInEmonitor).getParent().toString();

            // 升级信息文件
            String warPath = "";
            String versionPath = "";

            showExtenMsg(ip + "开始处理   " + serverPathInEmonitor);

            // 应用包文件
            String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ?
                    (warName + ".jar") : (warName + ".war");

            // 处理成xxx.war/jar和version.zip
            // 打包jar、version包
            if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                // Unlike install, this gateway path only unzips and builds version.zip. Both files
                // stay inside transferDir/app, which is where warPath and versionPath point.
                List<String> prepare = Arrays.asList(  "cd " + transferDir + ";unzip -o " + appFileName + ".zip -d app;",
                        "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""));
                showExtenMsg(ip + "开始做包[" + appFileName + ".zip]，此步骤耗时长,请耐心等待");

                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = transferDir + "/app/" + appFileName;
                versionPath = transferDir + "/app/version.zip";
            } else if ("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor);

                // weaver-im and weaver-im-leveldb both use the install path stored for weaver-im.
                // The package is sent to that path's parent and unzipped there by warName, with no
                // install step. The path is kept in imInstallPath for the update loop.
                Map<String, Object> sm = ServerMachineManager.getInstance().getByServerName("weaver-im");
                imInstallPath = (String) sm.get("installPath");

                if (StringUtils.isBlank(imInstallPath)) {
                    showExtenMsg(ip + "  未查询到weaver-im安装地址，迁移暂停");
                    return false;
                }

                // The package must exist locally before sending; a missing file stops the run.
                if (!new File(serverPathInEmonitor).exists()) {
                    showExtenMsg(ip + "  找到im打包文件[" + serverPathInEmonitor + "]，迁移暂停");
                    return false;
                }
                showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor + "   " + Paths.get(imInstallPath).getParent().toString());
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, Paths.get(imInstallPath).getParent().toString(), "xcMigation");
                if (!result.isSuccess()) {
                    showExtenMsg(ip + "  " + serverPathInEmonitor + "发送失败，迁移暂停");
                    return false;
                }

                result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(imInstallPath).getParent().toString() + ";unzip -o " + warName);
                if (!result.isSuccess()) {
                    showExtenMsg(ip + "  " + serverPathInEmonitor + "解压失败[" + result.getResult() + "]，迁移暂停");
                    return false;
                }
            } else {
                // Other services are rebuilt as in install, but the war and version.zip are left
                // in app instead of being moved up.
                List<String> prepare = Arrays.asList("cd " + transferDir + ";unzip -o webapps.zip -d app;",
                        "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                        "cd " + transferDir + "/app/webapps/ROOT;zip -r " + appFileName + " *;");

                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = transferDir + "/app/webapps/ROOT/" + appFileName;
                versionPath = transferDir + "/app/version.zip";
            }

            // weaver-im 只需发送解压，不走安装
            if (!"weaver-im".equals(serverName) && !"weaver-im-leveldb".equals(serverName)) {
                Optional<ServerRelation> first = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName))
                        .findFirst();
                // The heap defaults to 2048 when no ServerRelation has this name; otherwise its
                // initXmx is used. E10 is forced to 8550 further down.
                Long xmx = 2048L;
                if (first.isPresent()) {
                    xmx = first.get().getInitXmx();
                }
                // 应用包传输到哪个机器
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;

                showExtenMsg("开始发送安装包" + warPath);
                XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                // As in install, the send counts as done when the file exists remotely. Here the
                // outcome is only reported, and the flow continues either way.
                boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                showExtenMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, sendSucc));


                String machineId = targetMacheinId;
                // The install root comes from getInstallPath for this machine, so every service
                // placed on one machine shares it.
                installPath = getInstallPath(machineId);
                installPathMap.put(machineId, installPath);
                String targetPath = XcUtils.beautyPath(installPath);
                showExtenMsg(String.format("%s [%s] 待安装地址[%s]", ip, machineId, targetPath));

                showExtenMsg(String.format("%s开始准备安装,安装地址[%s]", ip, targetPath));

                // The static MiddlewareContext.prepareInstallPacket runs once per service here.
                // install calls the inherited version once per run.
                MiddlewareContext.prepareInstallPacket();

                // 是否是单机模式
                boolean standAlone = isStandAlone();
                String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();
                showExtenMsg("安装模式" + deploy);


                // Ports recorded in server_machine for this machine and task override the
                // defaults. A blank answer keeps the previous value, which may come from an
                // earlier machine: a first machine giving 18080, then one with no row, keeps
                // 18080.
                String gatewayPortNew = getServerPort(machineId, "weaver-gateway", taskId);
                gatewayPort = StringUtils.isBlank(gatewayPortNew) ? gatewayPort : gatewayPortNew;
                String openGatewayPortNew = getServerPort(machineId, "weaver-open-gateway", taskId);
                openGatewayPort = StringUtils.isBlank(openGatewayPortNew) ? openGatewayPort : openGatewayPortNew;

                // The configuration is written under the last successful install task id, not the
                // taskId argument.
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, targetPath, gatewayPort, openGatewayPort, deploy,
                        ServerInstallTaskManager.getInstance().getSuccessTaskId(), 1, serverName);


                // 发送包
                Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR,
                        InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET,
                        MiddlewareContext.getMiddlewarePkgPath()
                ).forEach(jar -> {
                    XcShellUtils.sendFileRemote(ip, jar, doInstallPath);
                });


                // The install command is built as in install, with warName inserted before |tail,
                // and its output is logged to xcMigation.
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + warName + "|tail"),
                        "xcMigation");
                showExtenMsg(String.format("%s安装结果%s", ip, result.toString()));
                // A null output makes checkInstallResult throw, and the catch turns that into a
                // failed install.
                try {
                    if (!checkInstallResult(result.getResult())) {
                        showMsg(ip + "  " + warName + "安装失败");
                        return false;
                    }
                } catch (Exception e) {
                    showExtenMsg("返回安装结果校验失败，安装失败");
                    return false;
                }

                // 获取服务目录位置
                String versionRemoteDir = "";
                if (PlatformConfigHelper.isNewDeployType()) {
                    versionRemoteDir = targetPath + "/" + warName;
                } else {
                    versionRemoteDir = targetPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                }
                String targetIp = ip;
                if ("E10".equals(serverName)) {
                    xmx = 8550L;
                }


                // Names matching this pattern skip the memory and port scripts; only version.zip
                // is copied and unpacked.
                if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    showExtenMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", targetIp, warName, version.isSuccess()));
                } else {
                    // targetPort comes from the request. A null or non-numeric value throws
                    // NumberFormatException out of the method.
                    Integer port = Integer.valueOf(targetPort);

                    showExtenMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                    String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(targetPath, xmx, warName)).replace("\n", "");
                    String updatePort = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(targetPath, warName, port)).replace("\n", "");
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    // Memory, port and version outcomes are only shown; none of them stops the
                    // migration.
                    showExtenMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", targetIp, checkResult(updateMem), checkResult(updatePort), version.isSuccess()));
                }
            }

            showExtenMsg("开始处理下一个服务");
        }
        showExtenMsg("开始更新服务，启动服务");

        // Third pass: record each requested service's new path in server_machine and start it.
        // computeIfAbsent fills in the install root for machines that received only IM services,
        // since the install loop stored none for them.
        for (weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine : machineList) {
            String machineId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();

            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);

            // 数据保存
            updateServerMachineAfterMigateXc(machineId, serverName, installPathMap.computeIfAbsent(machineId, this::getInstallPath), imInstallPath, serverInfo, taskId);
        }

        try {
            // The filebeat and auxiliary installs are best-effort. Each block catches its own
            // exceptions, and their results never change the returned true.
            Set<String> machineIdSet = machineList.stream().map(m -> m.getMachineId()).collect(Collectors.toSet());
            showExtenMsg("开始补充安装filebeat" + machineIdSet);
            for (String machineId : machineIdSet) {
                boolean succ = new InstallELKService().installFileBeatForOneMachine(machineId);
                showExtenMsg(machineId + "补充安装filebeat结果" + succ);
            }
        } catch (Exception e) {
            showExtenMsg("补充安装filebeat异常,跳过" + XcUtils.getExceptionString(e));
        }

        // 补充安装liboffice chrome wkhtmltopdf
        try {
            showExtenMsg("开始补充安装liboffice、chrome、wkhtmltopdf");
            boolean install = new LibreofficeInstallHelper().install();
            boolean install2 = new GoogleChromeInstallHelper().install();
            boolean install3 = new WkhtmltopdfInstallHelper().install();
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf结果" + install + "    " + install2 + "   " + install3);
        } catch (Exception e) {
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf异常,跳过" + XcUtils.getExceptionString(e));
        }

        showExtenMsg("迁移节点安装微服务部分结束...");

        return true;
    }

    /**
     * Rewrites JVM discovery addresses after migration. Secondev and intunifyauth backserver
     * instances are pointed at all E10 instances. E10 instances are pointed at secondev plus each
     * IM host's HTTP port. Returns a summary with ip, server name and 成功| or 失败| for each updated
     * instance.
     */
    public String modifyStandAloneConfig() {
        List<ServerInfo> e10ServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        List<ServerInfo> weaver_im = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        List<ServerInfo> backserverList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");

        String result = "";
        String e10AddressUrl = "";
        String otherAddressUrl = "";
        if (!CollectionUtils.isEmpty(e10ServerList)) {
            for (ServerInfo info : e10ServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                e10AddressUrl += "," + url;
            }
        }
        // 获取最新一次文件夹jar包
            new XcUtils().updateToolJarsCur();

        // The tool jars were refreshed just above, before any JVM-update script is generated.
        if (!CollectionUtils.isEmpty(secondevServerList)) {
            for (ServerInfo info : secondevServerList) {
                String url = "http://" + info.getMachineInfo().getIp() + ":" + info.getServerport();
                otherAddressUrl += "," + url;
            }
        }

        try {
            // weaver-im 地址也加入E10的发现地址
            if (!CollectionUtils.isEmpty(weaver_im)) {
                for (ServerInfo info : weaver_im) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = info.getInstallPath();
                    // The IM HTTP port is read from weaver-im-fix.properties on the IM host, and a
                    // blank value leaves that host out. Any exception here is logged and skips the
                    // remaining IM hosts without failing the method.
                    String  weaverImImport1Httpport = RemoteFileUtil.getPropValue(installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-fix.properties",
                            "WEAVER_IM_IMPORT1_HTTPPORT", ip);
                    if (StringUtils.isNotBlank( weaverImImport1Httpport)) {
                        String url = "http://" + ip + ":" +  weaverImImport1Httpport;
                        otherAddressUrl += "," + url;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", "更新jvm参数,获取im配置报错:" + XcUtils.getExceptionString(e));
        }


        if (StringUtils.isNotBlank(e10AddressUrl)) {
            e10AddressUrl = e10AddressUrl.replaceFirst(",", "");
            // 修改secondev指向E10
            for (ServerInfo info : secondevServerList) {
                String ip = info.getMachineInfo().getIp();
                String installPath = getInstallPath(info.getMachineInfo().getId());

                // 修改jvm
                String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, info.getServerName(),
                        "Dweaver.remote.discovery.server-addr=" + e10AddressUrl);
                LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数命令:" + serverUpdateJvmSh);
                XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(info.getMachineInfo().getIp(), serverUpdateJvmSh);
                // A host counts as updated when the script output contains "true". Failures are
                // recorded in the summary and do not stop the loop.
                result += ip + " " + info.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数结果:" + xcShellResult);
            }
            if (!CollectionUtils.isEmpty(backserverList)) {
                for (ServerInfo info : backserverList) {
                    String ip = info.getMachineInfo().getIp();
                    String installPath = getInstallPath(info.getMachineInfo().getId());
                    String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, info.getServerName(),
                            "Dweaver.remote.discovery.server-addr=" + e10AddressUrl);
                    LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数命令:" + serverUpdateJvmSh);
                    XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(info.getMachineInfo().getIp(), serverUpdateJvmSh);
                    result += ip + " " + info.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                    LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数结果:" + xcShellResult);
                }
            }
        }
        // length > 1 requires at least one URL after the leading comma. When that holds, every E10
        // instance gets the secondev and IM addresses.
        if (otherAddressUrl.length() > 1) {
            otherAddressUrl = otherAddressUrl.replaceFirst(",", "");
            // e10上添加 secondev im
            for (ServerInfo info : e10ServerList) {
                String installPath = getInstallPath(info.getMachineInfo().getId());
                String ip = info.getMachineInfo().getIp();
                String serverUpdateJvmSh = MiddlewareContext.getServerUpdateJvmSh(installPath, info.getServerName(),
                        "Dweaver.remote.discovery.server-addr=" + otherAddressUrl);
                LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数命令:" + serverUpdateJvmSh);
                XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(info.getMachineInfo().getIp(), serverUpdateJvmSh);
                result += ip + " " + info.getServerName() + (xcShellResult.getResult().contains("true") ? "成功|" : "失败|");
                LogUtil.writeLog("xcMigation", "", ip + "更新jvm参数结果:" + xcShellResult);
            }
            SystemMigrationLogger.info("修改jvm参数完成");
        }


        return result;
    }


    /**
     * Same flow as migrateNode, used for adding nodes. It warns about existing instances, pulls
     * packages, then rebuilds, sends, installs and adjusts each requested service. Afterwards it
     * updates server_machine, starts services and runs the best-effort extras. It returns false on
     * the same early failures and true otherwise.
     */
    public Boolean extensionNode(List<weaver.monitor.rule.common.ui.bean.ServerMachine> machineList, String targetPage, String taskId) {
        extendMsgTargetPage = targetPage;
        // 计划具体化

        LogUtil.writeLog("xcMigation", "", "迁移计划" + JSONUtil.toJsonPrettyStr(machineList));
        List<ServerInfo> gatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-gateway");
        List<ServerInfo> openGatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-open-gateway");
        String gatewayPort = gatewayserverInfo == null || gatewayserverInfo.size() == 0 ? "" : gatewayserverInfo.get(0).getServerport();
        String openGatewayPort = openGatewayserverInfo == null || openGatewayserverInfo.size() == 0 ? "" : openGatewayserverInfo.get(0).getServerport();

        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();

            // 原始serverInfo 和  目标机器MachineInfo
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();

            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());

            for (ServerInfo info : serverInfos) {
                if (!info.getMachineInfo().getId().equals(sourceMachineId) && info.getMachineInfo().getId().equals(targetMacheinId) && info.getServerName().equals(serverName)) {
                    String ip = info.getMachineInfo().getIp();
                    showExtenMsg(String.format("微服务%s已经在%s上安装过了", serverName, ip));
                }
            }
        }

        showExtenMsg("新版扩节点标识20260331");

        List<String> serverNameList = machineList.stream().map(m -> m.getServerName()).distinct().collect(Collectors.toList());

        showExtenMsg("开始拉取应用包");

        // As in migrateNode, results are read back through TransferUtils.getTransferInfos after
        // the pull, and the same empty and failure checks apply.
        TransferUtils.generateAllServerWar("addNode", serverNameList, targetPage);
        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
        if (CollectionUtils.isEmpty(transferInfos)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(transferInfos));
            return false;
        }
        List<String> failList = transferInfos.stream().filter(s -> !s.isSuccess()).map(s -> s.getIp() + s.getName()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failList)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(failList));
            return false;
        }
        Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));

        showExtenMsg("拉取应用包完成");


        // 获取各个微服务 内存信息
        List<ServerRelation> all = MicroServerManager.getInstance().getAll();

        String installPath = "";
        String imInstallPath = "";
        Map<String, String> installPathMap = new HashMap<>();

        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();

            // 原始serverInfo 和  目标机器MachineInfo
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMacheinId);
            String ip = machineInfo.getIp();

            // 传输应用包信息
            TransferInfo transferInfo = transferInfoMap.get(Paths.get(serverInfo.getServerDir()).getFileName().toString());
            // 传输路径
            String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
            String warName = transferInfo.getName();
            String transferDir = Paths.get(serverPathInEmonitor).getParent().toString();

            // 升级信息文件
            String warPath = "";
            String versionPath = "";

            showExtenMsg(ip + "开始处理   " + serverPathInEmonitor);

            // 应用包文件
            String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ?
                    (warName + ".jar") : (warName + ".war");

            // 处理成xxx.war/jar和version.zip
            // 打包jar、version包
            if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                List<String> prepare = Arrays.asList(  "cd " + transferDir + ";unzip -o " + appFileName + ".zip -d app;",
                        "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""));
                showExtenMsg(ip + "开始做包[" + appFileName + ".zip]，此步骤耗时长,请耐心等待");

                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = transferDir + "/app/" + appFileName;
                versionPath = transferDir + "/app/version.zip";
            } else if ("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)) {
                showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor);

                Map<String, Object> sm = ServerMachineManager.getInstance().getByServerName("weaver-im");
                // The stored weaver-im path is cast from the record map. A record without
                // installPath gives null, which the isBlank check catches.
                imInstallPath = (String) sm.get("installPath");

                if (StringUtils.isBlank(imInstallPath)) {
                    showExtenMsg(ip + "  未查询到weaver-im安装地址，迁移暂停");
                    return false;
                }

                if (!new File(serverPathInEmonitor).exists()) {
                    showExtenMsg(ip + "  找到im打包文件[" + serverPathInEmonitor + "]，迁移暂停");
                    return false;
                }
                showExtenMsg(ip + "开始发送weaver-im   " + serverPathInEmonitor + "   " + Paths.get(imInstallPath).getParent().toString());
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, Paths.get(imInstallPath).getParent().toString(), "xcMigation");
                if (!result.isSuccess()) {
                    showExtenMsg(ip + "  " + serverPathInEmonitor + "发送失败，迁移暂停");
                    return false;
                }

                result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(imInstallPath).getParent().toString() + ";unzip -o " + warName);
                if (!result.isSuccess()) {
                    showExtenMsg(ip + "  " + serverPathInEmonitor + "解压失败[" + result.getResult() + "]，迁移暂停");
                    return false;
                }
            } else {
                List<String> prepare = Arrays.asList("cd " + transferDir + ";unzip -o webapps.zip -d app;",
                        "cd " + transferDir + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                        "cd " + transferDir + "/app/webapps/ROOT;zip -r " + appFileName + " *;");

                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }

                warPath = transferDir + "/app/webapps/ROOT/" + appFileName;
                versionPath = transferDir + "/app/version.zip";
            }

            // weaver-im 只需发送解压，不走安装
            if (!"weaver-im".equals(serverName) && !"weaver-im-leveldb".equals(serverName)) {
                Optional<ServerRelation> first = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName))
                        .findFirst();
                Long xmx = 2048L;
                if (first.isPresent()) {
                    xmx = first.get().getInitXmx();
                }
                // 应用包传输到哪个机器
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;

                showExtenMsg("开始发送安装包" + warPath);
                XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                showExtenMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, sendSucc));


                String machineId = targetMacheinId;
                // The root is stored per machine id, so the update loop can use it for every
                // service on that machine.
                installPath = getInstallPath(machineId);
                installPathMap.put(machineId, installPath);
                String targetPath = XcUtils.beautyPath(installPath);
                showExtenMsg(String.format("%s [%s] 待安装地址[%s]", ip, machineId, targetPath));

                showExtenMsg(String.format("%s开始准备安装,安装地址[%s]", ip, targetPath));
                MiddlewareContext.prepareInstallPacket();

                // 是否是单机模式
                boolean standAlone = isStandAlone();
                String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();
                showExtenMsg("安装模式" + deploy);


                // Port overrides are queried with the caller's taskId, while setConfig below
                // receives the last successful task id.
                String gatewayPortNew = getServerPort(machineId, "weaver-gateway", taskId);
                gatewayPort = StringUtils.isBlank(gatewayPortNew) ? gatewayPort : gatewayPortNew;
                String openGatewayPortNew = getServerPort(machineId, "weaver-open-gateway", taskId);
                openGatewayPort = StringUtils.isBlank(openGatewayPortNew) ? openGatewayPort : openGatewayPortNew;

                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, targetPath, gatewayPort, openGatewayPort, deploy,
                        ServerInstallTaskManager.getInstance().getSuccessTaskId(), 1, serverName);


                // 发送包
                Arrays.asList(InstallConstant.E10MONITOR_JAR, InstallConstant.SERVER_JAR,
                        InstallConstant.BES_WEBSOCKET, InstallConstant.infor_WEBSOCKET,
                        MiddlewareContext.getMiddlewarePkgPath()
                ).forEach(jar -> {
                    XcShellUtils.sendFileRemote(ip, jar, doInstallPath);
                });


                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + warName + "|tail"),
                        "xcMigation");
                showExtenMsg(String.format("%s安装结果%s", ip, result.toString()));
                try {
                    if (!checkInstallResult(result.getResult())) {
                        showMsg(ip + "  " + warName + "安装失败");
                        return false;
                    }
                } catch (Exception e) {
                    showExtenMsg("返回安装结果校验失败，安装失败");
                    return false;
                }

                // 获取服务目录位置
                String versionRemoteDir = "";
                if (PlatformConfigHelper.isNewDeployType()) {
                    versionRemoteDir = targetPath + "/" + warName;
                } else {
                    versionRemoteDir = targetPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                }
                String targetIp = ip;
                if ("E10".equals(serverName)) {
                    xmx = 8550L;
                }


                // Heap and port edits are skipped for these names; the version archive still goes
                // to versionRemoteDir.
                if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    showExtenMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", targetIp, warName, version.isSuccess()));
                } else {
                    Integer port = Integer.valueOf(targetPort);

                    showExtenMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));
                    String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(targetPath, xmx, warName)).replace("\n", "");
                    String updatePort = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(targetPath, warName, port)).replace("\n", "");
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", targetIp, checkResult(updateMem), checkResult(updatePort), version.isSuccess()));
                }
            }

            showExtenMsg("开始处理下一个服务");

        }
        showExtenMsg("开始更新服务，启动服务");

        // Updates and starts run only after the install loop has finished for every requested
        // service.
        for (weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine : machineList) {
            String machineId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();

            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);

            // 数据保存
            updateServerMachineAfterMigateXc(machineId, serverName, installPathMap.computeIfAbsent(machineId, this::getInstallPath), imInstallPath, serverInfo, taskId);
        }

        try {
            // The Set removes duplicate machine ids. Each machine gets a single
            // installFileBeatForOneMachine call even when it received several services.
            Set<String> machineIdSet = machineList.stream().map(m -> m.getMachineId()).collect(Collectors.toSet());
            showExtenMsg("开始补充安装filebeat" + machineIdSet);
            for (String machineId : machineIdSet) {
                boolean succ = new InstallELKService().installFileBeatForOneMachine(machineId);
                showExtenMsg(machineId + "补充安装filebeat结果" + succ);
            }
        } catch (Exception e) {
            showExtenMsg("补充安装filebeat异常,跳过" + XcUtils.getExceptionString(e));
        }

        // 补充安装liboffice chrome wkhtmltopdf
        try {
            showExtenMsg("开始补充安装liboffice、chrome、wkhtmltopdf");
            boolean install = new LibreofficeInstallHelper().install();
            boolean install2 = new GoogleChromeInstallHelper().install();
            boolean install3 = new WkhtmltopdfInstallHelper().install();
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf结果" + install + "    " + install2 + "   " + install3);
        } catch (Exception e) {
            showExtenMsg("补充安装liboffice、chrome、wkhtmltopdf异常,跳过" + XcUtils.getExceptionString(e));
        }

        showExtenMsg("扩节点安装微服务部分结束...");

        return true;
    }


    /**
     * Returns server_port of the first server_machine row matching this machine, service and task.
     * Returns null when no row matches, and also on any exception, including a null server_port.
     * Callers test the result with isBlank.
     */
    public String getServerPort(String machineId, String serverName, String taskId) {
        try {
            LogUtil.writeLog("xcMigation", "", String.format("根据machineId、serverName、taskId查询服务机器信息 %s %s %s", machineId, serverName, taskId));
            String sql = "SELECT * FROM server_machine WHERE machine_id = ? AND server_name = ? AND task_id = ?";
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, machineId, serverName, taskId);
            if (CollectionUtils.isEmpty(maps)) {
                return null;
            } else {
                return  maps.get(0).get("server_port").toString();
            }
        } catch (Exception e) {
            LogUtil.writeLog("xcMigation", "", "根据machineId、serverName、taskId查询服务机器信息异常" + XcUtils.getExceptionString(e));
            return null;
        }
    }

    /**
     * Resolves the E10 install root on a machine from registered E10_MICRO instances. Names
     * containing weaver-im, which also covers weaver-im-leveldb, are excluded, as are
     * weaver-serverless and ecode-ide. The first instance on this machine goes through
     * getE10ServerInstallPath; otherwise the first instance anywhere is a template; with none, it
     * returns null.
     */
    public String getInstallPath(String machineId) {
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO")
                .stream()
                .filter(s -> !StringUtils.equals(s.getServerName(), "weaver-im") &&
                        !s.getServerName().contains("weaver-im") &&
                        !s.getServerName().contains("weaver-im-leveldb") &&
                        !StringUtils.equals(s.getServerName(), "weaver-serverless") &&
                        !StringUtils.equals(s.getServerName(), "ecode-ide")
                ).collect(Collectors.toList());
        List<ServerInfo> serverInfos = allServerInfos
                .stream()
                .filter(s -> StringUtils.equals("E10_MICRO", s.getServertype())
                        && StringUtils.equals(s.getMachineInfo().getId(), machineId))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(serverInfos)) {
            if (CollectionUtils.isEmpty(allServerInfos)) {
                return null;
            } else {
                String installPath = allServerInfos.get(0).getInstallPath();
                // String.split treats SERVERPATH as a regular expression. The part before the
                // first match is kept and the first server name is appended, so
                // <root><SERVERPATH><rest> gives <root>/ followed by that name.
                String[] split = installPath.split(InstallConstant.SERVERPATH);
                return split[0] + File.separator + ServerNameUtil.getServerNameByIndex(0);
            }
        } else {
            List<String> allInstallPath = serverInfos.stream().map(f -> f.getInstallPath()).collect(Collectors.toList());
            return ServerNameUtil.getE10ServerInstallPath(allInstallPath.get(0));
        }
    }



    /**
     * Marks one migrated service as installed and starts it. Any error is shown together with the
     * SQL text and then swallowed, so the caller's loop moves on to the next service.
     */
    private void updateServerMachineAfterMigateXc(String machineId, String serverName, String installPath, String imInstallPath, ServerInfo serverInfo, String taskId) {
        String update_server_machineSql = "";
        try {
            String serverDirName = Paths.get(serverInfo.getInstallPath()).getFileName().toString();
            // The service directory is the install root plus the source instance's directory name,
            // with the domain fragment in between on the old deploy type. weaver-im instead uses
            // the path read from its own server_machine record.
            installPath = PlatformConfigHelper.isNewDeployType() ?
                    (installPath + File.separator + serverDirName) : (installPath + File.separator + MiddlewareContext.getDomainDirFragment() + File.separator + serverDirName);
            installPath = XcUtils.beautyPath(installPath);

            if ("weaver-im".equals(serverName)) {
                installPath = imInstallPath;
            }
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // Rows still at status 0 under either the given task or the last successful task move
            // to status 4. They are also reassigned to the successful task id. The updated row
            // count is not checked.
            update_server_machineSql = "update server_machine set status = 4, deleted = 0, install_path = ?, enable = 1, task_id = ? WHERE task_id IN (?, ?) AND server_name = ? AND status = 0 AND deleted = 0 AND machine_id = ?";
            showExtenMsg("更新表中数据sql: " + update_server_machineSql);
            // Parameters in order: new install path, new task id, the two task ids for IN, the
            // service name from the source instance, the machine id.
            jdbcTemplate.update(update_server_machineSql, installPath, ServerInstallTaskManager.getInstance().getSuccessTaskId(), taskId, successTaskId, serverInfo.getServerName(), machineId);

            // The successful task's license is pushed to the target host before the start script
            // runs.
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            /*推送成功任务的授权*/
            new MidLicenseService().pushMicroLicense(successTaskId, ip);
            /*启动服务*/
            String re = "";
            // weaver-im starts through bin/start-all.sh and every other service through
            // script/start.sh. Both run detached under nohup with output discarded, so the
            // returned text reflects only the launch.
            if ("weaver-im".equals(serverName)) {
                re = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "cd " + installPath + "/bin;nohup >/dev/null 2>&1 ./start-all.sh &");
            } else {
                re = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, "cd " + installPath + "/script;nohup >/dev/null 2>&1 ./start.sh &");
            }
            showExtenMsg(String.format("[%s]启动[%s]结果[%s]", ip, installPath, re));
        } catch (Exception e) {
            showExtenMsg(String.format("迁移成功后，更新server_machine表信息失败%s---[%s]", XcUtils.getExceptionString(e), update_server_machineSql));
            e.printStackTrace();
        }
    }


    /**
     * Returns the stage record for one ip and service name from migrationInstall.info, creating
     * the file when absent. An unknown pair gets a new record with all four flags false, saved at
     * once. Null is returned if that save fails or any exception occurs, such as createNewFile
     * throwing because the folder is missing.
     */
    public MigrationInstallResult getMigrationInstallResult(String ip, String name) {
        // 添加读取文件操作，读取迁移部分安装微服务结果
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";
        try {
            List<MigrationInstallResult> migrationInstallResults;
            if (!new File(migrationInstallPath).exists()) {
                new File(migrationInstallPath).createNewFile();
                migrationInstallResults = new ArrayList<>();
            } else {
                String result = null;
                result = XcUtils.readContent2String(migrationInstallPath);
                if (!StringUtils.isBlank(result)) {
                    migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
                } else {
                    migrationInstallResults = new ArrayList<>();
                }
            }
            // Records match on both ip and name, so the same service on two hosts has two separate
            // records.
            Optional<MigrationInstallResult> first = migrationInstallResults.stream().filter(m ->
                    ip.equals(m.getIp()) && name.equals(m.getName())
            ).findFirst();
            if (first.isPresent()) {
                return first.get();
            } else {
                MigrationInstallResult build = MigrationInstallResult.builder().ip(ip)
                        .sendResult(false)
                        .otherResult(false)
                        .installResult(false)
                        .saveDataResult(false).name(name).build();
                boolean succ = saveInstallResult(build);
                if (!succ) {
                    return null;
                }
                return build;
            }
        } catch (Exception e) {
            showMsg(String.format("获取迁移安装结果异常，ip：%s，name：%s ,Exception %s", ip, name, XcUtils.getExceptionString(e)), 1);
        }
        return null;
    }

    /**
     * Read-modify-write of the whole record file: the first record matching ip and name gets its
     * four flags overwritten, or the record is appended. The list is written back as pretty JSON.
     * synchronized only orders calls on this instance. Returns false on IOException; other
     * exceptions reach the caller.
     */
    public synchronized boolean saveInstallResult(MigrationInstallResult migrationInstallResult) {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";
        try {
            if (!new File(migrationInstallPath).exists()) {
                new File(migrationInstallPath).createNewFile();
            }
            String result = XcUtils.readContent2String(migrationInstallPath);
            List<MigrationInstallResult> migrationInstallResults;
            if (StringUtils.isBlank(result)) {
                migrationInstallResults = new ArrayList<>();
            } else {
                migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
            }
            boolean present = migrationInstallResults.stream().anyMatch(m ->
                    migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName())
            );
            if (present) {
                // Only the four flags are copied, since ip and name already match.
                migrationInstallResults.stream().filter(m ->
                        migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName())
                ).findFirst().ifPresent(m -> {
                    m.setSendResult(migrationInstallResult.getSendResult());
                    m.setInstallResult(migrationInstallResult.getInstallResult());
                    m.setOtherResult(migrationInstallResult.getOtherResult());
                    m.setSaveDataResult(migrationInstallResult.getSaveDataResult());
                });
            } else {
                migrationInstallResults.add(migrationInstallResult);
            }
            XcUtils.writeContent2File(migrationInstallPath, JSONUtil.toJsonPrettyStr(migrationInstallResults));
            return true;
        } catch (IOException e) {
            showMsg("保存迁移结果失败，迁移暂停:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
    }

    /**
     * Writes the plan text once per migration, and only on the XC platform. An existing
     * installPlanList.info is never overwritten, so the first saved plan stays the reference for
     * later runs. A write error is shown and otherwise ignored.
     */
    public void saveInstallPlan(String planContent, String migration_uuid) {
        if (!PlatformConfigHelper.isXC()) {
            return;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";

        if (!new File(installPlanList).exists()) {
            try {
                XcUtils.writeContent2File(installPlanList, planContent);
            } catch (IOException e) {
                showMsg("写出安装计划出错:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the saved plan and keeps only the entries still to install. Returns null off the XC
     * platform, when the file is missing, or on IOException. Returns an empty list, with a
     * message, when nothing remains.
     */
    public List<MigrationDistributeEntity> getInstallPlan(String taskId, String migration_uuid) {
        if (!PlatformConfigHelper.isXC()) {
            return null;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
        if (!new File(installPlanList).exists()) {
            showMsg(installPlanList + "文件不存在，终止迁移！");
            return null;
        } else {
            try {
                // Keys take the form ip---port, such as host1---8080, for E10_MICRO rows of this
                // task whose status is not 4. A status that is not an integer throws
                // NumberFormatException, which this method does not catch.
                String split = "---";
                // 尚未安装成功的微服务
                List<String> notInstallList = ServerMachineManager.getInstance().getAll(taskId)
                        .stream()
                        .filter(s -> StringUtils.equals(s.get("server_type") + "", "E10_MICRO")
                                && Integer.parseInt(s.get("status") + "") != 4)
                        .map(s -> (s.get("ip") + split + s.get("server_port")))
                        .collect(Collectors.toList());

                List<MigrationDistributeEntity> migrationDistributeEntities = JSONUtil.toList(XcUtils.readContent2String(installPlanList), MigrationDistributeEntity.class);
                showMsg("从缓存文件中获取到的原始[所有]安装计划:" +
                        migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));

                Iterator<MigrationDistributeEntity> iterator = migrationDistributeEntities.iterator();
                while (iterator.hasNext()) {
                    MigrationDistributeEntity next = iterator.next();
                    String ip = next.getIp();
                    String port = next.getPort();
                    String serverName = next.getServerName();
                    // An entry is kept when its ip and port still appear as not installed.
                    // weaver-im-leveldb entries are always kept, and install then skips them
                    // through their stage record once complete.
                    if (!notInstallList.contains(ip + split + port) && !"weaver-im-leveldb".equals(serverName)) {
                        iterator.remove();
                    }
                }

                if (CollectionUtils.isEmpty(migrationDistributeEntities)) {
                    showMsg("无法从缓存文件中获取安装计划");
                } else {
                    showMsg("从缓存文件中获取安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                }
                return migrationDistributeEntities;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the deploy mode from the deploy property in the install config file. When that is
     * empty, any non-deleted server_install_task with deploy merge or micro yields MERGE, and
     * otherwise STANDALONE. It fetches its own JdbcTemplate bean from the Spring context.
     */
    protected String getDeploy() {
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if (StringUtils.isEmpty(deploy)) {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from server_install_task where deleted = 0 and (deploy = 'merge' or deploy = 'micro')");
            if (!CollectionUtils.isEmpty(maps)) {
                deploy = DeployEnum.MERGE.getType();
            } else {
                deploy = DeployEnum.STANDALONE.getType();
            }
        }
        return deploy;
    }

}
