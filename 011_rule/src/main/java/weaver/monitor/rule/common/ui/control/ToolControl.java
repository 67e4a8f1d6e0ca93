/*
 * Handles the administration tools' POST operations. It compares the operation name with a fixed
 * chain of literal names, reads the fields it needs from the request-body map, and hands them to a
 * service singleton, the MonitorIpReq mapper, a settings store or an agent call. Most branches
 * wrap the outcome in HttpResponse. The operations cover Redis and database monitor management,
 * per-user TOTP setup and checking, the network-segment IP list with its on/off switch, and
 * reading and writing system parameters. Maintenance tools follow: agent attach, upgrade-data
 * rewrites, disk checks, AI chat and pod alert checks. Branches keep no state between requests,
 * and an unmatched operation name returns null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import sun.tools.attach.HotSpotVirtualMachine;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.api.K8sApiTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.common.ai.AIChat;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.base.helper.GenDirDiskCheckHelper;
import weaver.monitor.rule.common.base.helper.ServerStartScriptOpHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult;
import weaver.monitor.rule.common.container.service.ContainerAfterInstallOpService;
import weaver.monitor.rule.common.entity.MonitorIpReq;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dto.SecretDTO;
import weaver.monitor.rule.common.ui.services.InterceptSqlService;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.RedisService;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerService;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerUpgradeService;
import weaver.monitor.rule.common.util.DiskCheckUtil;
import weaver.monitor.rule.common.warn.ai.util.LargeDirectoryFinder;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.TotpUtils;
import weaver.monitor.vo.input.DBIptVO;
import weaver.monitor.vo.input.DataSourceNumIptVO;
import weaver.monitor.vo.input.MysqlDataIptVO;
import weaver.monitor.vo.input.NetWorkReq;

public class ToolControl extends BaseControl {

    /**
     * One logger shared by all controller instances; it records parse, detach and pod-check
     * failures.
     */
    private static Logger logger = Logger.getLogger(ToolControl.class);

    private OperatorService operatorService = new OperatorService();

    /**
     * The Redis, MySQL and intercept services are singletons taken once when each controller
     * instance is built, so every request through that instance uses the same objects.
     */
    private RedisService redisService = RedisService.getInstance();
    private MysqlService mysqlService = MysqlService.getInstance();
    private InterceptSqlService interceptSqlService = InterceptSqlService.getInstance();

    /**
     * Looked up from the Spring context once, when the class is initialized, rather than per
     * instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Mapper for the network-monitoring table. Each MonitorIpReq row holds an ip and a status
     * string: status "0" rows are listed as requested IPs, and status "1" rows are the monitored
     * ones.
     */
    private MonitorIpReqMapper monitorIpReqMapper = SpringContextUtil.getBean(MonitorIpReqMapper.class);

    /**
     * Runs the first branch whose literal name equals the operation. Values are mostly read as
     * requestBody.get(key) + "", and string concatenation turns a missing key into the
     * four-character text "null" instead of null. For example, a body without "port" reaches the
     * Redis service with port "null".
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getRedisMonitorList.json".equals(operation)) {
            Object obj = redisService.getRedisMonitor();
            return HttpResponse.createInstance(obj);
        } else if ("addRedisMonitor.json".equals(operation)) {
            int status = redisService.check(requestBody.get("ip") + "", requestBody.get("port") + "");
            if (status > 0) {
                return HttpResponse.createInstance(-2);
            }
            int status1 = redisService.testRedisConnection(requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("paw") + "");
            if (status1 == 0) {
                return HttpResponse.createInstance(-3);
            }
            int result = redisService.addRedisMonitor(requestBody.get("redidName") + "", requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("paw") + "", 1);
            return HttpResponse.createInstance(result);
        } else if ("testRedisConnection.json".equals(operation)) {
            // Any positive connection-test result becomes a success with 1; zero or less becomes
            // failed(0).
            return redisService.testRedisConnection(requestBody.get("ip") + "", requestBody.get("port") + "", requestBody.get("paw") + "") > 0 ? HttpResponse.createInstance(1) : failed(0);
        } else if ("delRedisMonitor.json".equals(operation)) {
            // Deletes by the id and redisName pair; a positive service result is reported as 1,
            // anything else as failed(0).
            return redisService.delRedisMonitor(requestBody.get("id") + "", requestBody.get("redisName") + "") > 0 ? HttpResponse.createInstance(1) : failed(0);
        } else if ("getRedisNames.json".equals(operation)) {
            Object obj = redisService.getRedisNames(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getRedisData.json".equals(operation)) {
            Object obj = redisService.getRedisdata(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getMysqlMonitorList.json".equals(operation)) {
            Object obj = mysqlService.getMysqlMonitor();
            return HttpResponse.createInstance(obj);
        } else if ("getOracleMonitorList.json".equals(operation)) {
            Object obj = mysqlService.getOracleMonitor();
            return HttpResponse.createInstance(obj);
        } else if ("getDBMonitorList.json".equals(operation)) {
            // The body map is turned into DBIptVO by writing it to JSON text and parsing it back
            // with fastjson, which copies keys onto the same-named bean properties. Other branches
            // use the same round trip for their input objects.
            DBIptVO dbIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),DBIptVO.class);
            Object obj = mysqlService.getDBMonitorList(dbIptVO);
            return HttpResponse.createInstance(obj);
        } else if ("queryMysqlSqlResult.json".equals(operation)) {
            MysqlDataIptVO mysqlDataIptVO=JSONObject.parseObject(JSONObject.toJSONString(requestBody),MysqlDataIptVO.class);
            return HttpResponse.createInstance(mysqlService.queryMysqlSqlResult(mysqlDataIptVO));
        } else if ("querySqlserverResult.json".equals(operation)) {
            return HttpResponse.createInstance(mysqlService.querySqlserverResult(requestBody));
        } else if ("queryPGResult.json".equals(operation)) {
            return HttpResponse.createInstance(mysqlService.queryPGResult(requestBody));
        } else if ("queryDMResult.json".equals(operation)) {
            return HttpResponse.createInstance(mysqlService.queryDMResult(requestBody));
        } else if ("querySTResult.json".equals(operation)) {
            // Served by the same queryDMResult call as queryDMResult.json.
            return HttpResponse.createInstance(mysqlService.queryDMResult(requestBody));
        } else if ("delMysqlMonitor.json".equals(operation)) {
            // Unlike the Redis delete, this reports success and failure as the strings "1" and
            // "0".
            return mysqlService.delMysqlMonitor(requestBody.get("id") + "", requestBody.get("mysqlName") + "") > 0 ? HttpResponse.createInstance("1") : failed("0");
        } else if ("getMysqlData.json".equals(operation)) {
            Object obj = mysqlService.getMysqlData(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("getOracleData.json".equals(operation)) {
            Object obj = mysqlService.getOracleData(requestBody);
            return HttpResponse.createInstance(obj);
        } else if ("openSecret.json".equals(operation)) {
            // Stores the code field of the body as the global secretOpen setting, which
            // getSecretStatus.json returns as stored.
            SecretDTO secretDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),SecretDTO.class);
            SystemSetting.setProperty("secretOpen",secretDTO.getCode());
            return HttpResponse.createInstance(true);
        } else if ("getSecret.json".equals(operation)) {
            // Each call makes a new key and overwrites secret_<username>, so any authenticator
            // enrolled with an earlier key stops matching. The user name comes from the Spring
            // Security context; if no authentication is present, the getName call throws.
            Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
            String username=authentication.getName();
            String secretKey =TotpUtils.generateSecretKey();
            SystemSetting.setProperty("secret_"+username,secretKey);
            String format = "otpauth://totp/%s?secret=%s";
            String url = String.format(format, username, secretKey);
            return HttpResponse.createInstance(SecretDTO.builder().secretKey(secretKey).url(url).build());
        } else if ("secretVerify.json".equals(operation)) {
            // Checks the code against the stored secret of the user named in the body. If that
            // name is null or empty, it falls back to the logged-in user, so the same endpoint
            // serves both a named check and the current session.
            SecretDTO secretDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),SecretDTO.class);
            String username1=secretDTO.getUsername();
            if(!StringUtils.isEmpty(username1)){
                boolean verified=TotpUtils.verify(SystemSetting.getProperty("secret_"+username1),secretDTO.getCode());
                return HttpResponse.createInstance(verified);
            }else {
                Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
                String username=authentication.getName();
                boolean verified=TotpUtils.verify(SystemSetting.getProperty("secret_"+username),secretDTO.getCode());
                return HttpResponse.createInstance(verified);
            }
        }else if ("getSecretStatus.json".equals(operation)) {
            // Returns the raw stored value, which is null if openSecret.json has never been
            // called.
            return  HttpResponse.createInstance(SystemSetting.getProperty("secretOpen"));
        }
        else if ("getDbData.json".equals(operation)) {
            // The dbType value is cast to String. A missing dbType throws at the equals call, and
            // an unlisted type leaves obj null, which is returned as the payload. The values
            // mysql, oracle and sqlserver all go through getSqlserverData.
            String dbType= (String) requestBody.get("dbType");
            Object obj=null;
            if(dbType.equals("mysql")){
                obj=mysqlService.getSqlserverData(requestBody);
            }else if(dbType.equals("oracle")){
                obj=mysqlService.getSqlserverData(requestBody);
            }else if(dbType.equals("sqlserver")){
                obj=mysqlService.getSqlserverData(requestBody);
            }else if(dbType.equals("PG")){
                obj=mysqlService.getPGData(requestBody);
            }else if(dbType.equals("DM")){
                obj=mysqlService.getDMData(requestBody);
            }else if(dbType.equals("ST")){
                obj=mysqlService.getSTData(requestBody);
            }

            return HttpResponse.createInstance(obj);
        }else if ("geMysqlServerList.json".equals(operation)) {
            // The filter map asks the service for servers flagged mysql=1.
            Map<String,Object> rq=new HashMap<>();
            rq.put("mysql",1);
            List<ServerInfo>  mysqlServerList= mysqlService.getMysqlServerList(rq);
            return HttpResponse.createInstance(mysqlServerList);
        } else if ("getMonitorReqIp.json".equals(operation)) {
            // A null wrapper makes MyBatis-Plus select every row. Only status "0" rows are kept,
            // their IPs are returned, and the caller's remote address is added so the UI can show
            // both.
            List<MonitorIpReq>  monitorIpReqs=monitorIpReqMapper.selectList(null);
            List<String> collect = monitorIpReqs.stream().filter(x-> {
                if("0".equals(x.getStatus())){
                    return true;
                }
                return false;}).map(MonitorIpReq::getIp).collect(Collectors.toList());
            return HttpResponse.createInstance(NetWorkReq.builder().remoteAddr(request.getRemoteAddr()).ipList(collect).build());
        }else if ("MonitorReqIpForNetWork.json".equals(operation)) {
            NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),NetWorkReq.class);
            String input= (String) requestBody.get("input");
            Map<String, Object> dynamicContextParams = new HashMap<>();
            dynamicContextParams.put("ipvalue", netWorkReq.getIpList().toString());
            String json=new AIChat("YOUR_AI_APP_ID_IPREQUEST", AIAppUniqueKey.SAAS_APPUNIQUEKEY_IPREQUEST).chatSync(input, dynamicContextParams);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String,List<String>> map =new HashMap<>();
            try {
                map = objectMapper.readValue(json, new TypeReference<Map<String, List<String>>>(){});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return HttpResponse.createInstance(map);
        }else if ("getMonitorNetworkList.json".equals(operation)) {
            // Returns the status "1" rows, with open set to true only when the persisted
            // NETWORK_OPEN setting is exactly "1".
            List<MonitorIpReq>  monitorIpReqs=monitorIpReqMapper.selectList(null);
            List<MonitorIpReq> collect = monitorIpReqs.stream().filter(x->{
                if("1".equals(x.getStatus())){
                    return true;
                }
                return false;}).collect(Collectors.toList());
            String setting = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN);
            return HttpResponse.createInstance(NetWorkReq.builder().monitorIpReqs(collect).open("1".equals(setting)).build());
        }else if ("deleteMonitorNetwork.json".equals(operation)) {
            // Deletes rows by exact ip match, one call per listed IP. The refresh flag is then set
            // as a JVM system property for this process.
            NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),NetWorkReq.class);
            List<String> ipList=netWorkReq.getIpList();
            for (String ip : ipList) {
                Map<String, Object> map=new HashMap<>();
                map.put("ip",ip);
                monitorIpReqMapper.deleteByMap(map);
            }
            System.setProperty("networkFlush",  "1");
            return HttpResponse.createInstance(true);
        }else if ("setNetworkSegment.json".equals(operation)) {
            NetWorkReq netWorkReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),NetWorkReq.class);
            List<String> ips=netWorkReq.getIpList();
            List<String> network=netWorkReq.getNetwork();
            if(netWorkReq.getOpen()){
                SystemSetting.setProperty("networkFlush",  "1");
                SystemSetting.setProperty("networkOpen",  "1");
            }else {
                SystemSetting.setProperty("networkFlush",  "1");
                SystemSetting.setProperty("networkOpen",  "0");
            }
            // Each IP is first updated to status "1" and then inserted. When the row already
            // exists, the insert's DuplicateKeyException is printed and ignored, since the update
            // has already set the status. When the row is missing, the update changes nothing and
            // the insert creates it.
            for (String ip : ips) {
                UpdateWrapper<MonitorIpReq> updateWrapper = new UpdateWrapper();
                updateWrapper.eq("ip",ip);
                try {
                    monitorIpReqMapper.update(MonitorIpReq.builder().status("1").build(),updateWrapper);
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    monitorIpReqMapper.insert(  MonitorIpReq.builder().ip(ip).status("1").build());
                }catch (DuplicateKeyException e){
                    e.printStackTrace();
                }
            }
            // Turning monitoring on needs at least one status "1" row or a non-empty network list.
            // Otherwise a BaseException with code "500" is thrown, whose message asks to add a
            // network-segment IP and retry. The SystemSetting flags written above are already in
            // place when this throws.
            if(netWorkReq.getOpen()) {
              List<MonitorIpReq>  monitorIpReqs= monitorIpReqMapper.selectList(null);
                List<MonitorIpReq> collect = monitorIpReqs.stream().filter(x->{
                    if("1".equals(x.getStatus())){
                        return true;
                    }
                    return false;}).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect) && CollectionUtils.isEmpty(network)){
                    throw new BaseException(String.valueOf(500), "未设置网段ip请添加后再试" );
                }
                // The switch is written to two stores: JVM system properties for this process and
                // the persisted NETWORK_OPEN setting, which getMonitorNetworkList.json reads back.
                System.setProperty("networkFlush",  "1");
              System.setProperty("networkOpen",  "1");
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN, "1");
            }else {
                System.setProperty("networkFlush",  "1");
                System.setProperty("networkOpen",  "0");
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN, "0");

            }
            // Network entries get the same update-then-insert treatment as the IPs, but here
            // exceptions from both calls are dropped without being printed.
            for (String ip : network) {
                UpdateWrapper<MonitorIpReq> updateWrapper = new UpdateWrapper();
                updateWrapper.eq("ip",ip);
                try {
                    monitorIpReqMapper.update(MonitorIpReq.builder().ip(ip).status("1").build(),updateWrapper);
                }catch (Exception e){
                }
                try {
                    monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ip).status("1").build());
                }catch (DuplicateKeyException e){
                }
            }
            return HttpResponse.createInstance(true);
        } else if ("updateSystemSetting.json".equals(operation)) {
            // Only fields present in the body are written, so a partial update leaves the other
            // settings unchanged. autoUpgrade true is stored as "1" and false as an empty string,
            // which getSystemSetting.json reads back as false.
            DataSourceNumIptVO dataSourceNumIptVO=JSONObject.parseObject(JSONObject.toJSONString(requestBody),DataSourceNumIptVO.class);
            if(dataSourceNumIptVO.getDatasourceNum()!=null){
                SystemSetting.setProperty("datasourceNum", dataSourceNumIptVO.getDatasourceNum() + "");
            }
            if(dataSourceNumIptVO.getAgentUpgrade()!=null){
                SystemSetting.setProperty("agentUpgrade", dataSourceNumIptVO.getAgentUpgrade() + "");
            }
            if(dataSourceNumIptVO.getAutoUpgrade()!=null){
                SystemSetting.setProperty("autoUpgrade", dataSourceNumIptVO.getAutoUpgrade() ? "1":"");
            }
            if(dataSourceNumIptVO.getOpenStatus()!=null){
                SystemSetting.setProperty("openStatus", dataSourceNumIptVO.getOpenStatus() + "");
            }
            if(dataSourceNumIptVO.getTemporaryUpDown()!=null){
                SystemSetting.setProperty("temporaryUpDown", dataSourceNumIptVO.getTemporaryUpDown() + "");
            }
            if(dataSourceNumIptVO.getAutoRestart()!=null){
                SystemSetting.setProperty("autoRestart", dataSourceNumIptVO.getAutoRestart() + "");
            }
            // The H2 console, batch size and host options are stored through MonitorSettingManager
            // rather than SystemSetting. hostOpen is stored as "1" or "0", and the host list as
            // JSON text.
            if(dataSourceNumIptVO.getH2ConsoleEnable()!=null){
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE, String.valueOf(dataSourceNumIptVO.getH2ConsoleEnable()));
            }
            if (dataSourceNumIptVO.getBatchStartServerNum() != null) {
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, String.valueOf(dataSourceNumIptVO.getBatchStartServerNum()));
            }
            if (dataSourceNumIptVO.getHostOpen() != null) {
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.HOST_STATUS, dataSourceNumIptVO.getHostOpen() ? "1" : "0");
            }
            if (dataSourceNumIptVO.getHostList() != null) {
                MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.HOST_LIST, JSONObject.toJSONString(dataSourceNumIptVO.getHostList()));
            }
            return HttpResponse.createInstance(true);
        } else if ("getSystemSetting.json".equals(operation)) {// 其他工具-> 参数设置
            // A setting that is empty or the literal text "null" counts as unset and gets a
            // default: datasourceNum 1, agentUpgrade "ansible", and 0 for openStatus,
            // temporaryUpDown and autoRestart.
            String datasourceNum=SystemSetting.getProperty("datasourceNum");
            if(StringUtils.isEmpty(datasourceNum)||"null".equals(datasourceNum)){datasourceNum="1";}
            String agentUpgrade=SystemSetting.getProperty("agentUpgrade");
            if(StringUtils.isEmpty(agentUpgrade)||"null".equals(agentUpgrade)){agentUpgrade="ansible";}
            String openStatus=SystemSetting.getProperty("openStatus");
            if(StringUtils.isEmpty(openStatus)||"null".equals(openStatus)){openStatus="0";}
            String temporaryUpDown=SystemSetting.getProperty("temporaryUpDown");
            if(StringUtils.isEmpty(temporaryUpDown)||"null".equals(temporaryUpDown)){temporaryUpDown="0";}
            String autoRestart=SystemSetting.getProperty("autoRestart");
            if(StringUtils.isEmpty(autoRestart)||"null".equals(autoRestart)){autoRestart="0";}
            // autoUpgrade is true for any stored value other than empty or "null", matching the
            // "1" or "" written by updateSystemSetting.json.
            Boolean autoUpgrade=false;
            String autoUpgradeValue=SystemSetting.getProperty("autoUpgrade");
            if(!StringUtils.isEmpty(autoUpgradeValue)&&!"null".equals(autoUpgradeValue)){
                autoUpgrade=true;
            }
            // The H2 flag is trimmed and becomes true only when it equals "true" in any letter
            // case.
            String h2ConsoleEnable = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE).trim();
            // Stays 50 when the stored batch size is missing or not an integer; the parse error is
            // logged, not returned.
            int batchStartServerNum = 50;
            try {
                batchStartServerNum = Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM).trim());
            } catch (Exception e) {
                logger.error("parse batchStartServerNum error", e);
            }
            String hostOpen = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_STATUS);
            String hostList = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_LIST);
            // The stored host list JSON is parsed into a raw List; when nothing is stored the list
            // stays empty.
            List LIST=new ArrayList<>();
            if(!StringUtils.isEmpty(hostList)){
                LIST= JSONObject.parseObject(hostList,List.class);
            }
         // hostOpen is true only when the stored value is exactly "1".
         Boolean hostOPEN=false;
            if(!StringUtils.isEmpty(hostOpen)){
                if("1".equals(hostOpen)){
                    hostOPEN=true;
                }
            }
            // The numeric settings are parsed here without a fallback, so a stored non-numeric
            // value such as openStatus "abc" throws NumberFormatException and the whole read
            // fails.
            return HttpResponse.createInstance(DataSourceNumIptVO.builder().autoUpgrade(autoUpgrade).hostOpen(hostOPEN)
                            .openStatus(Integer.parseInt(openStatus))
                            .temporaryUpDown(Integer.parseInt(temporaryUpDown))
                            .autoRestart(Integer.parseInt(autoRestart))
                            .hostList(LIST)
                            .datasourceNum(Integer.parseInt(datasourceNum))
                            .agentUpgrade(agentUpgrade)
                            .h2ConsoleEnable(StringUtils.equalsIgnoreCase(h2ConsoleEnable, "true"))
                            .batchStartServerNum(batchStartServerNum)
                    .build());
        }else if ("tools_attachAgent.json".equals(operation)) {
            // Takes the first ServerInfo for the id; an unknown id makes get(0) throw, and that is
            // rethrown as a RuntimeException.
            String serverId = (String) requestBody.get("serverId");
            ServerInfo serverInfo = null;
            try {
                serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // When the server's machine is the master monitor, this process attaches to the server
            // JVM's pid through the Attach API and loads the runtime jar from
            // serverDir/weaverAgent, with "5000,180000" as the agent options. Detach runs in
            // finally, so the attachment is released even when loading fails.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                File weaverAgentTargetDir = new File(serverInfo.getServerDir(), "weaverAgent");
                Integer jvmPid = serverInfo.getPid();
                String jarName = "weaver-emonitor-runtime.jar";
                HotSpotVirtualMachine jvm = null;
                try {
                    jvm = (HotSpotVirtualMachine) VirtualMachine.attach(jvmPid + "");
                    jvm.loadAgent(new File(weaverAgentTargetDir, jarName).getAbsolutePath(), "5000,180000");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (jvm != null) {
                        try {
                            jvm.detach();
                        } catch (IOException e) {
                            logger.error("detach error", e);
                        }
                    }
                }
            } else {
                // On any other machine the request is sent to that machine's client agent, to the
                // handler "AttachApmAgentHandler", with a ServerInfo that carries only the server
                // id.
                String machineId = serverInfo.getMachineInfo().getId();
                String clientId = MonitorAgentManager.getInstance().getClientIdByMachineId(machineId);
                ServerInfo serverInfoTmp = new ServerInfo(serverInfo.getId());
                SendMsgProcessor.getInstance().sendDataToClient(clientId, "e10", "AttachApmAgentHandler", POJOUtil.beanToMap(serverInfoTmp));
            }
            // The success message ("agent injected successfully") is logged and returned once the
            // local load or the remote send returns. On the remote path it does not confirm that
            // the attach happened.
            logger.info(serverInfo.getServerName()+"agent注入成功");
            return HttpResponse.createInstance(serverInfo.getServerName()+"agent注入成功");
        }else if ("tools_testServerInfo.json".equals(operation)) {
            // Looks up servers by the name or include value "weaver-baseserver-service".
            return HttpResponse.createInstance(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-baseserver-service"));
        }else if ("tools_getCustomKey.json".equals(operation)) {
            // Returns the custom key from SentMessage, called with the flag true.
            Object obj = SentMessage.getInstance().getCustomKey(true);
            return HttpResponse.createInstance(obj);
        }else if ("tools_updateUpTable.json".equals(operation)) {// 其他工具-> up表
            // Passes the old and target database and service names from the body to the
            // split-server post-upgrade data update.
            String old_db_name = (String) requestBody.get("old_db_name");
            String target_db_name = (String) requestBody.get("target_db_name");
            String old_service_name = (String) requestBody.get("old_service_name");
            String target_service_name = (String) requestBody.get("target_service_name");
            SplitServerUpgradeService.getInstance().afterUpgradeData(old_db_name,target_db_name,old_service_name,target_service_name);
            return HttpResponse.createInstance(true);
        }else if ("tools_refreshCharSet.json".equals(operation)) {
            // Rewrites the charset settings in the server start scripts; no input is read.
            ServerStartScriptOpHelper.refreshCharSet();
            return HttpResponse.createInstance(true);
        }else if ("tools_getGenDiskFree.json".equals(operation)) {
            // The input value is parsed as an int, so a missing or non-numeric value throws
            // NumberFormatException before the disk check runs.
            Integer in = Integer.parseInt((String) requestBody.get("input"));
            String machineId = (String) requestBody.get("machineId");
            return HttpResponse.createInstance(GenDirDiskCheckHelper.checkGenDirDiskFree(machineId, in));
        }else if ("tools_updateUpgradeData.json".equals(operation)) {
            // The child path begins with "/", but the File(parent, child) constructor still
            // resolves it under the web app root.
            File sqlexecuteEcologyDir = new File(RuntimeUtil.getWebAppRootPath(),"/upgradeCenter/sqlexecute/ecology");
            String beforeParentName = (String) requestBody.get("before_parent_name");
            String newServerName = (String) requestBody.get("new_server_name");
            String beforeDbName = (String) requestBody.get("before_db_name");
            String newDbName = (String) requestBody.get("new_db_name");
            // Rewrites the upgrade SQL in that directory, mapping the old parent and database
            // names to the new server and database names.
            RemergeServerService.updateUpgradeData(sqlexecuteEcologyDir,beforeParentName,newServerName,beforeDbName,newDbName);
            return HttpResponse.createInstance(true);
        }else if ("tools_updateInitSql.json".equals(operation)) {
            String serverName = (String) requestBody.get("server_name");
            String afterDbName = (String) requestBody.get("after_db_name");
            // Rebuilds the init database scripts in the directory held by
            // InstallConstant.UP_SQLFILE_PATH for the given server and target database name.
            File initSqlDir  = new File(InstallConstant.UP_SQLFILE_PATH);
            RemergeServerService.getInstance().remergeInitDBScript(initSqlDir,serverName,afterDbName);
            return HttpResponse.createInstance(true);
        }else if ("tools_collector.json".equals(operation)) {// 采集器
           String s = (String) requestBody.get("ip");
        }else if ("tools_testAI.json".equals(operation)) {
            String input= (String) requestBody.get("input");
            // Sends input as the prompt to the solution AI app and returns its reply text
            // unchanged.
            return HttpResponse.createInstance(new AIChat("YOUR_AI_APP_ID_SOLUTION", AIAppUniqueKey.SAAS_APPUNIQUEKEY_AKARNSOLUTION).chatSync(input));
        }else if ("tools_networkAI.json".equals(operation)) {//网络AI
            // The same input text is used both as the prompt and as the ipvalue context parameter;
            // the raw reply is returned unparsed.
            String input= (String) requestBody.get("input");
            Map<String, Object> dynamicContextParams = new HashMap<>();
            dynamicContextParams.put("ipvalue", input);
            return HttpResponse.createInstance(new AIChat("YOUR_AI_APP_ID_IPREQUEST", AIAppUniqueKey.SAAS_APPUNIQUEKEY_IPREQUEST).chatSync(input, dynamicContextParams));
        }else if ("tools_diskSpaceLarge.json".equals(operation)) {//磁盘大文件
            String path = (String) requestBody.get("path");
            // threshold arrives as a string and is parsed to a long; a missing or non-numeric
            // value throws NumberFormatException.
            long  threshold = Long.parseLong((String)requestBody.get("threshold"));
            return HttpResponse.createInstance(LargeDirectoryFinder.find(path,threshold,true));
        } else if ("tools_afterInstallOp.json".equals(operation)) {//安装后操作
            // Runs the post-install container operation with a null first argument and an empty
            // string.
            ContainerAfterInstallOpResult containerAfterInstallOpResult = ContainerAfterInstallOpService.afterInstallOp(null,"");
            return HttpResponse.createInstance(containerAfterInstallOpResult);
        } else if ("tools_checkPodAlerts.json".equals(operation)) {
            // Collects pod alert strings for every server whose machine is container-deployed.
            // Comparing new Integer(1) to the flag treats a null flag as false. A failure on one
            // server is logged and skipped, so the other servers are still checked.
            List<ServerInfo> serverInfos=ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            List<String> rs = new ArrayList<>();
            for(ServerInfo serverInfo:serverInfos){
                try{
                    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());
                    if(new Integer(1).equals(machineInfo.getIsContainerDeploy())){
                        rs.addAll(K8s.K8S_COMMON_TOOLS.checkPodAlertsStr ( serverInfo.getServerName() ,   machineInfo.getMachineName()));
                    }
                }catch (Exception e){
                    logger.error("checkPodAlertsErr", e);
                }
            }
            return HttpResponse.createInstance(rs);
        } else if ("tools_testPodWatch.json".equals(operation)) {

           // Starts the pod watch and returns the fixed text "111" once the call returns.
           K8sApiTools.watchWithRetry();
            return HttpResponse.createInstance("111");
        } else if ("tools_testDiskCheckUtil.json".equals(operation)) {
            // Runs the disk check for the ip and path from the body and returns its result as the
            // payload.
            String ip = (String) (requestBody.get("ip"));
            String path = (String) (requestBody.get("path")) ;
            return HttpResponse.createInstance( DiskCheckUtil.performDiskCheck(ip, path) );
        } else if ("tools_testcheckDiskCompliance.json".equals(operation)) {
            // Runs the disk-compliance check for the ip and path from the body and returns its
            // result.
            String ip = (String) (requestBody.get("ip"));
            String path = (String) (requestBody.get("path")) ;
            return HttpResponse.createInstance( DiskCheckUtil.checkDiskCompliance(ip, path) );
        }
        // Reached when no operation name matched, so the caller gets null rather than an
        // HttpResponse.
        return null;
    }
}
