/*
 * Supplies the host handle usage warning value by passing the "serverHandle" type to
 * ServerWarning, which averages the server_handle_info percentages for the machine's IP.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 宿主机句柄使用率告警
 */
public class ServerHandleWarning extends ServerWarning implements WarnData {
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        return super.getData(monitorDataSource, conditions, "serverHandle");
    }
}
