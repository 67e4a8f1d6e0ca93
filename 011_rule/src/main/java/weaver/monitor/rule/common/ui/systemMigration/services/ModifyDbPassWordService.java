/*
 * Supports the page that replaces database-user passwords in configuration files.
 * beforeReplaceCheck returns "success" or a reason to refuse, based on config encryption and
 * whether any database user names can be found. getAllTipsMessage builds the page's tip list once,
 * adding the time of the last recorded change from config_modify_record when one exists.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.services.SpecialCheckService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

public class ModifyDbPassWordService {

    /**
     * A non-empty config secret key means the configs are encrypted, which blocks the change. If
     * reading the key throws, the error is logged and the check goes on as if no key were set.
     */
    public String beforeReplaceCheck(){

        try {
            String secretkey= ServerInstallConfigManager.getInstance().getConfigSecretkey();
            if(null != secretkey && secretkey.length() > 0)
            {
                SystemMigrationLogger.info("当前环境开启了配置加密");
                return "当前环境为配置文件加密环境，不支持自动修改";
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            SystemMigrationLogger.info("配置文件加密获取抛出异常:"+e.toString());
        }


        Map<String, Set<String>> rs = new SpecialCheckService().getDbUserNames();
        // Passes when getDbUserNames returns at least one entry. A null or empty map gives the
        // failure message.
        if(null != rs && rs.size() >= 1)
        {
            return "success";
        }else {
            return "当前环境获取不到数据库地址信息，请联系管理员排查";
        }

    }

    /**
     * Filled on the first call and then returned as the same mutable list on every later call, so
     * the last-modify line reflects only the moment it was first built.
     */
    private static List<String> TIP_MSG_List = new ArrayList<>();
    public static synchronized List<String> getAllTipsMessage() {
        if(TIP_MSG_List.size() > 0)
        {
            return TIP_MSG_List;
        }
        TIP_MSG_List.add("1.该页面作用仅为更换E10配置文件里数据库用户的密码，与数据库服务本身无关。");
        TIP_MSG_List.add("2.该功能会直接批量替换旧密码为新密码。如果所有用户密码都是同一个，只需要更换一次即可。");
        TIP_MSG_List.add("3.如果不知道E10数据库各个用户的旧密码是多少，可以在运维平台--服务启停--业务服务，找到对应服务，点击详情按钮获取查看方法。");
        // An empty string, whether there is no record or the query failed, leaves out tip 4.
        String lastModifyMsg = getLastModifyRecord();
        if(lastModifyMsg.length() > 0)
        {
            TIP_MSG_List.add("4."+lastModifyMsg);
        }
        return TIP_MSG_List;
    }


    /**
     * Static fields initialise in textual order, but this one is only read inside methods, so its
     * position after TIP_MSG_List does not matter.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static String getLastModifyRecord() {

        try {
            // 查询最近一条记录
            List<Map<String,Object>> result = jdbcTemplate.queryForList("SELECT create_time FROM config_modify_record ORDER BY id DESC LIMIT 1");

            // The newest record is taken by highest id, not by create_time.
            if(null == result || result.isEmpty()) {
                return "";
            }
            Object createTime = result.get(0).get("create_time");

            // A timestamp whose string form separates date and time with "T" is shown with a space
            // instead. A null create_time still returns the prefix text with nothing after it.
            return "上一次使用该功能完成替换时间为 " + (null == createTime ? "" : createTime.toString().replace("T"," ")) ;
        }catch (Exception e)
        {
            SystemMigrationLogger.info("查询配置修改历史失败:"+e.toString());
        }

        return "";

    }




}
