/*
 * Handles POST requests for server, container, database and monitor-component management by
 * matching the operation name against a fixed chain of checks, reading fields from the request
 * body and delegating to service singletons. Most branches wrap their result with
 * HttpResponse.createInstance, while start/stop and access checks return a
 * MonitorAgentService.ResultDto and the two log-setting branches return an empty string on
 * failure. The checks run top to bottom and the first match returns, so an operation that matches
 * nothing ends with a null result. Branches share one OperatorService per controller instance and
 * one static ToolUpgradeServices.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.helper.ContainerServerInfoHelper;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.DataBaseServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.DbInfoPageService;
import weaver.monitor.rule.common.ui.services.MonitorIp;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.container.ContainerEnvService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.DbInfoPagePwdPathResolver;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.vo.DbInfoPageDetail;
import weaver.monitor.rule.common.ui.vo.DbInfoPageInfo;
import weaver.monitor.rule.common.ui.vo.ServerLibraries;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.toolupgrade.services.ToolUpgradeServices;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.Util;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.vo.input.GetMonitorIpIptVO;
import weaver.monitor.vo.input.GetNodeServerIptVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 服务管理接口
 */
public class ServiceOPControl extends BaseControl {
    /**
     * Per-instance service used by the server-list, server-detail and system-output branches; it
     * holds no request data between calls as far as this class uses it.
     */
    private OperatorService operatorService = new OperatorService();
    private static AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    private static Logger logger = Logger.getLogger(ServiceOPControl.class);
    /**
     * Shared across all controller instances; only the server-settings branch calls it, to fetch
     * version data for merging into the server list.
     */
    public static ToolUpgradeServices services = new ToolUpgradeServices();
    private static OutputStream outputStream = null;

