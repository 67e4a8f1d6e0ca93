/*
 * Routes resource-center POST requests by comparing the operation name against a chain of fixed
 * names, in order. The first match runs, and an unmatched name returns null. Each branch hands the
 * request body, and sometimes the servlet request or its "token" header, to a service for
 * machines, servers, databases, node copy or migration, microservice migration, or service start
 * and stop. Most results are wrapped with HttpResponse.createInstance. Some branches return the
 * service's own object, or a status/data JSON from successedNew and failNew. After creating,
 * reporting, registering or deleting a server, the branch calls flushResourceCenter on the
 * ResourceCenterServiceBase singleton before it replies.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.CreateMachineCheck;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.CreateServerWindowsService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.services.secondev.SecondevAdmittanceService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * 资源中心
 *
 */
public class ResourceCenterControl extends BaseControl {
    private static Logger logger = Logger.getLogger(ResourceCenterControl.class);

    /**
     * Builds a new success envelope on each call, with status 1 and the given data under "data".
     * Nothing is shared between calls. For example, successedNew("成功") gives
     * {"status":1,"data":"成功"}.
     */
    public static synchronized JSONObject successedNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * Same shape as successedNew but with status 0. The migration branches use it to return a
     * failure message, such as when saving an auto distribution returns false.
     */
    public static synchronized JSONObject failNew(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * Checks one operation name after another until one matches, so each name must stay unique. A
     * name that matches nothing falls through to the final return null. Casts such as (String) or
     * (List) on requestBody values assume the client sent those JSON types. Any other type throws
     * ClassCastException.
     */
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("rc_init.json".equals(operation)) {
            try {
                // Waits half a second before initialising. If interrupted, the stack trace is
                // printed and initialisation goes on anyway.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 发送初始化安装消息
            SendInstallMsg.sendAllMsg();
            // The result is discarded, so only the call's side effect on the MachineInfoManager
            // singleton matters here. It runs after the install messages are sent and before init.
            MachineInfoManager.getInstance().getLocalMachine();
            return HttpResponse.createInstance(ResourceCenterServiceBase.getInstance().init(requestBody));
        }
        // 机器总数统计
        if ("rc_serverCount.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().serverCount(requestBody));
        }
        // 搜索机器
        if ("rc_searchMachine.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchMachine(requestBody));
        }
        // 机器列表
        if ("rc_list.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().getMahcineList(requestBody));
        }
        if ("rc_searchDb.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchDb(requestBody));
        }
        if ("rc_searchServer.json".equals(operation)) {
            return HttpResponse.createInstance(new ResourceCenterService().searchServer(requestBody));
        }
        // 上传批量创建应用文件
        if ("rc_uploadBatchServer.json".equals(operation)) {
            CreateServerService createServerService = new CreateServerService();
            // Any earlier batch file is cleared before the new upload is read, so a later batch
            // create or delete works on this upload only.
            createServerService.clearBatchFile();
            Object o = createServerService.uploadBatchServer(request);
            // A null result skips the check and is wrapped as it is. A non-null result must be a
            // String. It counts as success only when the success text "上传成功" ends with it;
            // otherwise the message is returned through failed.
            if (o != null) {
                String result = (String) o;
                if (!"上传成功".endsWith(result)) {
                    return failed(result);
                }
            }
            return HttpResponse.createInstance(o);
        }
        if ("rc_deleteBatchServer.json".equals(operation)) {
            Object o = new CreateServerService().deleteBatchServer(requestBody);
            return HttpResponse.createInstance(o);
        }
        if ("rc_createBatchServer.json".equals(operation)) {
            Object o = new CreateServerService().createBatchServer(requestBody);
            return HttpResponse.createInstance(o);
        }
        // 批量上报
        if ("rc_batchReportServer.json".equals(operation)) {
            CreateServerService createServerService = new CreateServerService();
            new CreateServerWindowsService();
            // The batch report result is cast to a string map using the caller's token header. The
            // resource center is refreshed afterwards, so the reported servers show in later list
            // calls.
            Map<String, String> batchReportRs = (Map) createServerService.batchReportServer(requestBody, request.getHeader("token"));
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(batchReportRs);
        }

        // windows批量上报测试
        if ("rc_testCreateWindowsServer.json".equals(operation)) {
            // Expects "ips" to be a JSON array of strings. Each IP becomes a MachineCheckInfo with
            // only its IP set. A missing "ips" key throws NullPointerException in the loop. An
            // empty list reports nothing.
            List<String> ips = (List<String>) requestBody.get("ips");
            List<MachineCheckInfo> machineCheckInfos = new ArrayList<>();
            for (String ip : ips) {
                MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
                machineCheckInfo.setIp(ip);
                machineCheckInfos.add(machineCheckInfo);
            }
            return HttpResponse.createInstance(new CreateServerWindowsService().windowsBatchReportServer(null, machineCheckInfos, request.getHeader("token")));
        }

        /* -----是否信创环境 */
        if ("rc_xc.json".equals(operation)) {

            // The client receives a number, not a boolean: 1 when PlatformConfigHelper reports an
            // XC platform, else 0.
            return HttpResponse.createInstance(PlatformConfigHelper.isXC() ? 1 : 0);
        }
        // 获取操作系统信息
        if ("rc_checkSystemEnv.json".equals(operation)) {
            // Only Windows is detected. Every other OS the JVM runs on, macOS included, is
            // reported as "Linux".
            return HttpResponse.createInstance(SystemUtils.IS_OS_WINDOWS ? "Windows" : "Linux");
        }
        /* -----创建服务 */
        if ("rc_createServer.json".equals(operation)) {
            Object rs = new CreateServerService().rcCreateServer(requestBody, request.getHeader("token"));
            // Flushes after creation whatever the create result was, so the cached resource-center
            // view is rebuilt even when creation failed.
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(rs);
        }
        // 判断是否为linux的非root用户安装
        if("rc_checkNeedPreInstall.json".equals(operation)){
            String account = (String) requestBody.get("account");
            String machineType =(String) requestBody.get("type");
            // True only when this host runs Linux, the requested machine type is "linux" in any
            // case, and the account is not exactly "root". For example, account "weaver" with type
            // "LINUX" gives true on a Linux host. The account must be present, or equals throws
            // NullPointerException.
            return  HttpResponse.createInstance(SystemUtils.IS_OS_LINUX && StringUtils.equalsIgnoreCase("linux", machineType) && !account.equals("root"));
        }

        // 创建windows服务
        if ("rc_createWindowsServer.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateServerWindowsService().rcCreateServer(requestBody, request.getHeader("token")));
        }
        // 检查机器人注册状态
        if ("rc_checkRobotRegistered.json".equals(operation)) {
            // Checks registration with the request body and then flushes, so a newly registered
            // machine shows up in the resource center.
            Object object = new CreateServerWindowsService().checkRobotRegistered(requestBody);
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(object);
        }

        // 创建前检测
        if ("rc_createServerCheck.json".equals(operation)) {
            // Runs the pre-creation check for a single machine. It takes the same token header the
            // create branches use, and only returns the check result without creating anything.
            Object object = new CreateMachineCheck().CreateSingleMachineCheck(requestBody, request.getHeader("token"));
            return HttpResponse.createInstance(object);
        }

        if ("rc_createDb.json".equals(operation)) {
            return HttpResponse.createInstance(new CreateDBService().rcCreateDB(requestBody));
        }
        if ("rc_migrationServer.json".equals(operation)) {
            // The upload list holds one fixed archive path on this host.
            List<String> files = new ArrayList<>();
            files.add("/usr/weaver/monitor3.zip");
            // the machine the package goes to: the setting rc.migrationServer.ip, else the address the code names
            String resp = HttpClient.postUpdateSecurity(MonitorConfig.getProperty("rc.migrationServer.ip", "10.10.27.22"), false, "/usr/111", files);
            System.out.println(resp);
            return resp;
        }
        // 微服务复制
        if ("rc_migrationMicroServer.json".equals(operation)) {
            // The handler's result goes through the inherited finished helper rather than
            // HttpResponse.createInstance.
            return finished(new MigrationMicroservice().handle(requestBody));
        }
        // 创建节点复制任务
        if ("rc_migrationCreateTask.json".equals(operation)) {
            // The copy and migration variants of create task, list services, save sources, bind
            // list, install path, distribution and environment check call the same
            // NodeMigrationService methods. The "_new" suffix alone does not change what they do.
            return new NodeMigrationService().migrationCreateTask(requestBody);
        }
        // 创建节点迁移任务
        if ("rc_migrationCreateTask_new.json".equals(operation)) {
            return new NodeMigrationService().migrationCreateTask(requestBody);
        }
        // 关闭节点迁移任务
        if ("rc_migration_clearTask_new.json".equals(operation)){
            // Clears the node task and always answers with success. No result from cleanTask is
            // checked.
            new NodeMigrationService().cleanTask();
            return successedNew("节点迁移任务关闭");
        }
        
        // 节点迁移 获取服务列表
        if ("rc_migrationgetAllServices_new.json".equals(operation)) {
            return new NodeMigrationService().getAllServiceObj(requestBody);
        }

        // 节点复制 获取服务列表
        if ("rc_migrationgetAllServices.json".equals(operation)) {
            return new NodeMigrationService().getAllServiceObj(requestBody);
        }

        // 节点复制 保存待迁移的节点信息
        if ("rc_migrationNodeNext.json".equals(operation)) {
            return new NodeMigrationService().saveMigrationSourceObj(requestBody);
        }
        // 节点迁移 保存待迁移的节点信息
        if ("rc_migrationNodeNext_new.json".equals(operation)) {
            return new NodeMigrationService().saveMigrationSourceObj(requestBody);
        }
        if ("rc_migrationModifyConfigByPage.json".equals(operation)) {
            // The id, port and task id must arrive as JSON strings; a numeric port would fail the
            // cast.
            String id = (String) requestBody.get("id");
            String port = (String) requestBody.get("serverPort");
            String taskId = (String) requestBody.get("taskId");
            // All three values must be non-null and non-empty, or the reply is false with nothing
            // changed. For example, id "3", serverPort "8080" and taskId "" gives false.
            if (null != id && id.length() >= 1 && null != port &&
                    port.length() >= 1 && null != taskId && taskId.length() >= 1) {
                SystemMigrationLogger.info("是否有节点复制进程:" + NodeMigrationService.copyFlag + "//是否有节点迁移进程:" + NodeMigrationService.copyFlag);
                // When the static copyFlag on NodeMigrationService is set, the port change goes to
                // the node migration task. Otherwise it goes to the microservice migration.
                if (NodeMigrationService.copyFlag) {
                    if (new NodeMigrationService().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    } else {
                        return HttpResponse.createInstance(false);
                    }
                } else if (NodeMigrationService.copyFlag) {
                    if (new NodeMigrationService().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    } else {
                        return HttpResponse.createInstance(false);
                    }
                } else {
                    // Reached when copyFlag is false. MigrationMicroservice.modifyPort's boolean
                    // is passed back as true or false.
                    if (new MigrationMicroservice().modifyPort(id, port, taskId)) {
                        return HttpResponse.createInstance(true);
                    } else {
                        return HttpResponse.createInstance(false);
                    }
                }

            } else {
                return HttpResponse.createInstance(false);
            }
        }
        // 节点复制 获取已经绑定好的服务的集合
        if ("rc_migration_bind_machine_list.json".equals(operation)) {
            return new NodeMigrationService().getAllBindListObj(requestBody);
        }
        // 节点迁移 获取已经绑定好的服务的集合
        if ("rc_migration_bind_machine_list_new.json".equals(operation)) {
            return new NodeMigrationService().getAllBindListObj(requestBody);
        }
        // 节点复制 保存目标节点安装地址
        if ("rc_migration_saveInstallPath.json".equals(operation)) {
            return new NodeMigrationService().saveTargetInstallPath(requestBody);
        }

        // 节点迁移 保存目标节点安装地址
        if ("rc_migration_saveInstallPath_new.json".equals(operation)) {
            return new NodeMigrationService().saveTargetInstallPath(requestBody);
        }

        // 节点复制 重新分配待迁移机器
        if ("rc_migration_distributeMachine.json".equals(operation)) {
            return new NodeMigrationService().distributeMachine(requestBody);
        }
        // 节点迁移 重新分配待迁移机器
        if ("rc_migration_distributeMachine_new.json".equals(operation)) {
            return new NodeMigrationService().distributeMachine(requestBody);
        }
        // 关闭节点复制
        if ("rc_migration_clearTask.json".equals(operation)) {
            // On a Tomcat platform the node copy task is cleared. Otherwise the microservice
            // migration task named by the request body is cleared. Either way the reply is
            // success, with a different message.
            if(PlatformConfigHelper.isTomcat()) {
                new NodeMigrationService().cleanTask();
                return successedNew("节点复制关闭");
            } else {
                // 关闭微服务复制迁移
                new MigrationMicroservice().clearMigrationTask(requestBody);
                return successedNew("服务复制关闭");
            }

        }
        // 节点复制 保存自动分配信息
        if ("rc_migration_autoDistribute_next.json".equals(operation)) {
            // saveAutoDistribute returns a boolean, which is mapped to the status/data envelope:
            // status 1 with "成功", or status 0 asking the user to check the distribution.
            if (new NodeMigrationService().saveAutoDistribute(requestBody)) {
                return successedNew("成功");
            } else {
                return failNew("操作异常,请检查是否分配");
            }
        }
        // 节点迁移 保存自动分配信息
        if ("rc_migration_autoDistribute_next_new.json".equals(operation)) {
            if (new NodeMigrationService().saveAutoDistribute(requestBody)) {
                return successedNew("成功");
            } else {
                return failNew("操作异常,请检查是否分配");
            }
        }
        // 获取服务节点
        if ("getServerNode.json".equals(operation)) {
            // The server node list comes straight from MigrationMicroservice, without the
            // HttpResponse wrapper.
            return new MigrationMicroservice().getServerNode();
        }

        if ("batchConfigAdd.json".equals(operation)) {
            // Converts the request map to JSON text and parses it into ServerConfigIptVO, so its
            // fields are filled by matching JSON key names. Keys that match no field are dropped.
            ServerConfigIptVO serverConfigIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), ServerConfigIptVO.class);
            return HttpResponse.createInstance(new MigrationMicroservice().batchConfigUpdate(serverConfigIptVO));
        }

