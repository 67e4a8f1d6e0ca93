package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * Problem checks of the upgrade tools: what a service's registration lacks for its database to be found.
 */
public class UpProblemTools {

    /**
     * The services of this name checked for their base data (machine, config data id, main database): the message
     * names each gap, and is empty when none lacks any.
     */
    public static JSONObject checkBaseDataByServerName(String serverName) {
        List<UpServerInfo> serverInfos = new UpServerInfoManager().getServerInfosByServerName(serverName);
        StringBuilder gaps = new StringBuilder();
        for (UpServerInfo usi : serverInfos) {
            if (usi.getMachineInfo() == null) {
                gaps.append(usi.getMainInfoMsg()).append("未关联服务器；");
            }
            if (Util.isBlank(usi.getDataId())) {
                gaps.append(usi.getMainInfoMsg()).append("未配置dataId；");
            }
            if (Util.isBlank(usi.getMainDb())) {
                gaps.append(usi.getMainInfoMsg()).append("未配置主数据库；");
            }
        }
        if (gaps.length() == 0) {
            return UpHelper.successed("");
        }
        return UpHelper.failed("基础数据检查：" + gaps);
    }
}