    /**
     * Each branch casts request-body values to the type it expects, so a value of another JSON
     * type (for example a number where a String is cast) raises ClassCastException unless that
     * branch catches Throwable. Only the first two operation names are compared
     * case-insensitively; all later ones must match exactly.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        // Reads the log setting of one server by calling that server's own HTTP endpoint and
        // returning its inner data string.
        if ("getServiceLogStatus.json".equalsIgnoreCase(operation)) {
            try {
                // Concatenating with an empty string turns a missing appId into the text "null",
                // which then finds no server and fails at get(0).
                String appId = requestBody.get("appId") + "";
                // get(0) throws when no server has this id; the catch below turns that into an
                // empty-string response.
                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
                String serviceIp = serverInfo.getMachineInfo().getIp();
                String servicePort = serverInfo.getServerport();
                String serverUrl = serverInfo.getServerUrl();
                String resultJson = "";
                if (null == serverUrl || serverUrl.length() < 2) {
                    serverUrl = "http://" + serviceIp + ":" + servicePort;
                }

                // Both log branches resolve the base URL the same way and differ only in the path
                // and query they append.
                String httpUrl = serverUrl + "/remote/emonitor/getSetting";
                // The returned map carries the HTTP status under "code" and the body under
                // "content"; an empty or null map skips straight to the empty result.
                Map<String, Object> map = HttpClient.doGetAndCode(httpUrl, new HashMap<>(), "utf-8");
                if (map != null && map.size() > 0) {
                    // Outer check is the transport status; the parsed body has its own "code"
                    // field that must also equal "200".
                    String codeObj = map.get("code").toString();
                    if ("200".equalsIgnoreCase(codeObj)) {
                        Object contentObj = map.get("content");
                        // The body is parsed with org.json here, unlike the fastjson used
                        // elsewhere in this class; a body that is not a JSON object throws and
                        // lands in the catch.
                        JSONObject jsonObject = new JSONObject(contentObj.toString());

                        String code = jsonObject.get("code").toString();
                        // Only a data string longer than one character is returned, so a body
                        // whose data is a single character or empty falls through to the empty
                        // result.
                        if (code != null && code.length() > 0 && "200".equals(code)) {
                            String data = jsonObject.get("data").toString();
                            if (null != data && data.length() > 1) {
                                return HttpResponse.createInstance(data);
                            }
                        }
                    }
                } else {
                    logger.info("--------------");
                }
                // Reached on any non-200 status or short data, giving a success-shaped response
                // with an empty string rather than an error.
                return HttpResponse.createInstance(resultJson);
            } catch (Exception e) {
                // Failures are logged with the message only and the client receives a bare empty
                // string, not an HttpResponse.
                logger.error("运维平台日志管理获取服务日志状态失败----" + e.getMessage());
                return "";
            }

        }
        if ("getServiceLogSave.json".equalsIgnoreCase(operation)) {
            try {
                // Missing fields become the literal text "null" and are sent to the remote server
                // as such.
                String appId = requestBody.get("appId") + "";
                String type = requestBody.get("type") + "";
                String status = requestBody.get("status") + "";
                String period = requestBody.get("period") + "";
                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
                String serviceIp = serverInfo.getMachineInfo().getIp();
                String servicePort = serverInfo.getServerport();
                String serverUrl = serverInfo.getServerUrl();

                String resultJson = "";
                if (null == serverUrl || serverUrl.length() < 2) {
                    serverUrl = "http://" + serviceIp + ":" + servicePort;
                }

                // Each query value is URL-encoded in UTF-8 so spaces and reserved characters in
                // type, status or period survive the request.
                String httpUrl = serverUrl + "/remote/emonitor/setting?type=" + URLEncoder.encode(type, "UTF-8")
                        + "&status=" + URLEncoder.encode(status, "UTF-8")
                        + "&period=" + URLEncoder.encode(period, "UTF-8");
                // The remote reply is judged by plain substring tests, so any body containing both
                // "200" and "成功" anywhere counts as success.
                String resultResponse = HttpClient.doPost(httpUrl, null);
                if (resultResponse.contains("200") && resultResponse.contains("成功")) {
                    return HttpResponse.createInstance("200");
                }
                return HttpResponse.createInstance(resultJson);
            } catch (Exception e) {
                logger.error("运维平台日志管理修改日志状态失败----" + e.getMessage());
                // As in the status branch, any exception yields an empty string after logging.
                return "";
            }

        }

        // Lists application servers of the fixed type "ecology"; the two false flags are passed
        // as-is to OperatorService, whose settings-page variant below passes true for the first.
        if ("getServerList.json".equals(operation)) {
            String type = "ecology";
            // Called before building the list and its return value is ignored; the same call
            // precedes the all-server and settings lists.
            RobotServerAction.getInstance().getServerlist();
            Map<String, Object> serviceRs = operatorService.getServerList(requestBody, type, false, false);
            return HttpResponse.createInstance(serviceRs);
        }

        if ("getServerListForAI.json".equals(operation)) {
            HashMap<String, String> map = operatorService.serverAIResult();
            return HttpResponse.createInstance(map);
        }

        if ("getAroundServerListForAI.json".equals(operation)) {
            return HttpResponse.createInstance(operatorService.aroundAIResult());
        }

        if ("getContainerDeploymentList.json".equals(operation)) {
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getContainerDeploymentList());
        }

        if ("getAroundServerDeployList.json".equals(operation)) {
            // Container branches take names straight from the body and leave validation to
            // ContainerEnvService.
            String serverType = (String) requestBody.get("serverType");
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getAroundServerDeploymentList(serverType));
        }

        if ("getOperationVmServerList.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            String op = (String) requestBody.get("operation");
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getOperationVmServerList(serverName, op));
        }

        if ("restartPods.json".equals(operation)) {
            String targetPage = (String)requestBody.get("targetPage");
            // Raw list cast: element types are not checked here, so non-string ids surface only
            // where ContainerEnvService reads them.
            List<String> serverList = (List) requestBody.get("serverIds");
            return HttpResponse.createInstance(ContainerEnvService.getInstance().restartPods(targetPage, serverList));
        }

        if ("startDeployment.json".equals(operation)) {
            String targetPage = (String)requestBody.get("targetPage");
            // The "starts" value is serialized back to JSON and parsed again so loose maps become
            // typed OperationDeploymentVO objects; the stop and change branches do the same with
            // their own keys.
            List<OperationDeploymentVO> startDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("starts")), OperationDeploymentVO.class);
            return HttpResponse.createInstance(ContainerEnvService.getInstance().batchStartDeployments(targetPage, startDeploymentVOList));
        }

        if ("stopDeployment.json".equals(operation)) {
            String targetPage = (String)requestBody.get("targetPage");
            List<OperationDeploymentVO> stopDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("stops")), OperationDeploymentVO.class);
            return HttpResponse.createInstance(ContainerEnvService.getInstance().batchStopDeployments(targetPage, stopDeploymentVOList));
        }

        if ("changeDeployment.json".equals(operation)) {
            String targetPage = (String)requestBody.get("targetPage");
            List<OperationDeploymentVO> stopDeploymentVOList = JSONArray.parseArray(JSON.toJSONString(requestBody.get("changes")), OperationDeploymentVO.class);
            return HttpResponse.createInstance(ContainerEnvService.getInstance().batchChangeDeployments(targetPage, stopDeploymentVOList));
        }


        if ("deploymentDetail.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getDeploymentDetail(serverName));
        }

        // 获取无状态服务yaml
        if ("getDeployYaml.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getDeployYaml(serverName));
        }
        // 获取无状态服务pod yaml
        if ("getPodYaml.json".equals(operation)) {
            // The pod is located through the server's machine name, so the id must first resolve
            // to a known ServerInfo.
            String serverId = (String) requestBody.get("serverId");
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            // An empty lookup means the node list the page showed is out of date; the exception
            // asks the user to refresh instead of failing on get(0).
            if (serverInfos.size() == 0) {
                throw new BaseException("500", "容器节点发生变化，请刷新页面重试");
            }
            return HttpResponse.createInstance(ContainerEnvService.getInstance().getPodYaml(serverInfos.get(0).getMachineInfo().getMachineName()));
        }

        if ("batchCheckDeploymentHealth.json".equals(operation)) {
            List<String> serverNames = (List<String>)requestBody.get("serverNames");
            // String.valueOf keeps a missing targetPage as "null" rather than throwing; both
            // health checks below receive the same page and names and the response carries no
            // data.
            String targetPage = String.valueOf(requestBody.get("targetPage"));

            ContainerEnvService.getInstance().batchCheckDeploymentHealth(targetPage, serverNames);
            ContainerEnvService.getInstance().batchCheckVmHealth(targetPage, serverNames);
            return HttpResponse.createInstance(null);
        }

        if ("isContainerEnv.json".equals(operation)) {
            return HttpResponse.createInstance((ContainerUtil.isNewContainerDeploy()));
        }

        if ("getNodeNum.json".equals(operation)) {
            return HttpResponse.createInstance((ServerAction.getInstance().getContainerNodeNum((String) requestBody.get("serverName"))));
        }

        if ("getServerDetailById.json".equals(operation)) {
            Map<String, Object> rs = new HashMap<>();
            // Detail and libraries are looked up separately with the same serverId and returned
            // together under the keys "serverInfo" and "libraries".
            ServerInfo serverInfo = operatorService.getServerDetailById((String) requestBody.get("serverId"));
            List<ServerLibraries> libraries = operatorService.getServerLibrariesById((String) requestBody.get("serverId"));
            rs.put("serverInfo", serverInfo);
            rs.put("libraries", libraries);
            return HttpResponse.createInstance(rs);
        }

        if ("getAllServerList.json".equals(operation)) {
            RobotServerAction.getInstance().getServerlist();
            Map<String, Object> serviceRs = operatorService.getAllServerList(requestBody);
            // The service's own "code" entry becomes the response's second argument, so its status
            // passes through to the client.
            return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code") + "");
        }

        if ("getAroundServerList.json".equals(operation)) {
            String type = (String) requestBody.get("serverType");
            Map<String, Object> serviceRs = operatorService.getServerList(requestBody, type, false, false);
            // The server type comes from the request, so the same OperatorService list call serves
            // non-ecology server types.
            return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code") + "");
        }

        // Single start and stop return the agent ResultDto with an empty message, while the batch
        // variants use HttpResponse.
        if ("stopserver.json".equals(operation)) {
            return new MonitorAgentService.ResultDto(ServerAction.getInstance().stopServer(requestBody), "");
        }

        if ("batchStopserver.json".equals(operation)) {
            return HttpResponse.createInstance(ServerAction.getInstance().batchStopserver(requestBody));
        }

        if ("startserver.json".equals(operation)) {
            return new MonitorAgentService.ResultDto(ServerAction.getInstance().startServer(requestBody), "");
        }

        if ("batchStartserver.json".equals(operation)) {
            return HttpResponse.createInstance(ServerAction.getInstance().batchStartserver(requestBody));
        }

        if ("batchReStartserver.json".equals(operation)) {
            return HttpResponse.createInstance(ServerAction.getInstance().batchReStartserver(requestBody));
        }

        if ("checkServerStatus.json".equals(operation)) {

            // Missing targetPage becomes "null" and is still used as the WebSocket target below.
            String targetPage = requestBody.get("targetPage") + "";
            ServerInfo serverInfo = ServerAction.getInstance().getStatus(requestBody);
            // In container deployments an E10_MICRO server is addressed by its name and the port
            // reported by KubectlTools, so IP and port are overwritten before the status goes out.
            if (weaver.monitor.rule.common.util.ContainerUtil.isContainerDeploy()) {
                if (serverInfo.getServertype().equals("E10_MICRO")) {
                    MachineInfo machineInfo = serverInfo.getMachineInfo();
                    // The MachineInfo object is modified in place and set back, so the ServerInfo
                    // returned by getStatus carries the new address.
                    machineInfo.setIp(serverInfo.getServerName());
                    serverInfo.setMachineInfo(machineInfo);
                    serverInfo.setServerport(KubectlTools.getPort(serverInfo.getServerName()));
                }
            }
            // The display name replaces the raw name after the container address step, which needs
            // the raw name for KubectlTools.
            serverInfo.setServerName(ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName()));
            // The same status object is pushed to the page over WebSocket and also returned in the
            // HTTP response.
            new WebSocketSender().send(serverInfo, targetPage);
            return HttpResponse.createInstance(serverInfo);
        }

        if ("checkE10ServerStatus.json".equals(operation)) {
            try {
                String targetPage = String.valueOf(requestBody.get("targetPage"));
                // Any Throwable, including errors, is rewrapped as an internal-server-error
                // exception with a fixed message.
                return HttpResponse.createInstance(ServerAction.checkOneE10Started(targetPage));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("检查E10服务状态异常", t);
            }
        }

        if ("batchCheckServerStatus.json".equals(operation)) {
            // A missing appIds becomes "null" and is split into a one-element array; "a,b" gives
            // ["a","b"], and empty items between commas are kept as empty strings.
            String appIds = requestBody.get("appIds") + "";
            String targetPage = requestBody.get("targetPage") + "";
            // Trailing empty items are dropped by String.split, so "a,b," yields only two ids.
            String[] arrAppId = appIds.split(",");
            ServerAction.getInstance().batchCheckServerStatus(targetPage, arrAppId);
            return HttpResponse.createInstance(null);
        }


        // Polls access until it succeeds or 30 attempts pass, blocking this request thread the
        // whole time.
        if ("checkAccess.json".equals(operation)) {
            boolean accessStatus = false;
            // Each failed attempt sleeps 3 s, including the last, so a server that never becomes
            // reachable holds the request about 30 × 3 = 90 s.
            for (int i = 0; i < 30; i++) {
                accessStatus = ServerAction.getInstance().getAccess(requestBody);
                if (!accessStatus) {
                    try {
                        // On interruption the stack trace is printed and polling continues; the
                        // interrupt flag is not restored.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // The last attempt's outcome is returned, true as soon as any attempt succeeds.
            return new MonitorAgentService.ResultDto(accessStatus, "");
        }

        if ("showDBList.json".equals(operation)) {
            return HttpResponse.createInstance(DatabaseServerInfoManager.getInstance().showDBList());
        }

        if ("getDatabaseServerList.json".equals(operation)) {
            List<DatabaseServerInfo> rs = DatabaseServerInfoManager.getInstance().allDatabaseServerInfos();
            String targetPage = (String) requestBody.get("targetPage");
            // Every known database server is mapped to its current status for the given page; an
            // empty registry gives an empty list.
            return HttpResponse.createInstance(rs.stream().map(db -> DataBaseServerAction.getInstance().getStatus(db.getId(), targetPage)).collect(Collectors.toList()));
        }

        if ("startDataBase.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            // String.valueOf accepts a numeric or string id alike, producing "null" when the key
            // is absent.
            String id = String.valueOf(requestBody.get("id"));
            return HttpResponse.createInstance(DataBaseServerAction.getInstance().startDbServer(id, targetPage));
        }

        if ("stopDataBase.json".equals(operation)) {
            String targetPage = (String) requestBody.get("targetPage");
            String id = String.valueOf(requestBody.get("id"));
            return HttpResponse.createInstance(DataBaseServerAction.getInstance().stopDbServer(id, targetPage));
        }

        // Returns a one-letter marker for Linux and another for Windows; on any other OS neither
        // branch returns and the checks continue down the chain, ending with null.
        if ("getServerT.json".equals(operation)) {
            try {
                if (SystemUtils.IS_OS_LINUX) {
                    // SystemUtils reads static flags, so the catch here can only see unexpected
                    // errors.
                    return HttpResponse.createInstance("l");
                } else if (SystemUtils.IS_OS_WINDOWS) {
                    return HttpResponse.createInstance("w");
                }
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("检查服务状态异常", t);
            }
        }

        // Only Linux gets a waiting message; Windows gets a null payload, and other systems fall
        // through to the final null.
        if ("getServerMessage.json".equals(operation)) {
            try {
                if (SystemUtils.IS_OS_LINUX) {
                    return HttpResponse.createInstance("本次创建服务器资源预计5分钟，请稍等");
                } else if (SystemUtils.IS_OS_WINDOWS) {
                    return HttpResponse.createInstance(null);
                }
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("检查服务状态异常", t);
            }
        }

        if ("getLn.json".equals(operation)) {
            try {
                // Returns the configured value as-is, possibly null when the property is not set.
                return HttpResponse.createInstance(MonitorConfig.getProperty("ecologyCompanyName"));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("检查客户名称异常", t);
            }
        }

        if ("getMonitorIp.json".equals(operation)) {
            try {
                // fastjson round-trips the body map to bind it onto the input VO; unknown keys are
                // ignored and missing ones stay at their defaults. The three branches that follow
                // bind the same way.
                GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
                return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIp(getMonitorIpIptVO));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取服务组件数据异常", t);
            }
        }
        if ("getNodeServer.json".equals(operation)) {
            try {
                GetNodeServerIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetNodeServerIptVO.class);
                return HttpResponse.createInstance(MonitorIp.getInstance().getNodeServer(getMonitorIpIptVO));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取服务组件数据异常", t);
            }
        }

        if ("getMonitorIpForThread.json".equals(operation)) {
            try {
                GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
                return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIpForThread(getMonitorIpIptVO));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取服务组件数据异常", t);
            }
        }

        if ("getMonitorIpPort.json".equals(operation)) {
            // Unlike the neighbouring monitor branches this one has no catch, so a binding or
            // lookup failure propagates to the caller unwrapped.
            GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
            return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorIpPort(getMonitorIpIptVO));
        }

        // 获取平台服务器组件数据
        if ("getMonitorList.json".equals(operation)) {
            try {
                GetMonitorIpIptVO getMonitorIpIptVO = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), GetMonitorIpIptVO.class);
                return HttpResponse.createInstance(MonitorIp.getInstance().getMonitorList(getMonitorIpIptVO));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取服务组件数据异常", t);
            }
        }

        //获取服务器查询信息
        if ("searchServer.json".equals(operation)) {
            try {
                return HttpResponse.createInstance(MonitorIp.getInstance().searchServer(requestBody));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取服务组件数据异常", t);
            }
        }

        //删除服务器
        if ("deleteServer.json".equals(operation)) {
            // No existence check here; ServerAction decides what a missing or unknown id means.
            String serverId = (String) requestBody.get("serverId");
            return HttpResponse.createInstance(ServerAction.getInstance().deleteServer(serverId));
        }

        //获取已删除服务信息
        if ("getDeletedServerList.json".equals(operation)) {
            try {
                // The (int) cast unboxes an Integer; a JSON number parsed as Long, or an absent
                // key, throws and is wrapped into the internal-server-error exception.
                int currentPage = (int) requestBody.get("currentPage");
                int pageSize = (int) requestBody.get("pageSize");
                String searchInput = (String) requestBody.get("searchInput");
                return HttpResponse.createInstance(ServerAction.getInstance().selectDeleteServer(currentPage, pageSize, searchInput));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("获取删除服务数据异常", t);
            }
        }

        //取消删除服务
        if ("cancelDeleteServer.json".equals(operation)) {
            try {
                String serverId = (String) requestBody.get("serverId");
                return HttpResponse.createInstance(ServerAction.getInstance().cancelDeleteServer(serverId));
            } catch (Throwable t) {
                throw new HttpInternalServerErrorException("取消删除服务异常", t);
            }
        }

        //获取设置服务信息
        if ("getServerInfoList.json".equals(operation)) {
            // Settings-page list: fetches ecology servers with the first flag set, then overlays
            // version details from the upgrade service by server name.
            RobotServerAction.getInstance().getServerlist();
            Map<String, Object> serviceRs = operatorService.getServerList(requestBody, "ecology", true, false);
            // Assumes OperatorService returned a map keyed by server type under "data"; the
            // "ecology" list inside it is modified in place below.
            HashMap<String, List<ServerInfo>> code = (HashMap<String, List<ServerInfo>>) serviceRs.get("data");
            List<ServerInfo> ecology = code.get("ecology");
            // Arguments are passed as fixed strings; only the "data" list of the result is used.
            com.alibaba.fastjson.JSONObject jsonObject = services.fuzzyServerVersion("1000", "1", "");
            List<com.alibaba.fastjson.JSONObject> data = (List<com.alibaba.fastjson.JSONObject>) jsonObject.get("data");
            HashMap<String, ServerInfo> map = new HashMap<>();
            // Builds a lookup from server name to version info; a repeated name keeps the last
            // entry.
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.setVersion(data.get(i).getString("version"));
                    serverInfo.setAssemblageFlag(data.get(i).getString("assemblageFlag"));
                    // A flag of "1" carries a list under assemblageData; any other flag uses
                    // updateTime instead, so each entry fills one of the two.
                    if ("1".equals(serverInfo.getAssemblageFlag())) {
                        serverInfo.setColonyServer(data.get(i).getObject("assemblageData", List.class));
                    } else {
                        serverInfo.setUpdateTime(data.get(i).getString("updateTime"));
                    }
                    // Keys by the remote serverName, which must match ServerInfo.getServerName
                    // exactly for the overlay below to find it.
                    map.put(data.get(i).getString("serverName"), serverInfo);
                }
            }
            // Servers without a match get all four fields set to null, clearing any values
            // OperatorService may have filled.
            for (ServerInfo serverInfo : ecology) {
                serverInfo.setVersion(map.get(serverInfo.getServerName()) != null ? map.get(serverInfo.getServerName()).getVersion() : null);
                serverInfo.setAssemblageFlag(map.get(serverInfo.getServerName()) != null ? map.get(serverInfo.getServerName()).getAssemblageFlag() : null);
                serverInfo.setColonyServer(map.get(serverInfo.getServerName()) != null ? map.get(serverInfo.getServerName()).getColonyServer() : null);
                serverInfo.setUpdateTime(map.get(serverInfo.getServerName()) != null ? map.get(serverInfo.getServerName()).getUpdateTime() : null);
            }
            // The returned data is the same map whose ecology list was just updated, so the merged
            // fields reach the client.
            return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("code") + "");
        }

        //获取设置周边应用信息
        if ("getAroundServerInfoList.json".equals(operation)) {
            // Unlike the other list branches, the second response argument is the service's
            // "serverInfoSize" entry rather than its "code".
            Map<String, Object> serviceRs = operatorService.getServerList(requestBody, (String) requestBody.get("serverType"), true, false);
            return HttpResponse.createInstance(serviceRs.get("data"), serviceRs.get("serverInfoSize") + "");
        }

        if ("getWeaverImLeveldbNodes.json".equals(operation)) {
            String serverId = (String) requestBody.get("serverId");
            return HttpResponse.createInstance(ImLevelDBServerAction.getInstance().getLeveldbServersByServerId(serverId));
        }

        if ("getSystemOut.json".equals(operation)) {
            return HttpResponse.createInstance(operatorService.getSystemOut());
        }

        if ("getDockerStatus.json".equals(operation)) {
            return HttpResponse.createInstance(ServiceUtil.isContainer());
        }


        // 临时启防接口
        if ("temporaryUpDown.json".equals(operation)) {
            // Binds the body onto TemporaryReq through a fastjson round trip, as the monitor
            // branches do.
            TemporaryReq temporaryReq = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(requestBody), TemporaryReq.class);
            return HttpResponse.createInstance(ServerAction.getInstance().temporaryUpDown(temporaryReq));
        }

        // 测试用
        if ("testContainerServerInfoHelper.json".equals(operation)) {

            // Fixed input: one service name mapped to one install path, passed to the container
            // helper.
            Map<String, Object> rq = new HashMap<>();
            rq.put("weaver-hrm-salary", "/opt/e10/e10-server0/weaver-hrm-salary-service11111/");
            // This branch returns nothing, so after formatting the chain ends and the method
            // returns null.
            ContainerServerInfoHelper.getInstance().formatServerData(rq);

        } else if ("getDatabaseInfoList.json".equals(operation)) {
            // 统一数据库服务器页面 - 数据库信息筛选查询
            DbInfoPageService dbInfoPageService = new DbInfoPageService();
            String searchInput = (String) requestBody.get("searchInput");
            List<DbInfoPageInfo> databaseList = dbInfoPageService.getDatabaseInfoList(searchInput);

            Map<String, Object> data = new HashMap<>();
            data.put("database", databaseList);

            // The second response argument is the number of matched databases, e.g. "3" for three
            // rows.
            return HttpResponse.createInstance(data, databaseList.size() + "");
        } else if ("getDatabaseDetail.json".equals(operation)) {
            // 统一数据库服务器页面 - 数据库详情
            DbInfoPageService dbInfoPageService = new DbInfoPageService();
            // A new DbInfoPageService is built per request in each database-page branch; no state
            // is shared between them.
            String dbName = (String) requestBody.get("dbName");
            DbInfoPageDetail databaseDetail = dbInfoPageService.getDatabaseDetail(dbName);
            return HttpResponse.createInstance(databaseDetail);
        } else if ("getDbInfoPageTabConfig.json".equals(operation)) {
            // 统一数据库服务器页面 - 是否显示数据库信息tab
            DbInfoPageService dbInfoPageService = new DbInfoPageService();
            Map<String, Object> data = new HashMap<>();
            data.put("showDbInfoTab", dbInfoPageService.isShowDbInfoTab());
            return HttpResponse.createInstance(data);
        } else if ("getDbPwdPathRows.json".equals(operation)) {
            // 统一数据库服务器页面 - 数据库密码文件路径（非集团版本才展示）
            DbInfoPagePwdPathResolver resolver = new DbInfoPagePwdPathResolver();
            // dbName is used for the server lookup, the shared-database comparison and the intro
            // text.
            String dbName = (String) requestBody.get("dbName");

            Map<String, Object> data = new HashMap<>();
            // isStandAlone is asked twice, once for the flag sent to the page and once to pick the
            // branch.
            data.put("standAlone", resolver.isStandAlone());
            if (resolver.isStandAlone()) {
                // 非集团版本，展示密码相关路径文件
                List<UpServerInfo> servers;
                // A failed lookup is swallowed and treated as no servers, so the resolver still
                // runs with an empty list.
                try {
                    UpServerInfoManager usim = new UpServerInfoManager();
                    servers = usim.getServerInfoByDbName(dbName);
                } catch (Exception e) {
                    servers = new ArrayList<>();
                }
                // A failed resolution leaves commondb null, which makes isCommonDb false below.
                String commondb = null;
                try {
                    commondb = DBUtil.getFinalDB("eteams");
                } catch (Exception e) {
                    commondb = null;
                }
                // Util.isNotBlank guards the equals call, so a null or blank result never matches
                // and the database counts as shared only on an exact name match.
                boolean isCommonDb = (Util.isNotBlank(commondb) && commondb.equals(dbName));
                // The resolver gets the database name, its servers and the shared flag, and
                // returns the rows shown on the page.
                List<DbInfoPagePwdPathResolver.PwdPathRow> rows = resolver.resolve(dbName, servers, isCommonDb);
                data.put("rows", rows);
                // The intro embeds dbName inside HTML bold tags, so the page renders this text as
                // markup.
                data.put("intro", "当前数据库【<b>" + dbName + "</b>】对应密码所在配置文件如下");
            } else {
                // 集团版，不展示
                data.put("rows", new ArrayList<>());
                data.put("intro", "");
            }
            return HttpResponse.createInstance(data);
        }
        // Reached by any unmatched operation, by the container-helper branch, and by the OS
        // branches on a system that is neither Linux nor Windows.
        return null;
    }

}
