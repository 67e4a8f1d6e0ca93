/*
 * Dispatches monitoring-agent management requests by operation name. It pages and lists agents;
 * starts, stops and restarts them; unregisters machines; updates agent packages; and edits
 * connection hosts and config options. Most branches bind the request body to a request object,
 * delegate to one MonitorAgentService or to XcShellUtils, and wrap the result in HttpResponse. The
 * paging branch also attaches proxy-management permissions taken from the logged-in user and
 * matched against menu records. Batch start, stop and restart go through a per-IP throttle held in
 * a static map that every instance shares. The whole batch is rejected if any of its IPs was used
 * for the same operation within five seconds.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.ResponseUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Handles POST operations through doPost; operations that no branch names fall through and get
 * null.
 */
public class MonitorAgentControl extends BaseControl {
    /**
     * Each controller instance builds its own service, but the cpShell map it uses is static and
     * is created lazily in doPost.
     */
    private MonitorAgentService server=  new MonitorAgentService();

    /**
     * The mapper is fetched from the Spring context while the field is initialized, so the context
     * must be ready before this control is constructed.
     */
    private MonitorMenuMapper monitorMenuMapper= SpringContextUtil.getBean("monitorMenuMapper", MonitorMenuMapper.class) ;

    // 接口消抖：记录每个操作+IP的最近调用时间(毫秒)
    private static final Map<String, Long> LAST_CALL_TIME = new HashMap<>();
    /**
     * The same value builds the wait shown in error messages, where 5000 / 1000 gives "5".
     */
    private static final long CALL_INTERVAL_MS = 5000; // 5秒间隔

    // 消抖检查：判断指定IP的操作是否在间隔内调用过
    private boolean isRateLimited(String operation, String ip) {
        String key = operation + ":" + ip;
        long now = System.currentTimeMillis();
        synchronized (LAST_CALL_TIME) {
            Long last = LAST_CALL_TIME.get(key);
            // A call exactly CALL_INTERVAL_MS after the last one passes, because the test is
            // strictly less than.
            if (last != null && (now - last) < CALL_INTERVAL_MS) {
                return true;
            }
            LAST_CALL_TIME.put(key, now);
            return false;
        }
    }