        // 节点复制 环境检测
        if ("rc_migration_envCheck.json".equals(operation)) {
            // The environment check result is returned as the service produced it, not wrapped.
            return new NodeMigrationService().checkEnvMethod(requestBody);
        }
        // 节点迁移 环境检测
        if ("rc_migration_envCheck_new.json".equals(operation)) {
            return new NodeMigrationService().checkEnvMethod(requestBody);
        }
        // 节点复制 开始复制
        if ("rc_migration_start.json".equals(operation)) {
            // Both start branches return from try, so the finally block pushes the security
            // service whitelist on success and failure alike. The return value is computed before
            // finally runs. On an exception the catch returns a failure response, and finally
            // still runs before it is sent.
            if(PlatformConfigHelper.isTomcat()) {
                try {
                    // Tomcat platforms use migrationStart; other platforms use migrationStartXC.
                    // The result JSON is wrapped on success.
                    JSONObject jsonObject = new NodeMigrationService().migrationStart(requestBody);
                    return HttpResponse.createInstance(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("节点复制功能报错，请排查:" + e.toString());
                    return failed("节点复制功能报错，请排查:" + e.toString());
                } finally {
                    ToolUpgradeLogger.info("节点复制功能结束，调用一次推送安全服务白名单接口,张伟要求的");
                    OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
                }
            } else {
                // 信创环境
                try {
                    JSONObject jsonObject = new NodeMigrationService().migrationStartXC(requestBody);
                    return HttpResponse.createInstance(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("信创节点复制功能报错，请排查:" + e.toString());
                    return failed("信创节点复制功能报错，请排查:" + e.toString());
                } finally {
                    ToolUpgradeLogger.info("信创节点复制功能结束，调用一次推送安全服务白名单接口,张伟要求的");
                    OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
                }
            }
        }
        // 节点迁移 开始迁移
        if ("rc_migration_start_new.json".equals(operation)) {
            // As in rc_migration_start.json, the whitelist push in finally runs on every outcome,
            // and a caught exception returns a failure response.
            try {
                if(PlatformConfigHelper.isTomcat()) {
                    // Unlike rc_migration_start.json, one try block covers both platform choices.
                    // Its catch message does not say which platform failed.
                    return HttpResponse.createInstance(new NodeMigrationService().migrationStart(requestBody));
                } else {
                    return HttpResponse.createInstance(new NodeMigrationService().migrationStartXC(requestBody));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("节点迁移功能报错，请排查:" + e.toString());
            } finally {
                ToolUpgradeLogger.info("节点迁移功能结束，调用一次推送安全服务白名单接口,张伟要求的");
                OutputMessageService.writerSecuritHostAndRefListReal("weaver-security-framework-service");
            }

        }
        // 删除服务
        if ("rc_logoutServer.json".equals(operation)) {
            // Deletes the server through CreateServerService and then flushes, so the deleted
            // server drops out of the resource-center view.
            Object rs = new CreateServerService().rcLogoutServer(requestBody);
            ResourceCenterServiceBase.getInstance().flushResourceCenter();
            return HttpResponse.createInstance(rs);
        }

        // 启动，停止，检查服务状态
        if ("rc_startApp.json".equals(operation)) {
            // Copies the single "serverId" value under "serverIds" in the caller's map before the
            // batch start, so batchStartserver receives it under that key. Any existing
            // "serverIds" value is overwritten.
            requestBody.put("serverIds", requestBody.get("serverId"));
            boolean result = ServerAction.getInstance().batchStartserver(requestBody);
            return HttpResponse.createInstance(Boolean.valueOf(result));
        }
        if ("rc_stopApp.json".equals(operation)) {
            // Unlike start, the stop branch passes the body on unchanged, so the client must send
            // "serverIds" itself.
            boolean result = ServerAction.getInstance().batchStopserver(requestBody);
            return HttpResponse.createInstance(Boolean.valueOf(result));
        }
        if ("rc_checkAppStatus.json".equals(operation)) {
            String serverIds = (String) requestBody.get("serverIds");
            String targetPage = (String) requestBody.get("targetPage");
            // "serverIds" must be a comma-separated string, or split throws NullPointerException.
            // For example, "12,15" becomes two ids. The reply is a fixed completion message, not
            // the status of each server.
            String[] servers = serverIds.split(",");
            ServerAction.getInstance().batchCheckServerStatus(targetPage, servers);
            return HttpResponse.createInstance("检查服务状态完成");
        }

        /* ----- 上传准入文件（二开业务） */
        if ("uploadAdmittanceFile.json".equals(operation)) {
            // The multipart request is handed to the static upload method, and its result is
            // returned without wrapping.
            return SecondevAdmittanceService.uploadAdmittance(request);
        }

        // Reached only when no operation name matched. The caller receives null rather than an
        // error envelope.
        return null;
    }

}
