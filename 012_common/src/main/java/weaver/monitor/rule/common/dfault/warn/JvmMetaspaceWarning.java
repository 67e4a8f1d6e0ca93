/*
 * Reports the average metaspace usage percentage of one server over the last minute as warning
 * data. It loads the server named by the SERVERID condition and reads memory samples and the
 * maximum metaspace size through ServerOperationRule. It then averages pUsed against that maximum.
 * The server named weaver-im gets false instead, and missing data gives null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class JvmMetaspaceWarning implements WarnData {
    private static final Logger logger = Logger.getLogger(JvmMetaspaceWarning.class);

    private static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        String serverId = (String) conditions.get("SERVERID");

        // Takes the first ServerInfo for the id, so the lookup must return at least one entry.
        ServerInfo serverInfo = (ServerInfo)((List)ServerInfoManager.getInstance(ActionType.OTHER)
                .getServerInfosByID(serverId)).get(0);

        if (serverInfo.getServerName().equals("weaver-im")){
            return WarnRawDataList.newWarnRawDataList(false);
        }

        Date end = new Date();
        Date start = new Date(end.getTime() - 60000);



        List<MemInfo> memInfos = serverOperation.captureAppMemDatas(start, end, serverId);
        if (memInfos != null && !memInfos.isEmpty()) {
            // 获取最大元空间大小
            String maxMetaspaceSize = serverOperation.getMaxMetaspaceSizeWithCache(serverId, serverInfo);
            // Without a usable maximum no percentage can be formed, so null is returned instead of
            // a value.
            if (StringUtils.isBlank(maxMetaspaceSize)) {
                return null;
            }

            // 解析最大元空间大小为KB
            long maxMetaspaceSizeInKb = serverOperation.parseMaxMetaspaceSizeToKb(maxMetaspaceSize);
            if (maxMetaspaceSizeInKb <= 0) {
                return null;
            }

            // 计算平均使用率
            double totalUsageRate = 0.0;
            int validCount = 0;

            for (MemInfo memInfo : memInfos) {
                long pUsed = memInfo.getPUsed();
                // Samples without a positive pUsed are skipped and not counted. Example: pUsed
                // 51200 against a maximum of 262144 KB gives 19.53125%.
                if (pUsed > 0) {
                    // 计算使用率：使用空间 / 最大空间 * 100
                    double usageRate = (pUsed * 1.0 / maxMetaspaceSizeInKb) * 100.0;
                    totalUsageRate += usageRate;
                    validCount++;
                }
            }

            if (validCount == 0) {
                return null;
            }

            double avgUsageRate = totalUsageRate / validCount;

            // 保留两位小数
            String formatted = String.format("%.2f", avgUsageRate);

            logger.debug("服务{}元空间平均使用率: {}% (1分钟内{}条数据)",
                    serverInfo.getIpPortServerName(), formatted, validCount);

            // The value is rounded to two decimals through the formatted string, so 19.53125 is
            // reported as 19.53.
            return WarnRawDataList.newWarnRawDataList(Double.parseDouble(formatted));
        }
        return null;
    }
}