    // 批量检查：返回被限流的IP列表
    private List<String> getRateLimitedIps(String operation, List<weaver.monitor.rule.common.request.BatchAgentDTO> servers) {
        List<String> limitedIps = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The check and the timestamp update run under one lock on the map, so two concurrent
        // batches cannot both pass for the same IP.
        synchronized (LAST_CALL_TIME) {
            for (weaver.monitor.rule.common.request.BatchAgentDTO dto : servers) {
                Long last = LAST_CALL_TIME.get(operation + ":" + dto.getIp());
                if (last != null && (now - last) < CALL_INTERVAL_MS) {
                    limitedIps.add(dto.getIp());
                }
            }
            // Timestamps are written only when no IP is limited, so a rejected batch leaves its
            // other IPs free. Example: A starts at t=0 and batch [A,B] comes at t=3000, so A is
            // limited and B is not recorded. At t=5000 the batch passes and both get 5000.
            if (limitedIps.isEmpty()) {
                for (weaver.monitor.rule.common.request.BatchAgentDTO dto : servers) {
                    // The shown code only adds or overwrites entries, so the map holds one entry
                    // per distinct operation and IP seen.
                    LAST_CALL_TIME.put(operation + ":" + dto.getIp(), now);
                }
            }
        }
        return limitedIps;
    }

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Creates the service's shared static cpShell map on first use, before any branch can need
        // it.
        if(MonitorAgentService.cpShell==null)
            MonitorAgentService.cpShell=new HashMap<>();
        if ("getMonitorAgentPage.json".equals(operation)) {
            try {
                // Pauses the request for half a second before querying. If interrupted, it prints
                // the trace and carries on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String monitorstatus = null;
            if(requestBody.get("monitorStatus")!=null){
                // Any non-null status is turned into its string form, and an absent one stays null
                // for the service.
                monitorstatus=requestBody.get("monitorStatus")+"";
            }
            String targetPage = (String) requestBody.get("targetPage");
            // These casts need Integer values in the body; a missing key gives null, and a value
            // of another type throws ClassCastException.
            Integer size = (Integer) requestBody.get("pageSize");
            Integer page = (Integer) requestBody.get("currentPage");
            PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(monitorstatus, page, size);
            // Status is checked only for the rows of the current page, in place, before
            // permissions are attached to the same objects.
            server.checkAgentStatusForMonitor(pageMS.getContent(), targetPage);
            //向客户端返回集合的同时，向其中添加权限访问信息
            List<MonitorInfo> content = pageMS.getContent();
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Needs an authenticated request whose principal is a LoginUser; otherwise the cast or
            // the getPrincipal call fails.
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            List<String> principal = loginUser.getPermissions();
            // Keeps every permission string containing "system:proxyManage", matched as a
            // substring.
            List<String> proxyManagePerms = principal.stream().filter(x -> x.contains("system:proxyManage")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(proxyManagePerms)){
                return HttpResponse.createInstance(pageMS);
            }
            QueryWrapper<MonitorMenu> query = new QueryWrapper();
            // Loads the menu rows whose perms value equals one of the user's matching permissions.
            query.in("perms", proxyManagePerms);
            List<MonitorMenu> menu = monitorMenuMapper.selectList(query);
            if(CollectionUtils.isEmpty(menu)){
                return HttpResponse.createInstance(pageMS);
            }
            //满足前端需要的参数格式//
            for (MonitorInfo monitorInfo : content) {
                List<PermissionDTO> result =new ArrayList<>();
                for (MonitorMenu monitorMenu : menu) {
                    result.add(PermissionDTO.builder().
                            permissionName(monitorMenu.getMenuName()).
                            permission(monitorMenu.getPerms().split(":")[(monitorMenu.getPerms().split(":").length)-1]).
                            build());
                }
                // Every row gets its own new list, but each list holds the same permissions
                // because they depend only on the user.
                monitorInfo.setPermissions(result);
            }
            return HttpResponse.createInstance(pageMS);
        }
        else if ("getMonitorAgentList.json".equals(operation)) {
            List<Map<String, Object>> agents = server.getAllMS();
            //设置默认状态
            for (Map<String, Object> map : agents) {
                // Fills every agent with a placeholder status before returning, so the list comes
                // back without waiting for real checks.
                map.put("agentStatus", "正在检查,请稍等...");
            }
            return HttpResponse.createInstance(agents);
        }
        else if ("checkAgentStatus.json".equals(operation)) {
            return HttpResponse.createInstance(server.checkAgentStatus());
        }
        else if ("updateMonitorAgent.json".equals(operation)) {
            // Success is reported as "1" and failure as failed("0") from BaseControl.
            return server.updateData(requestBody) ? HttpResponse.createInstance("1"):failed("0");
        }
        else if ("unregister.json".equals(operation)) {
            Map<String, Object> rq = new HashMap<String, Object>();
            // Concatenation turns a missing ip into the string "null", which is then used for the
            // machine lookup and the remote command.
            String ip = requestBody.get("ip") + "";
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
            rq.put("machineId", machineId);
            //-------------------------------- 先停止Agent，后注销机器 --------------------------------
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            // Runs stop.sh from the machine's monitor directory on the remote host before logout,
            // using the machineId found above.
            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            CreateServerService createServerService = new CreateServerService();
            createServerService.remoteExeShell(requestBody.get("ip") + "", chmodCommond, "stopAgent");
            // Logout uses a second CreateServerService, and its result is returned as a string.
            return HttpResponse.createInstance(new CreateServerService().rcLogoutServer(rq) + "");
        }
        else if("batchUnregister.json".equals(operation)){
            List<Map<String,Object>> data=(List<Map<String,Object>>) requestBody.get("data");
            return HttpResponse.createInstance(server.batchUnregister(data));
        }
        else if ("startAgent.json".equals(operation)) {
            return HttpResponse.createInstance(server.startAgentAndWait(requestBody.get("ip") + ""));
        }
        else if("batchStartAgent.json".equals(operation)){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Round-trips the map through JSON to bind it into BatchAgentReq; the same pattern is
            // used for the other request types below.
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchAgentReq.class);
            // 消抖校验
            List<String> limitedIps = getRateLimitedIps("batchStartAgent", batchStartReq.getServer());
            if (!limitedIps.isEmpty()) {
                return ResponseUtil.failBaseError(MonitorResponseCode.SYSTEM.getCode(), "以下IP操作过于频繁，请" + (CALL_INTERVAL_MS / 1000) + "秒后再试：" + String.join(",", limitedIps));
            }
            return HttpResponse.createInstance(server.batchStartAgent(batchStartReq));
        }
        else if("batchStopAgent.json".equals(operation)){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchAgentReq.class);
            // 消抖校验
            List<String> limitedIps = getRateLimitedIps("batchStopAgent", batchStartReq.getServer());
            if (!limitedIps.isEmpty()) {
                return ResponseUtil.failBaseError(MonitorResponseCode.SYSTEM.getCode(), "以下IP操作过于频繁，请" + (CALL_INTERVAL_MS / 1000) + "秒后再试：" + String.join(",", limitedIps));
            }
            return HttpResponse.createInstance(server.batchStopAgent(batchStartReq));
        }
        else if("batchReStartAgent.json".equals(operation)){
            // Unlike start and stop, restart has no half-second pause before the throttle check.
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchAgentReq.class);
            // 消抖校验
            List<String> limitedIps = getRateLimitedIps("batchReStartAgent", batchStartReq.getServer());
            if (!limitedIps.isEmpty()) {
                return ResponseUtil.failBaseError(MonitorResponseCode.SYSTEM.getCode(), "以下IP操作过于频繁，请" + (CALL_INTERVAL_MS / 1000) + "秒后再试：" + String.join(",", limitedIps));
            }
            return HttpResponse.createInstance(server.batchReStartAgent(batchStartReq));
        }
        else if ("stopAgent.json".equals(operation)) {
            String ip = requestBody.get("ip") + "";
            // Single-IP stop and start bypass the throttle used by the batch branches.
            return HttpResponse.createInstance(server.stopAgent(ip));
        }
        else if ("checkAgentStartStatus.json".equals(operation)) {
            String ip = requestBody.get("ip") + "";
            return HttpResponse.createInstance(server.checkAgentStartStatus(ip));
        }
        else if ("updateAlias.json".equals(operation)) {
            return server.updateAliasByIp(requestBody) ? HttpResponse.createInstance("1"):failed("0");
        }
        else if ("findAgentZip.json".equals(operation)) {
            return HttpResponse.createInstance(server.findAgentZip());
        }
        else if ("updateAgent.json".equals(operation)) {
            // Passes the fixed string "1/1:" as the second argument to updateAgent.
            return HttpResponse.createInstance(server.updateAgent(requestBody, "1/1:"));
        }
        else if ("batchUpdateAgent.json".equals(operation)) {
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            List<BatchAgentDTO> batchAgentDTOS = new ArrayList<>();
            // Needs a non-null ipList; each IP is wrapped in a BatchAgentDTO.
            for (String ip : batchUpdateReq.getIpList()) {
                batchAgentDTOS.add(BatchAgentDTO.builder().ip(ip).build());
            }
            // Maps the DTOs back to their IPs, so the request gets a new list with the same IPs in
            // the same order.
            batchUpdateReq.setIpList(batchAgentDTOS.stream().map(BatchAgentDTO::getIp).collect(Collectors.toList()));
            server.batchUpdateAgent(batchUpdateReq);
            // The reply is always the fixed text, whatever batchUpdateAgent did; its result is not
            // checked here.
            return HttpResponse.createInstance("已更新");
        }
        else if ("getVersionDataByIp.json".equals(operation)) {
            return HttpResponse.createInstance(server.getVersionDataByIp((String) requestBody.get("ip")));
        }
        else if ("getVersionData.json".equals(operation)) {
            return HttpResponse.createInstance(server.getVersionData());
        }
        else if ("getConnectionHosts.json".equals(operation)) {
            UpdateConnectionReq updateConnectionReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),UpdateConnectionReq.class);
            // Looks up connection info for the one IP named in the request; the install variant
            // below returns the full list.
            return HttpResponse.createInstance(XcShellUtils.getServerInfo(updateConnectionReq.getIp()));
        }
        else if ("getConnectionHostsForInstall.json".equals(operation)) {
            return HttpResponse.createInstance(XcShellUtils.getServerInfoList());
        }
        else if ("updateConnectionHosts.json".equals(operation)) {
            UpdateConnectionReq updateConnectionReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),UpdateConnectionReq.class);
            return HttpResponse.createInstance(XcShellUtils.updateConnectionHost(updateConnectionReq));
        }
        else if ("deleteAgentMachineIp.json".equals(operation)) {
            DeleteAgentMachineIp deleteAgentMachineIp = JSONObject.parseObject(JSONObject.toJSONString(requestBody), DeleteAgentMachineIp.class);
            return HttpResponse.createInstance(server.deleteAgentMachineIp(deleteAgentMachineIp));
        }
        else if ("getMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorConfigOptionsDTO.class);
            // The "token" request header is copied into cookieValue for get, update and delete;
            // the add branch does not set it.
            monitorConfigOptionsDTO.setCookieValue(request.getHeader("token"));
            return HttpResponse.createInstance(server.getMonitorConfigOptions(monitorConfigOptionsDTO));
        }
        else if ("updateMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorConfigOptionsDTO.class);
            monitorConfigOptionsDTO.setCookieValue(request.getHeader("token"));
            return HttpResponse.createInstance(server.updateMonitorConfigOptions(monitorConfigOptionsDTO));
        }
        else if ("addMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorConfigOptionsDTO.class);
            return HttpResponse.createInstance(server.addMonitorConfigOptions(monitorConfigOptionsDTO));
        }
        else if ("deleteMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorConfigOptionsDTO.class);
            monitorConfigOptionsDTO.setCookieValue(request.getHeader("token"));
            return HttpResponse.createInstance(server.deleteMonitorConfigOptions(monitorConfigOptionsDTO));
        }
        // Unknown operation names return null instead of an error response.
        return null;
    }
}
