/*
 * Produces the raw warning value for a server's HTTP response time. Unless an outside ELK install
 * is configured, it first checks that an elasticsearch monitor server is available. It then
 * resolves the server from the SERVERID condition, skips the names in specialServer and asks
 * PnResponseTimeService for a percentile of responseTime over a recent window. The value is
 * written to a CSV record before it is wrapped, and a NaN result yields null, so no warning data
 * is produced.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.elk.service.PnResponseTimeService;
import weaver.monitor.rule.common.elk.util.CsvWriterUtil;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class PnHttpResponseTimeWarning implements WarnData {

    private final PnResponseTimeService pnResponseTimeService = PnResponseTimeService.getInstance();

    /**
     * Servers excluded from this check: getData returns null for any server whose name is in this
     * list, before any search runs.
     */
    private static final List<String> specialServer = new ArrayList<String>() {{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
        add("weaver-gateway");
        add("weaver-open-gateway");
        add("weaver-intunifyauth-backserver");
    }};

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        /*未配置外部ELK时,手工判断一下是否装了ELK*/
        if (!SystemSetting.getProperty("elk.elasticsearch.outside.install", "0").equals("1")) {
            // Only reached when the setting is not "1"; with no available elasticsearch server
            // there is nothing to search, so null is returned.
            List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
            if (serverInfos == null || serverInfos.size() == 0) {
                return null;
            }
        }
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (specialServer.contains(serverInfo.getServerName()))
            return null;
        String lastTime = SystemSetting.getProperty("warn.pnHttpResponseTime.lastTime", "5m");
        String interval = SystemSetting.getProperty("warn.pnHttpResponseTime.interval", "30s");
        // The defaults are a 5 minute window sampled every 30s at the 90th percentile; the percent
        // setting must parse as a double or parseDouble throws.
        double pNum = Double.parseDouble(SystemSetting.getProperty("warn.pnHttpResponseTime.percent", "90.0"));
        double responseTimeAvg = pnResponseTimeService.searchLastTimeDataByServerName(
                serverInfo.getServerName(),
                lastTime,
                interval,
                "filebeat-sys-http-",
                "responseTime",
                pNum
        );
        // The CSV write happens even when the value is NaN, so the record keeps entries that the
        // returned warning data drops.
        CsvWriterUtil.writeData(serverInfo.getServerName(), LocalDateTime.now(), responseTimeAvg);
        return Double.isNaN(responseTimeAvg) ? null : WarnRawDataList.newWarnRawDataList(responseTimeAvg);
    }
}
