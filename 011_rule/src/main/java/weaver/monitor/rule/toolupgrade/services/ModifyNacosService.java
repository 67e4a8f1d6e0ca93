/*
 * Reads and changes the Nacos connection settings, which are kept in two places: around_server
 * rows of type nacos and the properties file at ConfigPath.PARAM_PATH. inputNaocsMsgMap writes the
 * non-empty values it is given to both places. getNacosMsgMap reads them back, taking ip and port
 * from the table and the rest from the file. checkNacosNodeMethod returns "success" only for
 * container deployments or single-node Nacos, and neither of the other methods calls it.
 */
package weaver.monitor.rule.toolupgrade.services;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.NacosLocalPasswordCodec;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class ModifyNacosService {

    /**
     * Used by getNacosMsgMap; if several live nacos rows match, only the first row returned is
     * read.
     */
    static String query_around_server_sql = "select ip,port from around_server where deleted ='0' and type ='nacos'";

    /**
     * Looked up once, when the class is initialized, so the Spring context must be ready before
     * this class is first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Values that are null or empty after trimming are skipped. For example, a username of "  "
     * trims to "" and leaves the stored username unchanged. nameSpace is never written to
     * around_server, only to the properties file.
     */
    public boolean inputNaocsMsgMap(String ip, String port, String nameSpace, String username, String password) {
        if(null != ip && ip.length() > 0){
            ip = ip.trim();
        }
        if(null != port && port.length() > 0){
            port = port.trim();
        }
        if(null != nameSpace && nameSpace.length() > 0){
            nameSpace = nameSpace.trim();
        }
        if(null != username && username.length() > 0){
            username = username.trim();
        }
        if(null != password && password.length() > 0){
            password = password.trim();
        }
        //只更新传入了非空值的字段
        if(null != ip && ip.length() > 0){
            jdbcTemplate.update("update around_server set ip =? where type ='nacos' and deleted =0",ip);
        }
        if(null != port && port.length() > 0){
            jdbcTemplate.update("update around_server set port =? where type ='nacos' and deleted =0",port);
        }
        if(null != username && username.length() > 0){
            jdbcTemplate.update("update around_server set username =? where type ='nacos' and deleted =0",username);
        }
        if(null != password && password.length() > 0){
            jdbcTemplate.update("update around_server set password =? where type ='nacos' and deleted =0",password);
        }
        SystemMigrationLogger.info("开始变更paramConfig.properties中信息");

        // The table updates above have already run at this point. If encoding fails and false is
        // returned, the database keeps the new values while the properties file is left as it was.
        String encodedPassword = password;
        if(null != password && password.length() > 0){
            try {
                encodedPassword = NacosLocalPasswordCodec.encodeForWrite(password);
            }catch (Exception e){
                SystemMigrationLogger.info("paramConfig.properties中的nacos密码加密失败："+e.getMessage());
                return false;
            }
        }

        if(null != username && username.length() > 0){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH, "username", username);
        }
        if(null != password && password.length() > 0){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH, "password", encodedPassword);    //password这是不存明文存密文
        }
        // The check is length > 1, not length > 0, so a one-character namespace is not saved.
        if(null != nameSpace && nameSpace.length() > 1){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH, "nameSpace", nameSpace);
        }
        SystemMigrationLogger.info("around_server和paramConfig.properties中数据变更完成");
        return true;
    }

    public Map<String, String> getNacosMsgMap(){
        Map<String, String> restMap = new HashMap<>();

        //nameSpace、用户名和密码取自paramConfig.properties，ip和端口取自around_server
        String nameSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "nameSpace"), "");
        if(null == nameSpace || nameSpace.length() < 1){
            nameSpace = "当前未设置，如需新增则填写即可";
        }
        String username = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "username"), "");
        String password = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "password"), "");
        // The file holds the encoded form written by inputNaocsMsgMap, so it is decoded here
        // before it is returned.
        password = NacosLocalPasswordCodec.decodeForRead(password);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(query_around_server_sql);
        if(null != list && list.size() > 0){
            Map<String, Object> map = list.get(0);
            // Concatenating with "" turns a null column value into the text "null" rather than a
            // null map entry.
            String ip = map.get("ip") + "";
            String port = map.get("port") + "";
            restMap.put("ip", ip);
            restMap.put("port", port);
            // Real credentials and nameSpace are returned only when both username and password are
            // set. Otherwise all three fields get the same placeholder text.
            if(username.length() > 0 && password.length() > 0){
                restMap.put("nameSpace",nameSpace);
                restMap.put("password",password);
                restMap.put("username",username);
            }else{
                restMap.put("nameSpace","未设置，如不需要保持不动");
                restMap.put("password","未设置，如不需要保持不动");
                restMap.put("username","未设置，如不需要保持不动");
            }
            return restMap;
        }
        // null means no live nacos row exists in around_server.
        return null;
    }

    //单体环境和nacos多节点环境不支持本功能
    public String checkNacosNodeMethod() {
        if(NacosService.isStandAlone()){
            SystemMigrationLogger.info("单体环境没有nacos，不做修改操作");
            return "单体环境没有nacos，不做修改操作";
        }
        if (ContainerUtil.isContainerDeploy()){
            return "success";
        }else {
            // An empty list also counts as fewer than two nodes and passes. A null list matches
            // neither branch and falls through to the generic failure message.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
            if (null != infoList && infoList.size() < 2){
                return "success";
            }
            else if(null != infoList && infoList.size() > 1){
                return "nacos多节点情况不支持使用该功能";
            }
        }
        return "预检不通过，请联系管理员";
    }

}
