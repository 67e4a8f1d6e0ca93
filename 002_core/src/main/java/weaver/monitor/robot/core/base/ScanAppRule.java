/*
 * Discovers running server instances by applying configured scan rule groups and turns the results
 * into ServerInfo records. Loading the class runs init once, which prepares the env properties and
 * the scan managers and then sends a trigger message. Each process() call opens a trace cycle,
 * re-initializes the managers and runs scanByGroup for every group that fits the current OS. It
 * then passes the collected servers to ServerInfoManager for status update, post-scan handling,
 * storage and ID sync, and sends the full server list. scanByGroup calls scan for the group's own
 * rules and for each dependency group's rules, completes and validates every builder, and records
 * trace steps whenever a trace context exists.
 */
package weaver.monitor.robot.core.base;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.core.base.scan.factory.ServerInfoFactory;
import weaver.monitor.robot.core.base.scan.manager.ScanAdapterManager;
import weaver.monitor.robot.core.base.scan.manager.ScanModeManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroup;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleManager;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceContext;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceManager;
import weaver.monitor.robot.core.base.scan.trace.ScanTracePhase;
import weaver.monitor.robot.core.base.scan.trace.ScanTraceStep;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.IPUtil;

public class ScanAppRule {
    /**
     * Shares ScanTraceManager's logger, so scan and trace messages go to the same log.
     */
    private static final Logger logger = ScanTraceManager.logger;

    public static String getJPSMV() {
        return null;
    }

    public static String getWMIC() {
        return null;
    }

    /**
     * Declared before the static block, so it is assigned before init runs during class
     * initialization.
     */
    private static ServerInfoManager serverInfoManager = ServerInfoManager.getInstance();

    static {
        // Runs once, when the class is first initialized.
        init();
    }

