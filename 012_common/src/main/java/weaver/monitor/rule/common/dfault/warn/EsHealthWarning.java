/*
 * Warns when an Elasticsearch server has stayed unhealthy for five minutes, judged from stored
 * health samples. getData only accepts the around_server entry named elasticsearch. It loads that
 * machine's EsData rows from the last five minutes through the Spring-provided mapper, newest
 * first, and warns only when every row in that window is bad.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Strings;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * ES 健康状态
 */
public class EsHealthWarning implements WarnData {

    private static Logger logger = Logger.getLogger(EsHealthWarning.class);

    /**
     * The mapper is resolved from the Spring context once, when the class is loaded, and is shared
     * by all instances.
     */
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).
                getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("elasticsearch")){
            return null;
        }
        // Rows are matched by the machine's IP, and the window runs from 300000 ms (5*60*1000)
        // before now up to now.
        List<EsData> esDataList = esDataMapper.selectList(new LambdaQueryWrapper<EsData>().eq(EsData::getIp, serverInfo.getMachineInfo().getIp())
                .between(EsData::getCreateTime, new Date(System.currentTimeMillis() - 5 * 60 * 1000), new Date()).
                orderByDesc(EsData::getCreateTime));
        // Fewer than three samples in the window gives no warning, so for example two red rows
        // still return null.
        if (esDataList.isEmpty() || esDataList.size()<3) {
            return null;
        }
        // 最近5分钟内的记录均为 red/yellow 时才告警
        String serverType = Strings.CI.equals(serverInfo.getServertype(), "E10_ELK") ? "监控(ELK)" : "业务";
        // With warn.es.health.yellow set to 1, a sequence such as red, yellow, red triggers;
        // otherwise a single yellow among reds blocks the warning. Element 0 in the message is the
        // newest sample because of the descending order.
        if (SystemSetting.getProperty("warn.es.health.yellow","0").equals("1")) {
            // 判断yellow,红色也告警
            if (esDataList.stream().allMatch(esData -> esData.getStatus().equals("red") || esData.getStatus().equals("yellow"))) {
                return WarnRawDataList.newWarnRawDataList(serverType + "ES健康状态异常,持续5分钟red/yellow,当前" + esDataList.get(0).getStatus());
            }
        }else {
            // 判断red
            if (esDataList.stream().allMatch(esData -> esData.getStatus().equals("red"))) {
                return WarnRawDataList.newWarnRawDataList(serverType + "ES健康状态异常,持续5分钟red,当前" + esDataList.get(0).getStatus());
            }
        }
        return null;
    }
}
