/*
 * Checks whether an E10_MICRO service can reach its database and turns repeated failures into a
 * warning. getData returns null in several cases: under new-container deployment, when no install
 * task has status 4, and for excluded service names. Otherwise it loads the service's database
 * settings through UpDBUtils.getNacosDbConfig and passes them to checkDBConnection. That method
 * runs a remote connection check on the service's machine and keeps a per-server failure streak in
 * the static count map. The streak is written back in a finally block on every exit, so it carries
 * over from one call to the next.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * 服务连接数据库失败警告
 */
public class AppDbConnectWarning implements WarnData {

    // key:serverId,value:次数
    private static Map<String, Integer> count = new HashMap<>();

    private static Logger logger = Logger.getLogger(AppDbConnectWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {  // 新容器模式下不进行监控
            return null;
        }
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).
                getServerInfosByID((String) conditions.get("SERVERID")).get(0);

        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if(serverInstallTasks.size()==0){
            return null;
        }

        // Only E10_MICRO services are checked, and names containing weaver-im, ecode-ide,
        // weaver-serverless or gateway, or equal to weaver-intunifyauth-backserver, are skipped;
        // every other case falls through to null.
        if(serverInfo.getServertype().equals("E10_MICRO") && !serverInfo.getServerName().contains("weaver-im") &&
                !serverInfo.getServerName().contains("ecode-ide") &&
                !serverInfo.getServerName().contains("weaver-serverless") &&
                !serverInfo.getServerName().contains("gateway") && !serverInfo.getServerName().equals("weaver-intunifyauth-backserver")){
            // 读取该服务的数据库配置并检测连接
            Map<String,String> dbparamsMap = null;
            try {
                dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
            }catch (Exception e){
                return null;
            }
            return checkDBConnection(serverInfo,dbparamsMap);
        }
        return null;

    }

    private static WarnRawDataList checkDBConnection(ServerInfo serverInfo,Map<String,String> dbparamsMap){
        // c starts from this server's stored failure count, or 0 if none is stored, and the
        // finally block stores whatever c holds at exit, so each assignment to c below decides
        // what the next call starts from.
        Integer c =count.getOrDefault(serverInfo.getId(),0);
        try {
            CheckDbResult dbResult = null;
            try {
                dbResult = DBUtil.remoteCheckDbConnection(serverInfo.getMachineInfo().getId(),dbparamsMap);
            }catch (RobotStatusException e) {
                logger.error("",e);
                // When the remote check itself cannot run, the streak is reset, so an unavailable
                // agent never pushes a server toward the warning.
                c =0;
                return null;
            }
            if(!dbResult.getSuccess()) {
                //java.sql.SQLException: No suitable driver
                //如驱动错了
                if(dbResult.getMsg().toLowerCase().contains("no suitable driver")) {
                    // Driver problems are only logged and reset the streak; they never raise the
                    // warning, however often they repeat.
                    logger.error(serverInfo.getMachineInfo().getIp()+"缺少数据库驱动类"+dbparamsMap.get("driver"));
                    c =0;
                    //驱动类异常
                    return null;
                }else if(dbResult.getMsg().toLowerCase().contains("驱动程序无法通过使用安全套接字层") || dbResult.getMsg().toLowerCase().contains("no appropriate protocol")){
                    //如驱动错了
                    logger.error(serverInfo.getMachineInfo().getIp()+"驱动类异常"+dbparamsMap.get("driver"));
                    c =0;
                    //驱动类异常
                    return null;
                } else{
                    // Any other failure extends the streak. With the default of 3, calls one to
                    // three leave c at 1, 2 and 3 and return null; the fourth makes c 4, which
                    // exceeds 3, so the warning is built and c returns to 0 to start a new streak.
                    c++;

                    // A non-numeric warn.db.connect.count makes parseInt throw, and the finally
                    // block still stores the incremented c.
                    int configCount = Integer.parseInt(SystemSetting.getProperty("warn.db.connect.count","3"));
                    if(c>configCount) {
                        logger.error("服务"+
                                serverInfo.getIpPortServerName() +
                                ",代理"+serverInfo.getMachineInfo().getIp()+
                                "无法连接数据库(次数："+c+")"+
                                maskDbParams(dbparamsMap) +
                                ", 报错："+dbResult.getMsg());
                        c = 0;
                        String msg = dbResult.getMsg();
                        // The && binds before the ||, so a message needs both password and
                        // expired, or only the reset-your-password text, to get the
                        // expired-password prefix.
                        if (StringUtils.containsIgnoreCase(msg,"password") && StringUtils.containsIgnoreCase(msg,"expired")
                        || StringUtils.containsIgnoreCase(msg,"you must reset your password using")) {
                            msg = "数据库密码过期!" + msg;
                        }
                        return WarnRawDataList.newWarnRawDataList(
                                WarnRawData.builder().data("无法连接数据库，错误：" + msg)
                                        .stackTrace(dbResult.getStackTrace()).build());
                    }
                    return null;
                }
            }
            // A successful check clears the streak unless its message says the password will
            // expire; in that case the notice is returned and c keeps its earlier value. A null
            // message does not match, so the streak is cleared.
            if(!StringUtils.containsIgnoreCase(dbResult.getMsg(),"password will expire")){
                c = 0;
                return null;
            }
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data("数据库密码即将过期！警告：" + dbResult.getMsg()).build());
        } finally {
            count.put(serverInfo.getId(), c);
        }
    }

    // 日志输出前去掉密码类参数
    private static Map<String,String> maskDbParams(Map<String,String> dbparamsMap){
        if (dbparamsMap == null) {
            return null;
        }
        // The copy leaves the caller's map untouched, and it still holds the password used for the
        // connection check; keys containing password or pwd in any letter case are removed only
        // from the copy.
        Map<String,String> logParams = new HashMap<>(dbparamsMap);
        logParams.keySet().removeIf(key -> StringUtils.containsIgnoreCase(key, "password") || StringUtils.containsIgnoreCase(key, "pwd"));
        return logParams;
    }
}