    /**
     * The env properties are repaired before they are read, and the trigger message is sent only
     * after all four managers are initialized. Any Throwable is printed and swallowed, so class
     * loading does not fail, but every step after the failing one is skipped.
     */
    public static void init() {
        try {
            ServerInfoManager.repairEnvProp();
            ServerInfoManager.readEnvFromProp();
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();
            ScanRuleGroupManager.init();
            SendMsgProcessor.getInstance().sendDataToServer("base", "TriggerSyncServerInfoHandler", "TriggerSyncServerInfoHandler");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * The trace cycle opened here is closed in the finally block, so every startCycle is matched
     * by finishCycle even when scanning throws.
     */
    public void process() {
        // 开始新的扫描周期
        ScanTraceManager.startCycle();
        try {
            // These are re-run on every cycle, in the same order as in init, before the group map
            // is read.
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();
            ScanRuleGroupManager.init();
            Map<String, ScanRuleGroup> scanRuleGroups = ScanRuleGroupManager.getScanRuleGroups();
            List<ServerInfo> activatedServers = new ArrayList<>();
            for (String groupName : scanRuleGroups.keySet()) {
                // On Windows, only groups whose lowercased name contains "windows" are scanned,
                // and on Linux exactly those groups are skipped. On an OS where neither flag is
                // set, every group runs. For example, "Windows-Tomcat" is skipped on Linux, and
                // "linux-resin" is skipped on Windows.
                if ((SystemUtils.IS_OS_WINDOWS && !groupName.toLowerCase().contains("windows")) ||
                        SystemUtils.IS_OS_LINUX && groupName.toLowerCase().contains("windows")) {
                    continue;
                }
                ScanRuleGroup scanRuleGroup = scanRuleGroups.get(groupName);
                List<ServerInfo> scanByGroup = scanByGroup(scanRuleGroup);
                logger.info("{} 扫描完成:已扫描服务数:{}",
                        groupName, scanByGroup.size());
                logger.debug("---------{}扫描完成---------", groupName);
                scanByGroup.forEach(serverInfo -> logger.debug("【扫描到服务:】{}", serverInfo));
                logger.debug("---------{}扫描完成---------", groupName);
                activatedServers.addAll(scanByGroup);
            }
            // Status is updated from the complete list of this cycle before any single server is
            // stored.
            serverInfoManager.updateAllServerStatus(activatedServers);
            ServerInfoManager.getInstance().scanAfterOperation(activatedServers);
            // Each server is stored in its own try, so one failing put does not stop the rest.
            for (ServerInfo serverInfo : activatedServers) {
                try {
                    serverInfoManager.putServerInfo(serverInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // ID sync runs only after every put. The data sent next comes from getAllServerInfos,
            // not just this cycle's list, and the env is saved last.
            serverInfoManager.syncId();//同步ID
            SendMsgProcessor.getInstance().sendDataToServer("base", "RobotScanServerInfoHandler", serverInfoManager.getAllServerInfos());
            serverInfoManager.saveEnvIntoProp();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // 完成扫描周期
            ScanTraceManager.finishCycle();
        }
    }

    // 同一目录被多个服务占用时，移除服务名与目录名不一致的记录
    private static void filterErrData(List<ServerInfo> activatedServers) {
        // Groups servers by the absolute path of their serverDir and keeps the paths shared by two
        // or more entries. Example: (app, /opt/app) and (web, /opt/app) give a count of 2 for
        // /opt/app, "web" differs from the folder name "app", and that entry is removed. Removal
        // matches on name plus dir, so every copy of that pair goes. Exceptions are logged and not
        // rethrown.
        try {
            List<String> samePaths = activatedServers.stream().collect(
                    Collectors.groupingBy(serverInfo -> new File(serverInfo.getServerDir()).getAbsolutePath(), Collectors.counting())
            ).entrySet().stream().filter(x -> x.getValue() >= 2).map(Map.Entry::getKey).collect(Collectors.toList());
            if (samePaths.size() > 0) {
                List<ServerInfo> errServerInfo = activatedServers.stream().filter(ac -> !StringUtils.equals(ac.getServerName(), new File(ac.getServerDir()).getName())).collect(Collectors.toList());
                errServerInfo.forEach(serverInfo -> logger.info("[ScanApp] ERR SERVERINFO:{}",
                        serverInfo));
                List<ServerInfo> filterSer = errServerInfo.stream().filter(serverInfo ->
                        samePaths.contains(serverInfo.getServerDir())).collect(Collectors.toList());
                logger.info("[ScanApp] ERR SERVERINFO REMOVE:{},rs:{}", filterSer, activatedServers.removeIf(activatedServer -> filterSer.stream().anyMatch(fs -> StringUtils.equals(fs.getServerName(), activatedServer.getServerName()) && StringUtils.equals(fs.getServerDir(), activatedServer.getServerDir()))));

            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Sets the group name on ScanTraceManager before reading the context. The context may be null,
     * and then no builder trace is recorded.
     */
    public List<ServerInfo> scanByGroup(ScanRuleGroup scanRuleGroup) {
        List<ServerInfo> activedServers = new ArrayList<>();
        String groupName = scanRuleGroup.getScanRuleGroupName();
        ScanTraceManager.setCurrentGroupName(groupName);
        ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();

        scanRuleGroup.getServerName();
        String serverType = scanRuleGroup.getServerType();
        List<String> scanRules = scanRuleGroup.getScanRules();
        List<ScanRuleGroup> depScanGroups = scanRuleGroup.getDepScanRuleGroups();
        // Produces at most one builder per key of the map built inside scan.
        List<ServerInfo.ServerInfoBuilder> serverInfoBuilders = scan(scanRules);
        for (ServerInfo.ServerInfoBuilder serverInfoBuilder : serverInfoBuilders) {
            try {
                List<ServerInfo> depServerInfos = new ArrayList<>();
                // Dependency groups are scanned again for each main builder, so each builder gets
                // its own newly built list. Dependency builders are built without the
                // dir/name/port validation applied below.
                for (ScanRuleGroup depScanRuleGroup : depScanGroups) {
                    List<String> depScanRules = depScanRuleGroup.getScanRules();
                    List<ServerInfo.ServerInfoBuilder> depServerInfoBuilders = scan(depScanRules);
                    for (ServerInfo.ServerInfoBuilder depServerInfoBuilder : depServerInfoBuilders) {
                        ServerInfo serverInfo = depServerInfoBuilder.build();
                        depServerInfos.add(serverInfo);
                    }
                }
                // When no dependency server is found, the builder's dependency field is left
                // unchanged.
                if (!depServerInfos.isEmpty()) {
                    serverInfoBuilder.depServerInfos(depServerInfos);
                }
                serverInfoBuilder.servertype(serverType);
                serverInfoBuilder.isMasterNode(0);
                serverInfoBuilder.scanGroupName(scanRuleGroup.getScanRuleGroupName());
                //尝试补全 ServerName和Rootdir
                try {
                    // Only a non-empty dir fills the gaps. For example, dir /opt/weaver/resin
                    // yields name "resin" and rootdir "/opt/weaver/resin", and any error while
                    // doing this is ignored.
                    if (StringUtils.isNotEmpty(serverInfoBuilder.getServerDir())) {
                        if (StringUtils.isEmpty(serverInfoBuilder.getServerName())) {
                            serverInfoBuilder.serverName(new File(serverInfoBuilder.getServerDir()).getName());
                        }
                        if (StringUtils.isEmpty(serverInfoBuilder.getRootdir())) {
                            serverInfoBuilder.rootdir(serverInfoBuilder.getServerDir());
                        }
                    }
                } catch (Throwable throwable) {
                }

                // ==== 追踪: Builder校验（ServerDir+ServerName+ServerPort 三者必须存在）====
                ScanTraceContext.BuilderTrace builderTrace = null;
                if (traceCtx != null) {
                    // A missing PID is traced as "unknown".
                    String pid = serverInfoBuilder.getPid() != null ? String.valueOf(serverInfoBuilder.getPid()) : "unknown";
                    builderTrace = new ScanTraceContext.BuilderTrace(pid);
                    builderTrace.setServerDir(serverInfoBuilder.getServerDir());
                    builderTrace.setServerName(serverInfoBuilder.getServerName());
                    builderTrace.setServerPort(serverInfoBuilder.getServerport());
                }

                // A builder is kept only when dir, name and port are all non-null. This check
                // rejects only null, so an empty dir string still passes it.
                if (serverInfoBuilder.getServerDir() != null) {
                    if (serverInfoBuilder.getServerName() != null && serverInfoBuilder.getServerport() != null) {
                        // Script templates are filled only after dir and name are known non-null.
                        // A null template leaves the matching field null.
                        serverInfoBuilder.startServerSh(parseDirectParam(scanRuleGroup.getStartServerSh(), serverInfoBuilder));
                        serverInfoBuilder.startServerShDir(parseDirectParam(scanRuleGroup.getStartServerShDir(), serverInfoBuilder));
                        serverInfoBuilder.stopServerSh(parseDirectParam(scanRuleGroup.getStopServerSh(), serverInfoBuilder));
                        serverInfoBuilder.stopServerShDir(parseDirectParam(scanRuleGroup.getStopServerShDir(), serverInfoBuilder));
                        // Each discovered server is tagged with this machine's inner IP.
                        serverInfoBuilder.machineInfo(new MachineInfo(IPUtil.getInnerIp()));
                        ServerInfo serverInfo = serverInfoBuilder.build();
                        try {
                            // If the name still holds a "${" placeholder and the rootdir contains
                            // "/webapps", the name becomes the last path segment before the first
                            // "/webapps". Example: /opt/tomcat8/webapps/ROOT gives tmp
                            // /opt/tomcat8 and name "tomcat8". Errors such as a null rootdir are
                            // ignored.
                            if (serverInfo.getServerName().contains("${") && serverInfo.getRootdir().contains("/webapps")) {
                                String tmp = serverInfo.getRootdir().split("/webapps")[0];
                                serverInfo.setServerName(tmp.substring(tmp.lastIndexOf("/") + 1));
                            }
                        } catch (Throwable t) {

                        }
                        try {
                            // The install path defaults to the server dir when it is empty.
                            if (StringUtils.isEmpty(serverInfo.getInstallPath()))
                                serverInfo.setInstallPath(serverInfo.getServerDir());
                        } catch (Exception e) {
                        }

                        try {
                            // 通过 IP端口服务名 + serverDir 完整路径查找
                            String syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(serverInfo.getIpPortServerName() + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                            if (syncServerId == null) {
                                //拼接带或不带 -service 后缀的另一种可能的key
                                if (serverInfo.getServerName().trim().endsWith("-service")) {
                                    // replace removes every occurrence of "-service", not only the
                                    // trailing one.
                                    String ipPortServerName = serverInfo.getIpPortServerName().replace("-service", "");

                                    syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                                    if (syncServerId != null) {
                                        serverInfo.setServerName(serverInfo.getServerName().trim().replace("-service", ""));
                                    }
                                } else {
                                    String ipPortServerName = serverInfo.getIpPortServerName() + "-service";
                                    syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                                    if (syncServerId != null) {
                                        serverInfo.setServerName(serverInfo.getServerName().trim() + "-service");
                                    }
                                }
                            }
                            // Only a found ID is stored, prefixed "sync_". Otherwise the existing
                            // id is left as it is.
                            if (syncServerId != null) {
                                // 同步ID加前缀
                                serverInfo.setId("sync_" + syncServerId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the lookup throws, this builder is dropped and never added to the
                            // result.
                            continue;
                        }

                        serverInfo.setEnable("1");
                        serverInfo.setIsScanned(1);

                        activedServers.add(serverInfo);

                        // ==== 追踪: Builder构建成功 ====
                        if (builderTrace != null) {
                            builderTrace.setServerName(serverInfo.getServerName());
                            builderTrace.setServerPort(serverInfo.getServerport());
                            builderTrace.addStep(new ScanTraceStep(
                                    ScanTracePhase.INSTALL_CHECK, groupName, true,
                                    "服务发现成功: " + serverInfo.getServerName() + ":" + serverInfo.getServerport()));
                            builderTrace.setResult("DISCOVERED");
                            traceCtx.recordBuilderTrace(groupName, builderTrace);
                            // 控制台极简追踪
                            logger.info("[ScanTrace] PID={} [{}] DISCOVERED - {}:{}",
                                    builderTrace.getPid(), groupName, serverInfo.getServerName(), serverInfo.getServerport());
                        }
                    } else {
                        // In this branch the dir is non-null, so the missing list names the server
                        // name, the port, or both.
                        logger.debug("[ScanApp] build serverInfo continue,ServerDir:{},ServerName:{},ServerPort:{}", serverInfoBuilder.getServerDir(), serverInfoBuilder.getServerName(), serverInfoBuilder.getServerport());

                        // ==== 追踪: Builder校验失败（缺少必要字段）====
                        if (builderTrace != null) {
                            List<String> missing = new ArrayList<>();
                            if (serverInfoBuilder.getServerDir() == null) missing.add("serverDir");
                            if (serverInfoBuilder.getServerName() == null) missing.add("serverName");
                            if (serverInfoBuilder.getServerport() == null) missing.add("serverPort");
                            builderTrace.addStep(new ScanTraceStep(
                                    ScanTracePhase.BUILDER_VALIDATION, groupName, false,
                                    "缺失必要字段: " + String.join(", ", missing)));
                            builderTrace.setResult("VALIDATION_FAILED");
                            builderTrace.setReason("缺失字段: " + String.join(", ", missing));
                            traceCtx.recordBuilderTrace(groupName, builderTrace);
                            logger.info("[ScanTrace] PID={} [{}] VALIDATION_FAILED - 缺失字段: {}",
                                    builderTrace.getPid(), groupName, String.join(", ", missing));
                        }
                    }
                } else {
                    logger.debug("[ScanApp] build serverInfo continue,ServerDir:{},ServerName:{},ServerPort:{}", serverInfoBuilder.getServerDir(), serverInfoBuilder.getServerName(), serverInfoBuilder.getServerport());

                    // ==== 追踪: Builder校验失败（ServerDir为空）====
                    if (builderTrace != null) {
                        // serverDir is always reported in this branch, followed by any other null
                        // field.
                        List<String> missing = new ArrayList<>();
                        missing.add("serverDir");
                        if (serverInfoBuilder.getServerName() == null) missing.add("serverName");
                        if (serverInfoBuilder.getServerport() == null) missing.add("serverPort");
                        builderTrace.addStep(new ScanTraceStep(
                                ScanTracePhase.BUILDER_VALIDATION, groupName, false,
                                "缺失必要字段: " + String.join(", ", missing)));
                        builderTrace.setResult("VALIDATION_FAILED");
                        builderTrace.setReason("缺失字段: " + String.join(", ", missing));
                        traceCtx.recordBuilderTrace(groupName, builderTrace);
                        logger.info("[ScanTrace] PID={} [{}] VALIDATION_FAILED - 缺失字段: {}",
                                builderTrace.getPid(), groupName, String.join(", ", missing));
                    }
                }
            } catch (Throwable throwable) {
                // Any failure for one builder is logged, and the loop moves on to the next
                // builder.
                logger.error(serverInfoBuilder + "服务扫描错误", throwable);
            }
        }
        // Holds only builders that passed validation and the ID lookup, in the order scan returned
        // them.
        return activedServers;
    }

    /**
     * Replaces every occurrence of ${serverDir} and ${serverName} with the builder's values, and a
     * null template returns null. Example: "${serverDir}/bin/start.sh" with dir /opt/resin gives
     * "/opt/resin/bin/start.sh". String.replace throws on a null replacement, which is why the
     * callers invoke this only after dir and name are known non-null.
     */
    private String parseDirectParam(String startServerSh, ServerInfo.ServerInfoBuilder serverInfoBuilder) {
        String serverDir = "${serverDir}";
        String serverName = "${serverName}";
        if (startServerSh == null) {
            return null;
        }
        if (startServerSh.contains(serverDir)) {
            startServerSh = startServerSh.replace(serverDir, serverInfoBuilder.getServerDir());
        }

        if (startServerSh.contains(serverName)) {
            startServerSh = startServerSh.replace(serverName, serverInfoBuilder.getServerName());
        }
        return startServerSh;
    }


    /**
     * One map is passed to buildServerInfo for every rule in this call, so all rules write into a
     * single keyed collection of builders. A rule that throws is printed and skipped.
     */
    private List<ServerInfo.ServerInfoBuilder> scan(List<String> scanRules) {
        Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders = new HashMap<>();
        ServerInfoFactory serverInfoFactory = ServerInfoFactory.getFactory();
        // The factory cache is initialized again on every scan call, before any rule runs,
        // including each dependency scan.
        ServerInfoFactory.initCache();
        for (String activeRule : scanRules) {
            try {
                ScanRuleGui scannerRule = ScanRuleManager.getScanRule(activeRule);
                serverInfoFactory.buildServerInfo(serverInfoBuilders, scannerRule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<ServerInfo.ServerInfoBuilder> result = new ArrayList<>();
        // The result follows HashMap iteration order, not the order of the rules.
        for (String key : serverInfoBuilders.keySet()) {
            result.add(serverInfoBuilders.get(key));
        }
        return result;
    }

}
