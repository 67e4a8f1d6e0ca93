/*
 * Serves the system-migration web page through one POST dispatcher. doPost compares the operation
 * name against fixed endpoint strings and runs the first matching branch, handing the real work to
 * the migration, IP-change, path-move and attachment services. Results go back in one of two ways:
 * through failedFS and successedFS, which carry a numeric status, or through
 * HttpResponse.createInstance and the inherited failed helper. Much of the state shared between
 * requests lives in static fields of MigrationService and StartMigrationService, such as
 * migrationMap, distributeEntities, the new database address and the install flags, so one
 * request's effects are seen by the next. Several branches also read the migration uuid from
 * uuidFile.txt under ZipFolderService.MIGRATION_DIR.
 */
package weaver.monitor.rule.common.ui.systemMigration.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.IpChangeDeployMode;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.services.DiskShareForNfsData;
import weaver.monitor.rule.common.ui.systemMigration.services.IpChangeService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationAroundService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationEnvIPCheck;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.MoveServerInstallPathService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleMulityChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.WindowsZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;

/**
 * Subclass of BaseControl whose doPost override handles every migration endpoint. Beyond one
 * MigrationService instance, the class keeps no state of its own.
 */
public class MigrationControl extends BaseControl {
    /**
     * Builds a failure envelope whose status is always 0. When temp is a String, data is that
     * message passed through HttpResponse.gjhStringBuilder; otherwise HttpResponse.getResponseGjh
     * is called on temp and data is temp itself. An exception from either helper is only printed,
     * so the envelope still comes back with status 0, possibly without data. Because the method is
     * static synchronized, concurrent callers take turns on the class lock.
     */
    public static synchronized JSONObject failedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder(((String) temp)));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    /**
     * Builds the same envelope as failedFS but with status 1. The page can tell the two apart only
     * by this status, so branches that report "nothing to change" still use failedFS and get
     * status 0.
     */
    public static synchronized JSONObject successedFS(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder(((String) temp)));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }
    /**
     * A per-controller instance used by most branches. The data these calls work on, such as
     * migrationMap, distributeEntities and checkAroundRest, is reached as static members of
     * MigrationService, so separate controller instances still share it.
     */
    MigrationService migrationService = new MigrationService();

    /**
     * Dispatches on the exact operation string, checking branches top to bottom; the first branch
     * that returns ends the call. A branch that does not return lets control run on through the
     * later name checks and finally to the null return at the end. Most branches read requestBody
     * without a null check; only the taskId read guards against a missing body.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Any exception from the environment IP extraction is logged and turned into a status-0
        // envelope instead of being propagated to the page.
        if ("acquireEnvIPShow.json".equals(operation)) { //当前环境ip提取展示
            try {
                return new MigrationEnvIPCheck().acquireEnvIPShow();
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("当前环境IP提取失败:" + e.toString());
                return failedFS("acquireEnvIPShow当前环境IP提取失败，请联系运维平台");
            }
        }
        // fixMachineInfoIp runs before EnvCheck.checkSingleStandMethod and before the source IPs
        // are read, so both later steps see whatever it updated.
        if ("singleStandAloneChangeIpCheckEnv.json".equals(operation)) { //单体环境ip提取
            //调用主节点IP自动变更接口
            new SingleStandAloneChangeIpService().fixMachineInfoIp();
            SystemMigrationLogger.info("已调用陈甲的主节点IP自动变更接口");

            //检测环境
            boolean flag = EnvCheck.checkSingleStandMethod();
            if (flag) {
                Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
                SystemMigrationLogger.info("ipsetSIZE:" + ipSet.size());
                List<String> innerIpList = IPUtil.getInnerIps();
                if (null != innerIpList && innerIpList.size() > 0) {
                    for (String innerIp : innerIpList) {
                        if (ipSet.contains(innerIp) && !innerIp.contains("127.0.0.1")) {
                            SystemMigrationLogger.info("removeFromIpSet:" + innerIp);
                            ipSet.remove(innerIp);
                        }
                    }

                }
                if (ipSet.size() == 1) {
                    for (String ip : ipSet) {
                        if (ip.contains("127.0.0.1")) {
                            SingleStandAloneChangeIpService.restartAroundByIpChange();
                            return failedFS("当前环境没有需要调整的IP，直接重启所有服务完成后，使用系统即可");
                        }
                    }
                }
                // An empty set means every configured IP already matches this host. It is handled
                // the same way: the around services restart and the result is reported with status
                // 0.
                if (ipSet.size() < 1) {
                    SingleStandAloneChangeIpService.restartAroundByIpChange();
                    return failedFS("当前环境没有需要调整的IP，直接重启所有服务完成后，使用系统即可");
                }
                return successedFS("success");
            } else {
                // The environment check failed. Only standalone deployments continue from here,
                // and Windows is rejected. A manual setup must then be shown either by
                // EnvCheck.checkSwitchFlag or by a ChangeIp.properties file under MIGRATION_DIR in
                // a folder named for today in yyyyMMdd form.
                if (NacosService.isStandAlone()) {
                    if (SystemUtils.IS_OS_WINDOWS) {
                        return failedFS("windows环境单体多机环境不支持自动替换,请联系周乙，吴丙");
                    }
                    //如果是手动替换的,判断之前是否已经执行了备份脚本,会在当前日期目录下存一个ChangeIp.properties
                    String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMdd");
                    // The folder name comes from the current day, so a backup taken on an earlier
                    // day does not satisfy this file check.
                    String filePath = ZipFolderService.MIGRATION_DIR + File.separator + dataStr + File.separator + "ChangeIp.properties";
                    //检测环境变量是否执行了备份
                    flag = EnvCheck.checkSwitchFlag();
                    if (!flag) {
                        if (!new File(filePath).exists()) {
                            return failedFS("请阅读单体环境IP变更手册，进行必要的配置，手册链接: https://share.note.youdao.com/s/OamWabYa");
                        }
                    }

                    // The robot status text must contain "success". Any other text is passed back
                    // unchanged as the failure message.
                    String res = SingleMulityChangeIpService.checkRobotStatus();
                    if (null != res && res.contains("success")) {
                        Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
                        List<String> innerIpList = IPUtil.getInnerIps();
                        // IPs from all normal machine records are added to the local inner IP
                        // list. Addresses of other managed machines therefore also count as
                        // already correct and are removed from the source set.
                        List<MachineInfo> innerMachineList = MachineInfoManager.getInstance().getAllNormalMachineInfos();
                        if (null != innerMachineList && innerMachineList.size() > 0) {
                            for (MachineInfo machineInfo : innerMachineList) {
                                if (!innerIpList.contains(machineInfo.getIp())) {
                                    innerIpList.add(machineInfo.getIp());
                                }
                            }
                        }
                        if (null != innerIpList && innerIpList.size() > 0) {
                            for (String innerIp : innerIpList) {
                                if (ipSet.contains(innerIp)) {
                                    ipSet.remove(innerIp);
                                }
                            }
                        }
                        if (ipSet.contains("127.0.0.1")) {
                            ipSet.remove("127.0.0.1");
                        }
                        if (null == ipSet || ipSet.size() == 0) {
                            return failedFS("当前环境没有需要调整的IP，直接访问使用E10系统统即可");
                        }

                        return successedFS("success");
                    } else {
                        return failedFS(res);
                    }
                } else {
                    return failedFS("当前环境不是单体环境,不支持自动替换");
                }
            }
        }

        if ("singleStandAloneChangeIpGetSourceIp.json".equals(operation)) {
            if (NacosService.isStandAlone()) {
                Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
                List<String> innerIpList = IPUtil.getInnerIps();
                List<MachineInfo> innerMachineList = MachineInfoManager.getInstance().getAllNormalMachineInfos();
                if (null != innerMachineList && innerMachineList.size() > 0) {
                    for (MachineInfo machineInfo : innerMachineList) {
                        if (!innerIpList.contains(machineInfo.getIp())) {
                            innerIpList.add(machineInfo.getIp());
                        }
                    }
                }

                if (null != innerIpList && innerIpList.size() > 0) {
                    for (String innerIp : innerIpList) {
                        if (ipSet.contains(innerIp)) {
                            ipSet.remove(innerIp);
                        }
                    }
                }
                Map<String, String> map = MigrationService.getIpMsgMap();
                if (null != map && map.size() > 0) {
                    // Appending "" turns a missing "ip" entry into the text "null", which is then
                    // simply not found in the set.
                    String dbIp = map.get("ip") + "";
                    if (ipSet.contains(dbIp)) {
                        ipSet.remove(dbIp);
                    }
                }

                if (ipSet.contains("127.0.0.1")) {
                    ipSet.remove("127.0.0.1");
                }
                if (ipSet.contains("192.168.1.1")) {
                    ipSet.remove("192.168.1.1");
                }

                if (null == ipSet || ipSet.size() == 0) {
                    return failedFS("当前环境没有需要调整的IP，直接访问使用E10系统即可");
                }

                return successedFS(ipSet);
            } else {
                return failedFS("当前环境不是单体环境,不支持自动替换");
            }
        }
        // Parses pageMsgStr of the form source:target, optionally comma-separated, and applies
        // each pair through SingleStandAloneChangeIpService.changeIp. It stops at the first result
        // that does not contain "success", and pairs applied before that failure stay applied.
        if ("singleStandAloneChangeIpStartChange.json".equals(operation)) {
            String pageMsgStr = (String) requestBody.get("pageMsgStr");
            if (null == pageMsgStr || pageMsgStr.length() < 1) {
                return failedFS("未获取到页面输入信息，请联系运维平台");
            } else if (!pageMsgStr.contains(":")) {
                return failedFS("页面输入信息格式不正确，请联系运维平台" + pageMsgStr);
            } else {

                Map<String, String> ipMap = new HashMap<>();
                if (pageMsgStr.contains(",")) {
                    String[] ipArr = pageMsgStr.split(",");
                    for (String msg : ipArr) {
                        if (!msg.contains(":")) {
                            return failedFS("页面输入信息格式不正确，请联系运维平台" + pageMsgStr);
                        }
                        String[] ipArr2 = msg.split(":");
                        if (ipArr2.length != 2) {
                            return failedFS("页面输入信息格式不正确，请联系运维平台" + pageMsgStr);
                        }
                        ipMap.put(ipArr2[0], ipArr2[1]);
                    }
                } else {
                    String[] ipArr2 = pageMsgStr.split(":");
                    if (ipArr2.length != 2) {
                        return failedFS("页面输入信息格式不正确，请联系运维平台" + pageMsgStr);
                    }
                    ipMap.put(ipArr2[0], ipArr2[1]);
                }

                for (String ip : ipMap.keySet()) {
                    String targetIp = ipMap.get(ip);
                    // Both IPs are trimmed only at this call; the map itself holds the text
                    // exactly as entered.
                    String changeRes = SingleStandAloneChangeIpService.changeIp(ip.trim(), targetIp.trim());
                    if (null != changeRes && changeRes.contains("success")) {
                        continue;
                    } else {
                        return failedFS("替换IP" + ip + "-->" + targetIp + "失败，请联系运维平台" + changeRes);
                    }
                }
                return successedFS("success");
            }

        }


        // taskId is read once for all later branches. Without a body it stays "", and with a body
        // that lacks taskId it becomes null. No branch above this point uses it.
        String taskId = "";
        if (requestBody != null) {
            taskId = (String) requestBody.get("taskId");
        }
        // Decides whether the page may jump to the database-modify step. On Tomcat the answer is
        // success only when the stored source message map has exactly two entries and
        // EnvCheck.DontJumpToDbModifyPage is false; checkHasMigrationPack runs before that last
        // check. Elsewhere, any non-null result from migrationNewIpMsg answers fail first, and
        // only then does the same source-map rule apply.
        if ("migration_jumpToDbModifyPage.json".equals(operation)) {
            String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            if (PlatformConfigHelper.isTomcat()) {
                Map<String, String> map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
                if (null != map && map.size() == 2) {
                    new MigrationService().checkHasMigrationPack();
                    if (EnvCheck.DontJumpToDbModifyPage()) {
                        return HttpResponse.createInstance("fail");
                    }
                    return HttpResponse.createInstance("success");
                } else {
                    return HttpResponse.createInstance("fail");
                }
            }
            Map<String, String> map = StartMigrationService.migrationNewIpMsg(migration_uuid);
            if (map != null) {
                return HttpResponse.createInstance("fail");
            }
            map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
            if (null != map && map.size() == 2) {
                new MigrationService().checkHasMigrationPack();
                if (EnvCheck.DontJumpToDbModifyPage()) {
                    return HttpResponse.createInstance("fail");
                }
                return HttpResponse.createInstance("success");
            } else {
                return HttpResponse.createInstance("fail");
            }
        }
        // Returns the source database map for the uuid in uuidFile.txt so the page can pre-fill
        // the modify form. A null map is passed through unchanged.
        if ("migrationGetSourceDBMsg.json".equals(operation)) {
            //获取数据库信息，用于预制数据库修改界面信息
            String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            Map<String, String> map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
            return HttpResponse.createInstance(map);
        }
        // The new address is stored in static fields of StartMigrationService and also handed to
        // migrationNewIpMsgSave. Neither value is checked for null or format here.
        if ("migrationSubmitNewDbMsg.json".equals(operation)) {
            //保存前端传递的新数据库ip和端口
            String newIp = (String) requestBody.get("newIp");
            String newPort = (String) requestBody.get("newPort");
            SystemMigrationLogger.info("newIp:" + newIp + " newPort:" + newPort);
            StartMigrationService.newDbIp = newIp;
            StartMigrationService.newDbPort = newPort;
            StartMigrationService.migrationNewIpMsgSave(newIp, newPort);
            return HttpResponse.createInstance("success");
        }


        if ("migration_createTaskId.json".equals(operation)) {
            migrationService.checkHasMigrationPack();
            return migrationService.createInstallTaskId();
        }
        // Reports whether the page should offer to continue. On Tomcat with no migration target
        // configured, continue ends up true only when migrationArounInstallFlag is false, because
        // that if/else always writes the final continue value. Otherwise MigrationResult decides:
        // no result gives false, and an unsuccessful result gives true together with the status
        // text from getMigrationStatus.
        if ("migration_continue_check.json".equals(operation)) {
            JSONObject jsonObject = new JSONObject();
            if (PlatformConfigHelper.isTomcat() && StringUtils.isEmpty(PlatformConfigHelper.getMigrationTarget())) {

                if (StartMigrationService.migrationInstallArund) {
                    jsonObject.put("continue", false);
                }

                if (!StartMigrationService.migrationArounInstallFlag) {
                    jsonObject.put("continue", true);
                    jsonObject.put("msg", "请点击按钮继续迁移");
                } else {
                    jsonObject.put("continue", false);
                }
            } else {
                MigrationResult result = MigrationResult.get();
                if (result == null) {
                    jsonObject.put("continue", false);
                } else {
                    boolean value = !result.isSuccess();
                    if (value) {
                        StartMigrationService startMigrationService = new StartMigrationService();
                        String msg = startMigrationService.getMigrationStatus();
                        jsonObject.put("msg", msg);
                    }
                    jsonObject.put("continue", value);
                }
            }
            return HttpResponse.createInstance(jsonObject);
        }

        // On Tomcat, a retry runs with the static retryMigrationTaskId unless
        // migrationInstallArund is set, in which case true is returned without doing any work.
        // After a retry, migrationMap is cleared. On other platforms an empty targetPage stops
        // with false; otherwise migrationTotalEntryContinue runs.
        if ("migration_continue.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            if (PlatformConfigHelper.isTomcat()) {
                if (!StartMigrationService.migrationInstallArund) {
                    boolean falg = new StartMigrationService(targetPage).retryMigrationTotalEntry(StartMigrationService.retryMigrationTaskId);
                    SystemMigrationLogger.info("迁移逻辑结束falg:" + falg);
                    MigrationService.migrationMap = null;
                    return HttpResponse.createInstance(falg);
                } else {
                    return HttpResponse.createInstance(true);
                }
            }
            if (StringUtils.isEmpty(targetPage)) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            new StartMigrationService(targetPage).migrationTotalEntryContinue();
            return HttpResponse.createInstance(true);
        }

        if ("migration_is_root.json".equals(operation)) {
            return HttpResponse.createInstance(true);
        }

        // Both paths first call insertServerMachine and then read the E10_MICRO install path. When
        // uuidFileWindowsToLinux.txt exists in the current uuid folder, the path, jdkPath and
        // nfsPath are replaced by fixed Linux locations, but only if the map already has a path
        // key. Otherwise e10-server0 is appended to the stored path, so /opt/app becomes
        // /opt/app/e10-server0 on Linux.
        if ("migration_rc_default_path.json".equals(operation)) {
            String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
            String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid+File.separator+"uuidFileWindowsToLinux.txt";
            if(new File(windowsToLinuxFile).exists()&&new File(windowsToLinuxFile).isFile()) {
                new MigrationE10Service().insertServerMachine();
                Map<String, Object> map = new InstallMicroService().getInstallPath("E10_MICRO");
                if (map.containsKey("path")) {
                    //微服务的安装目录
                    map.put("jdkPath","/opt/weaver/jdk");
                    map.put("path", "/opt/weaver/e10-server0");
                    map.put("nfsPath","/nfs/data");
                }

                return HttpResponse.createInstance(map);
            }else{
                new MigrationE10Service().insertServerMachine();
                Map<String, Object> map = new InstallMicroService().getInstallPath("E10_MICRO");
                if (map.containsKey("path")) {
                    //微服务的安装目录
                    String installPath = map.get("path").toString() + File.separator + "e10-server0";
                    map.put("path", installPath);
                }
                return HttpResponse.createInstance(map);
            }
        }

        // Two EnvCheck gates must pass before a task id is created. Each failure is thrown as a
        // BaseException with code "500" instead of being returned as an envelope.
        if ("indepnstall_createTaskId.json".equals(operation)) {
            if (!EnvCheck.checkIndependAroundFlag()) {
                throw new BaseException("500", "目前该功能仅用于容器环境，运维平台独立安装周边，请参考容器外迁移手册进行配置后使用");
            }

            if (!EnvCheck.dockerInstallAroundData()) {
                throw new BaseException("500", "当前环境server_machine和around_sevrer表中已有数据，请参考容器外迁移手册进行配置后使用");
            }
            return migrationService.createInstallTaskId();
        }
        if ("independ_delete_server_machine.json".equals(operation)) {
            return HttpResponse.createInstance(true);
        }
        // Standalone deployments read the around-service list from InstallAloneService; other
        // deployments read it from InstallAroundService. For each entry whose serverName contains
        // "nginx", the first machine in machineList gets the source nginx port when that port text
        // is non-empty. Any further machines keep their own ports.
        if ("indepnstall_around_server_query.json".equals(operation)) {
            List<Map<String, Object>> mapList = null;
            if (NacosService.isStandAlone()) {
                mapList = new InstallAloneService().getAroundServiceList(taskId);
            } else {
                mapList = new InstallAroundService().getAroundServiceList(taskId);
            }
            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    String serverName = map.get("serverName").toString();
                    if (serverName.contains("nginx") && MigrationE10Service.getSourceNginxPort().length() > 0) {
                        List<Object> objectList = (ArrayList) map.get("machineList");
                        Map<String, Object> objectMap = (Map<String, Object>) objectList.get(0);
                        objectMap.put("port", MigrationE10Service.getSourceNginxPort());
                        map.put("machineList", objectList);
                    }
                }
            }

            return HttpResponse.createInstance(mapList);
        }
        if ("indepnstall_rc_machine_query.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            // page and size are cast directly to Integer and passed with keyword to
            // getEnableMachineInfo.
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");

            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }

        if ("indepnstall_is_root.json".equals(operation)) {
            return HttpResponse.createInstance(true);
        }

        // checkAroundMsg must run before checkAroundRest is read, because the failure text shown
        // to the user comes from that static field. An empty text falls back to a generic message.
        if ("indepnstall_around_server_select.json".equals(operation)) {//周边服务检测
            if (MigrationService.checkAroundMsg(requestBody)) {
                return new InstallAroundService().aroundServerSelect(requestBody);
            } else {
                SystemMigrationLogger.info("周边服务检测不通过:" + MigrationService.checkAroundRest);
                if (MigrationService.checkAroundRest.length() > 0) {
                    throw new BaseException("500", MigrationService.checkAroundRest);
                } else {
                    throw new BaseException("500", "周边服务信息检测异常");
                }
            }
        }

        if ("indepnstall_rc_machine_query.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");

            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }
        // Requires a non-empty targetPage. The flag returned by
        // dockerMonitorMigrationInstallAround is only logged; the response is always the string
        // "true".
        if ("independ_startInstallArond.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            if (null == targetPage || targetPage.length() < 1) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            boolean falg = new StartMigrationService(targetPage).dockerMonitorMigrationInstallAround(taskId);
            SystemMigrationLogger.info("迁移逻辑结束falg:" + falg);
            return HttpResponse.createInstance("true");
        }

        // Works like the start branch but calls the retry variant with the current taskId. The
        // response is again the string "true" whatever the flag is.
        if ("independ_RetryStartInstallArond.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            if (null == targetPage || targetPage.length() < 1) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            boolean falg = new StartMigrationService(targetPage).retryDockerMonitorMigrationInstallAround(taskId);
            SystemMigrationLogger.info("迁移逻辑结束falg:" + falg);
            return HttpResponse.createInstance("true");
        }


        // Builds the list the same way as the independent-install query. The service source
        // depends on standalone mode, and the first machine of each nginx entry gets the source
        // nginx port when one is known.
        if ("migration_around_server_query.json".equals(operation)) {
            List<Map<String, Object>> mapList = null;
            if (NacosService.isStandAlone()) {
                mapList = new InstallAloneService().getAroundServiceList(taskId);
            } else {
                mapList = new InstallAroundService().getAroundServiceList(taskId);
            }

            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    String serverName = map.get("serverName").toString();
                    if (serverName.contains("nginx") && MigrationE10Service.getSourceNginxPort().length() > 0) {
                        List<Object> objectList = (ArrayList) map.get("machineList");
                        Map<String, Object> objectMap = (Map<String, Object>) objectList.get(0);
                        objectMap.put("port", MigrationE10Service.getSourceNginxPort());
                        map.put("machineList", objectList);
                    }
                }
            }
            return HttpResponse.createInstance(mapList);
        }
        // As in the independent variant, checkAroundMsg fills checkAroundRest, which becomes the
        // BaseException message when the check fails.
        if ("migration_around_server_select.json".equals(operation)) {//周边服务检测
            if (MigrationService.checkAroundMsg(requestBody)) {
                return new InstallAroundService().aroundServerSelect(requestBody);
            } else {
                SystemMigrationLogger.info("周边服务检测不通过:" + MigrationService.checkAroundRest);
                if (MigrationService.checkAroundRest.length() > 0) {
                    throw new BaseException("500", MigrationService.checkAroundRest);
                } else {
                    throw new BaseException("500", "周边服务信息检测异常");
                }
            }
        }
        if ("migration_rc_machine_query.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }
        // Removes the entry with the matching id from the static distributeEntities list. If
        // several entries match, the last one found is removed. If none match, the list is left
        // unchanged but true is still returned.
        if ("migration_bind_machine_delete.json".equals(operation)) {//移除绑定机器
            String id = (String) requestBody.get("id");
            if (null == id || id.length() < 1) {
                return HttpResponse.createInstance(false);
            } else {
                MigrationDistributeEntity entityRemove = null;
                for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                    if (id.equals(entity.getId())) {
                        entityRemove = entity;
                    }
                }
                MigrationService.distributeEntities.remove(entityRemove);
                return HttpResponse.createInstance(true);
            }
        }

        // checkHasMigrationPack runs before the bind list for the current taskId is built.
        if ("migration_bind_machine_list.json".equals(operation)) {
            migrationService.checkHasMigrationPack();
            return migrationService.migrationBindMachineList(taskId);
        }
        // On Tomcat with no migration target configured, the retry uses the taskId from this
        // request, clears migrationMap afterwards and returns the service flag. On other platforms
        // an empty targetPage answers false, and a non-empty one resumes through
        // migrationTotalEntryContinue.
        if ("retryMigration.json".equals(operation)) {
            if (PlatformConfigHelper.isTomcat() && StringUtils.isEmpty(PlatformConfigHelper.getMigrationTarget())) {
                String targetPage = (String) requestBody.get("targetPage");
                Map<String, String> map = new HashMap<>();
                map.put("taskId", taskId);
                map.put("targetPage", targetPage);
                boolean falg = new StartMigrationService(targetPage).retryMigrationTotalEntry(taskId);
                SystemMigrationLogger.info("迁移逻辑结束falg:" + falg);
                MigrationService.migrationMap = null;
                return HttpResponse.createInstance(falg);
            }
            String targetPage = (String) requestBody.get("targetPage");
            if (StringUtils.isEmpty(targetPage)) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            new StartMigrationService(targetPage).migrationTotalEntryContinue();
            return HttpResponse.createInstance(true);
        }

        if ("migration_rc_machine_page_query.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }
        // Cleanup happens only while migrationArounInstallFlag is set. It resets the static map
        // and bind list, closes the event keyed by "migration_createTaskId.json" and runs
        // clearMemoryData. The response is true whether or not anything was cleared.
        if ("migration_delete_server_machine.json".equals(operation)) {
            if (StartMigrationService.migrationArounInstallFlag) {//真正处理删除所有数据的操作
                //清精静态变量内部数据
                MigrationService.migrationMap = null;
                MigrationService.distributeEntities = new ArrayList<>();
                //关闭调用的任务
                MonitorCheckService.closeMutEvent("migration_createTaskId.json");
                //删除server_machine around_server数据
                MigrationService.clearMemoryData();
            }
            return HttpResponse.createInstance(true);
        }
        // Suggests a node count for each server. Only names containing "$" are kept, reduced to
        // the part after the first "$", so "micro$weaver-app" becomes "weaver-app". Every server
        // gets 1 node when the checkMem property is "0" or when fewer than two machine ids are
        // given. Any exception in the block returns the generic failure message.
        if ("migration_handle_nodes.json".equals(operation)) {
            try {
                List<String> servers = new ArrayList<>();
                List<String> handlerList = (List<String>) requestBody.get("servers");
                if (null != handlerList && handlerList.size() > 0) {
                    for (String serverName : handlerList) {
                        if (null != serverName && serverName.length() > 0 && serverName.contains("$")) {
                            serverName = serverName.split("\\$")[1];
                            servers.add(serverName);
                        }
                    }
                }
                List<String> machineIds = (List<String>) requestBody.get("machineIds");

                Map<String, Integer> resultMap = new HashMap<>();

                String checkMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkMem");
                if ("0".equals(checkMem)) {
                    for (String server : servers) {
                        resultMap.put(server, 1);
                    }
                    return HttpResponse.createInstance(resultMap);
                }
                if (machineIds.size() < 2) {
                    for (String server : servers) {
                        resultMap.put(server, 1);
                    }
                    return HttpResponse.createInstance(resultMap);
                }
                long machineFreeMem = LinuxOP.getMachineFreeMem(machineIds, taskId);

                // 2048 per server is the fallback need, used when getServerNeedMem throws;
                // otherwise its result is doubled. Example: three servers start at 6144, while a
                // measured need of 2000 becomes 4000.
                long serverNeedMem = (servers.size() * 2048);
                try {
                    serverNeedMem = LinuxOP.getServerNeedMem(servers, taskId) * 2L;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The margin must exceed 3096 before any server gets 2 nodes. Example: free 8000
                // minus need 4000 leaves 4000, so servers whose SERVER_MAP entry isNeed get 2 and
                // all others get 1. Free 7000 minus 4000 leaves 3000, so every server gets 1.
                if (machineFreeMem - serverNeedMem > 3096) {
                    for (String server : servers) {
                        int nodes = 1;
                        if (null != InstallConstant.SERVER_MAP.get(server)) {
                            nodes = InstallConstant.SERVER_MAP.get(server) != null ?
                                    InstallConstant.SERVER_MAP.get(server).isNeed() ? 2 : 1:1;
                        } else{
                            nodes = 1;
                        }

                        resultMap.put(server, nodes);
                    }
                } else {
                    for (String server : servers) {

                        resultMap.put(server, 1);
                    }
                }
                return HttpResponse.createInstance(resultMap);
            } catch (Exception e) {
                e.printStackTrace();
                return failed("初始分配节点数失败！");
            }
        }
        if ("migration_bind_machine.json".equals(operation)) {//批量绑定机器
            return migrationService.bind_machine(requestBody);
        }
        // A server name containing "$" is cut to the part after the first "$" before querying, the
        // same rule used when assigning node counts.
        if ("migration_bind_machine_query.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            if (null != serverName && serverName.length() > 0 && serverName.contains("$")) {
                serverName = serverName.split("\\$")[1];
            }
            return migrationService.migration_bind_machine_query(taskId, serverName);
        }


        // Updates every distributeEntities entry whose id matches. Machine id, port and server
        // name come from the body, and the IP is looked up from the machine record. When machineId
        // equals the hard-coded id in the comparison below, the entry is flagged as master node
        // "1" with the fixed master machine name. Otherwise the IP also serves as the machine name
        // and the flag is "0".
        if ("migration_bind_machine_update.json".equals(operation)) {
            String id = (String) requestBody.get("id");
            String machineId = (String) requestBody.get("machineId");
            String port = (String) requestBody.get("port");
            String serverName = (String) requestBody.get("serverName");
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                if (null != entity.getId() && entity.getId().equals(id)) {
                    entity.setMachineId(machineId);
                    // getMachineInfoById must return a record here, because its IP is read
                    // directly.
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                    if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        entity.setIsMasterNode("1");
                        entity.setMachineName("运维平台主节点");
                        entity.setIp(ip);
                    } else {
                        entity.setMachineName(ip);
                        entity.setIp(ip);
                        entity.setIsMasterNode("0");
                    }
                    entity.setPort(port);
                    entity.setServerName(serverName);
                }

            }
        }
        // Applies one install path and one JDK path to all bound entries, with nfsPath fixed to
        // /nfs/data. Disk space is checked on every entry's machine first, so a failing check
        // returns before any entry has been changed.
        if ("migration_micro_server_installpath_update.json".equals(operation)) {
            //保存安装路径，
            String nfsPath = "/nfs/data";
            String installPath = (String) requestBody.get("installPath");

            if (StringUtils.isEmpty(installPath)) {
                return failed("安装目录不能为空");
            }
            String jdkPath = (String) requestBody.get("jdkPath");
            if (StringUtils.isEmpty(jdkPath)) {
                return failed("jdk目录不能为空");
            }


            //---------------------- checkDisk ---------------------
            String checkDisk ;
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                String machineId = entity.getMachineId();
                checkDisk = EnvCheck.checkInstallPathDiskSpace(installPath, machineId);
                if (!checkDisk.equals("success")) {
                    return failed(checkDisk);
                }
            }
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {

                entity.setJdkPath(jdkPath);
                // weaver-im entries keep their previous install path and port instead of the
                // submitted path. They still receive the JDK and NFS paths.
                if (entity.getServerName().contains("weaver-im")) {
                    entity.setInstallPath(entity.getLastInstallPath());
                    entity.setPort(entity.getLastPort());
                } else {
                    entity.setInstallPath(installPath);
                }
                entity.setNfsPath(nfsPath);
            }

            return HttpResponse.createInstance(true);
        }
        // Creates a MigrationWsUtil for the page, then starts the full migration for taskId. The
        // service flag is returned, and migrationMap is cleared afterwards whatever the outcome.
        if ("migration_install_start.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            if (null == targetPage || targetPage.length() < 1) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            new MigrationWsUtil(targetPage);
            Map<String, String> map = new HashMap<>();
            map.put("taskId", taskId);
            map.put("targetPage", targetPage);
            boolean falg = new StartMigrationService(targetPage).migrationTotalEntry(taskId);
            SystemMigrationLogger.info("迁移逻辑结束falg:" + falg);
            MigrationService.migrationMap = null;
            return HttpResponse.createInstance(falg);

        }
        // Windows gets an explanatory message. On other systems restorePackPrcocess runs, and this
        // branch returns no value.
        if ("restorePackPrcocess.json".equals(operation)) {
            // 恢复打包进度
            if (SystemUtils.IS_OS_WINDOWS) {
                return HttpResponse.createInstance("windows暂不支持恢复迁移任务,请直接通过日志e-monitor/app/log/ws/migration-日期.log文件查看打包进度");
            }
            // a service of its own: the running pack it follows holds this control's instance
            new MigrationService().restorePackPrcocess();
        }
        // targetPage comes from the request attribute first, and from the body only when the
        // attribute is missing or empty. On non-Windows systems migrationMap is recreated holding
        // only targetPage before packing starts; checkExistAndStartMigration later reads that
        // value back. On Windows a new migration folder is made and zipped, and no value is
        // returned.
        if ("packMigrationZipStart.json".equals(operation)) {
            //开始迁移打包
            String targetPage = (String) request.getAttribute("targetPage");
            if (null == targetPage || targetPage.length() < 1) {
                targetPage = requestBody.get("targetPage").toString();
            }
            if (!SystemUtils.IS_OS_WINDOWS) {
                MigrationService.migrationMap = new HashMap<>();
                MigrationService.migrationMap.put("targetPage", targetPage);
                return migrationService.packMigrationZipStart(targetPage,false);
            } else {
                WindowsZipFolderService winZipSer = new WindowsZipFolderService(targetPage);
                String migrationUUid = ZipFolderService.mkdirMigrationDir();
                winZipSer.widnowsZipServerFolder(migrationUUid);
            }
        }
        // Decides what the migration entry page shows. showWorkbuddyTip is true only on Linux with
        // Tomcat in standalone mode, and any exception while working it out leaves it false. XC
        // platforms must have deploy set in the install config; otherwise a BaseException is
        // thrown before any other check runs.
        if ("checkExistAndStartMigration.json".equals(operation)) {
            JSONObject object = new JSONObject();
            boolean showWorkbuddyTip = false;
            try {
                // WorkBuddy 需要参数：Linux + Tomcat + 单体环境
                showWorkbuddyTip = SystemUtils.IS_OS_LINUX
                        && PlatformConfigHelper.isTomcat()
                        && NacosService.isStandAlone();
            } catch (Exception e) {
                showWorkbuddyTip = false;
            }
            object.put("showWorkbuddyTip", showWorkbuddyTip);
            if (PlatformConfigHelper.isXC()){
                String deploy = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "deploy");
                if (StringUtils.isEmpty(deploy)){
                    throw new BaseException(500,InstallConfigConstant.INSTALL_CONFIG_PATH+"中的deploy参数未赋值");
                }
            }
            try {
                if (SystemUtils.IS_OS_WINDOWS && WindowsZipFolderService.migrationFlag) {
                    object.put("message", "windows环境暂不支持恢复迁移任务,请直接通过日志e-monitor/app/log/ws/migration-日期.log文件查看打包进度");
                    return failedFS(object);
                } else {
                    if (SystemUtils.IS_OS_WINDOWS) {
                        SystemMigrationLogger.info("WINDOWS无迁移任务,继续检查环境");
                        // On Windows with no running pack, the environment check runs directly. A
                        // non-null result from envCheckMethod is returned unchanged as the failure
                        // response, and null means the check passed.
                        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
                        JSONObject checkEnvObj = migrationService.envCheckMethod(infoList, machineInfos);
                        if (null != checkEnvObj) {
                            SystemMigrationLogger.info("迁移停止,环境信息检测失败");
                            return checkEnvObj;
                        } else {
                            object.put("message", "迁移打包环境检测通过");
                            object.put("type", 2);
                            return successedFS(object);
                        }
                    } else {
                        SystemMigrationLogger.info("Linux环境检测");
                        // A running pack together with an existing task, or any existing task on
                        // its own, answers type 1 with the targetPage saved in migrationMap. A
                        // finished pack (status 2) answers type 2 with its zip path, so it wins
                        // over an existing task unless packing is still running. Only when none of
                        // these cases apply is the environment checked.
                        int packStatus = MigrationService.checkPackStatus();//1正在打包，2打包完成

                        if (packStatus == 1&& migrationService.checkExistMigrationTask()) {
                            object.put("message", "已有迁移任务,请确认是否恢复到上次迁移进度页面");
                            object.put("type", 1);
                            object.put("targetPage", MigrationService.migrationMap.get("targetPage"));
                            return successedFS(object);
                        } else if (packStatus == 2) {
                            String zipPath = MigrationService.getCompletedZipPath();
                            object.put("message", "检测到已有打包完成的任务（24小时内），请直接取用，打包文件路径:" + zipPath);
                            object.put("type", 2);
                            return successedFS(object);
                        } else if (migrationService.checkExistMigrationTask()) {
                            object.put("message", "已有迁移任务,请确认是否恢复到上次迁移进度页面");
                            object.put("type", 1);
                            object.put("targetPage", MigrationService.migrationMap.get("targetPage"));
                            return successedFS(object);

                        } else {
							SystemMigrationLogger.info("无迁移任务,继续检查环境");
                            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
                            JSONObject checkEnvObj = migrationService.envCheckMethod(infoList, machineInfos);
                            if (null != checkEnvObj) {
                                // On Linux the tip flag is copied into the failure data when that
                                // data is a JSONObject, so the page can show the tip alongside the
                                // check errors.
                                Object checkData = checkEnvObj.get("data");
                                if (checkData instanceof JSONObject) {
                                    ((JSONObject) checkData).put("showWorkbuddyTip", showWorkbuddyTip);
                                }
                                SystemMigrationLogger.info("迁移停止,环境信息检测失败");
                                return checkEnvObj;
                            } else {
                                object.put("message", "迁移打包环境检测通过");
                                object.put("type", 2);
                                return successedFS(object);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the checks above ends here with a status-0 envelope carrying
                // the message object.
                object.put("message", "检测环境或创建迁移打包任务抛出异常,停止迁移");
                return failedFS(object);
            }
        }


        // This branch and the next few run their service calls without returning, so their
        // response comes from the final null return.
        if ("bakAndClearBasicData.json".equals(operation)) {
            new StartMigrationService().bakAndClearBasicData();
        }
        if ("migrationTotalEntry.json".equals(operation)) {
            new StartMigrationService().migrationTotalEntry(taskId);
        }
        if ("testFixNacosProperties.json".equals(operation)) {
            // fixNacosProperties is called with the same fixed argument on every request to this
            // operation.
            NacosBakProperties.fixNacosProperties("20230517145932");
        }
        if ("fixInstallAround.json".equals(operation)) {
            // InstallMsg runs only when the request carries a non-empty taskId.
            if (null != taskId && taskId.length() > 0) {
                new MigrationAroundService().InstallMsg(taskId);
            }
        }
        if ("testImportData.json".equals(operation)) {
            new StartMigrationService().testImportData();
        }
        if ("checkMoveEnv.json".equals(operation)) {
            //检测环境
            return new MoveServerInstallPathService().checkMoveEnvBy();
        }
        if ("getSupportMoveServer.json".equals(operation)) {
            //获取所有可以迁移的中间件名称,clusterIp 内部name 服务name
            SystemMigrationLogger.info("getSupportMoveServer-->taskId:" + taskId);
            return new MoveServerInstallPathService().getSupportMoveServer(taskId);
        }
        // All four of ip, port, serverName and movePath must be non-empty to start the move. The
        // progress socket helper is created only when targetPage is given, so startMovePath may
        // receive null. When parameters are missing, the error goes out over the socket if one
        // exists, and the branch returns nothing.
        if ("startMovePath.json".equals(operation)) {
            String targetPage=(String) requestBody.get("targetPage");
            String ip = (String) requestBody.get("ip");
            String port = (String) requestBody.get("port");
            String serverName = (String) requestBody.get("serverName");
            String movePath = (String) requestBody.get("movePath");
            MigrationWsUtil wsUtil = null;
            if (null != targetPage && targetPage.length() > 0) {
                wsUtil = new MigrationWsUtil(targetPage);
            }
            if (null != ip && ip.length() > 0 &&
                    null != port && port.length() > 0 &&
                    null != serverName && serverName.length() > 0 &&
                    null != movePath && movePath.length() > 0

            ) {
                JSONObject obj = new MoveServerInstallPathService().startMovePath(wsUtil,ip, serverName, port, movePath);
                return obj;
            } else {
                if(null!=wsUtil){
                    wsUtil.sendWsMessage("前端入参丢失，请联系管理员",1);
                }
            }
        }
        if ("handlerMoveEnd.json".equals(operation)) {
            //补偿key
            return new MoveServerInstallPathService().handlerMoveEnd();
        }
        
        // Only standalone deployments are checked. MigrationService.dbIpChangeEnvCheck returns
        // either "success" or the failure text shown to the user.
        if ("dbIpChangeEnvCheck.json".equals(operation)) {
            // 数据库IP地址替换 - 环境检查
            // 排除不支持的环境
            if (!NacosService.isStandAlone()) {
                return failedFS("微服务环境暂不支持数据库IP地址替换功能，请参考文档处理 https://share.note.youdao.com/s/DQgwLvBQ ");
            }
            String res = MigrationService.dbIpChangeEnvCheck();
            if ("success".equals(res)) {
                return successedFS("检测通过");
            } else {
                return failedFS(res);
            }
        }
        
        if ("getSourceIpMsg.json".equals(operation)) {
            // 获取原始IP端口信息
            Map<String, String> map = MigrationService.getIpMsgMap();
            if (null != map) {
                return successedFS(map);
            } else {
                return failedFS("获取IP端口失败，请联系管理员");
            }
        }
        
        if ("replaceDBMsg.json".equals(operation)) {
            // 执行数据库IP地址替换
            String sourceStr = (String) requestBody.get("sourceStr");
            String targetStr = (String) requestBody.get("targetStr");
            // skipCheck is true only for a JSON boolean true; the string "true" counts as false.
            boolean skipCheck = Boolean.TRUE.equals(requestBody.get("skipCheck"));
            
            // A fresh MigrationService is used here, shadowing the field. Any result other than
            // exactly "success" is returned as the failure message.
            MigrationService migrationService = new MigrationService();
            String resMsg = migrationService.replaceDBMsgByCurl(sourceStr, targetStr, skipCheck);
            
            if ("success".equals(resMsg)) {
                return successedFS("替换数据库地址完成");
            } else {
                return failedFS(resMsg);
            }
        }

        // The gates apply in order: not Windows, Tomcat only, a migrated environment unless the
        // skip flag is set, and every robot reachable. The response lists each enabled machine's
        // name, IP and id, along with local.rootPath from the storage-service Nacos config as the
        // source NFS path.
        if ("afterMigrationFileHandler.json".equals(operation)) {
            // 迁移后附件处理 - 获取机器信息及原附件存储路径
            if (SystemUtils.IS_OS_WINDOWS) {
                return failedFS("Windows环境用不到该功能");
            }
            if (!PlatformConfigHelper.isTomcat()) {
                return failedFS("非Tomcat环境暂不支持");
            }
            if (!EnvCheck.checkFromMigration() && !EnvCheck.skipCheckFromMigration()) {
                return failedFS("只有全系统迁移后才允许使用该功能");
            }
            if (!EnvCheck.checkRobotStatus()) {
                return failedFS("代理节点失联：" + EnvCheck.getLastFailedRobotIps() + "，请检查网络或代理服务状态");
            }
            String value = NacosUtil.getSingleConfigByDataId("eteams-storage-service.properties", "local.rootPath");
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            if (null != machineInfos && machineInfos.size() >= 1) {
                JSONArray array = new JSONArray();
                for (MachineInfo info : machineInfos) {
                    JSONObject object = new JSONObject();
                    object.put("machineName", info.getMachineName());
                    object.put("Ip", info.getIp());
                    object.put("machineId", info.getId());
                    array.add(object);
                }
                JSONObject objectTotal = new JSONObject();
                objectTotal.put("machineData", array);
                objectTotal.put("sourceNfsPath", value);
                return successedFS(objectTotal);
            } else {
                return failedFS("获取当前环境所有机器信息失败");
            }
        }

        if ("checkNfsAttachEnv.json".equals(operation)) {
            String machineId=(String)requestBody.get("machineId");
            String fileNfsPath=(String)requestBody.get("fileNfsPath");
            String targetPage = (String) requestBody.get("targetPage");
            // machineId, fileNfsPath and targetPage must all be non-empty. Whatever preCheck
            // returns is wrapped with status 1, so a failed pre-check shows only in the data
            // itself.
            if (null != machineId && machineId.length() >= 1 &&
                    null != fileNfsPath && fileNfsPath.length() >= 1&&
                    null != targetPage && targetPage.length() >= 1) {
                Object object= new DiskShareForNfsData(targetPage).preCheck(machineId,fileNfsPath);
                return successedFS(object);

            }else{
                return failedFS("入参丢失，请核对后再试");
            }
        }

        if ("executeAttachFile.json".equals(operation)) {
            String machineId=(String)requestBody.get("machineId");
            String fileNfsPath=(String)requestBody.get("fileNfsPath");
            String targetPage = (String) requestBody.get("targetPage");
            if (null != machineId && machineId.length() >= 1 &&
                    null != fileNfsPath && fileNfsPath.length() >= 1&&
                    null != targetPage && targetPage.length() >= 1) {
                // Requires the same three parameters as the pre-check. The result of execute is
                // returned with status 1 whatever it contains.
                Object object= new DiskShareForNfsData(targetPage).execute(machineId,fileNfsPath);
                return successedFS(object);
            }else{
                return failedFS("入参丢失，请核对后再试");
            }
        }

        // ========== IP 自动变更 ==========
        if ("changeIpCheckEnv.json".equals(operation)) {
            // deployMode is optional. If it is absent or empty, null is passed to checkEnv; a code
            // that fromCode cannot map is rejected with the list of accepted codes.
            String deployModeStr = (String) requestBody.get("deployMode");
            IpChangeDeployMode dm = null;
            if (deployModeStr != null && deployModeStr.length() > 0) {
                dm = IpChangeDeployMode.fromCode(deployModeStr);
                if (dm == null) {
                    return failedFS("不支持的部署模式:" + deployModeStr + "，可选值：single_standalone/single_multi/micro");
                }
            }
            String res = IpChangeService.checkEnv(dm);
            if ("success".equals(res)) {
                return successedFS("success");
            } else {
                return failedFS(res);
            }
        }

        if ("changeIpGetSourceIp.json".equals(operation)) {
            // A null or empty source IP set is reported with status 0; otherwise the set itself is
            // the data.
            Set<String> ipSet = IpChangeService.getSourceIps();
            if (ipSet == null || ipSet.isEmpty()) {
                return failedFS("当前环境没有需要调整的IP");
            }
            return successedFS(ipSet);
        }

        if ("changeIpStartChange.json".equals(operation)) {
            String pageMsgStr = (String) requestBody.get("pageMsgStr");
            if (pageMsgStr == null || pageMsgStr.trim().length() < 1) {
                return failedFS("未获取到页面输入的IP对照关系");
            }
            if (!pageMsgStr.contains(":")) {
                return failedFS("页面输入信息格式不正确，应为 原IP1:新IP1,原IP2:新IP2，当前：" + pageMsgStr);
            }

            // 解析映射（精细校验）
            Map<String, String> ipMap = new LinkedHashMap<>();
            String[] msgArr = pageMsgStr.split(",");
            for (String msg : msgArr) {
                if (msg == null || msg.trim().length() < 1) {
                    continue;
                }
                // limit 为 -1 保留末尾空串，新IP留空时仍得到两段
                String[] ipPair = msg.split(":", -1);
                if (ipPair.length != 2) {
                    return failedFS("页面输入信息格式不正确，应为 原IP:新IP，当前：" + msg);
                }
                String sourceIp = ipPair[0].trim();
                String targetIp = ipPair[1].trim();
                // 新IP留空：跳过（前端允许只输部分记录）
                if (targetIp.length() == 0) {
                    continue;
                }
                // 新IP已填 → 原IP必须存在
                if (sourceIp.length() == 0) {
                    return failedFS("已填写新IP但没有填写原IP：" + msg);
                }

                // 校验IP格式
                if (!IPUtil.isIp(sourceIp, false) || !IPUtil.isIp(targetIp, false)) {
                    return failedFS("IP格式不正确：" + sourceIp + " -> " + targetIp);
                }
                // 校验原IP ≠ 新IP
                if (sourceIp.equals(targetIp)) {
                    return failedFS("原IP与新IP不能相同：" + sourceIp);
                }
                // 校验key重复
                if (ipMap.containsKey(sourceIp)) {
                    return failedFS("原IP重复：" + sourceIp);
                }
                // 校验value重复（避免 A→X 同时 B→X）
                if (ipMap.containsValue(targetIp)) {
                    return failedFS("新IP重复：" + targetIp);
                }
                ipMap.put(sourceIp, targetIp);
            }
            // If every segment was blank or had no target, nothing remains to apply, so the
            // request fails here.
            if (ipMap.isEmpty()) {
                return failedFS("未解析到有效的IP对照关系");
            }

            // deployMode（可选）
            String dmStr = (String) requestBody.get("deployMode");
            // Here a code that fromCode maps to null is passed on as null, not rejected as in
            // changeIpCheckEnv.
            IpChangeDeployMode dm = null;
            if (dmStr != null && dmStr.length() > 0) {
                dm = IpChangeDeployMode.fromCode(dmStr);
            }
            // diffPassword（可选）
            Object diffPwdObj = requestBody.get("diffPassword");
            // diffPassword accepts any JSON value through toString, so true and "true" both become
            // "true". When the value is absent it defaults to "false".
            String diffPassword = diffPwdObj == null ? "false" : diffPwdObj.toString();

            SystemMigrationLogger.info("IP变更开始，映射：" + ipMap + "，部署模式：" + dmStr + "，密码不一致：" + diffPassword);
            String changeRes = IpChangeService.executeChangeIp(ipMap, dm, diffPassword);
            // Success requires the exact text "success", whereas the older handler accepted any
            // result that contains it.
            if (changeRes != null && "success".equals(changeRes)) {
                return successedFS("success");
            } else {
                return failedFS("IP变更失败:" + changeRes);
            }
        }

        if ("changeIpRollback.json".equals(operation)) {
            // Any result other than "success" is shown to the user as the failure message.
            String rollbackRes = IpChangeService.rollback();
            if (!"success".equals(rollbackRes)) {
                return failedFS(rollbackRes);
            }
            return successedFS("success");
        }

        if ("changeIpGetStatus.json".equals(operation)) {
            // The status object from IpChangeService is always wrapped with status 1.
            return successedFS(IpChangeService.getStatus());
        }

        // Reached when no branch above returned, including unknown operation names and branches
        // that only run work; the caller gets null.
        return null;
    }

}
