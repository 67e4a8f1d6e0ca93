/*
 * Measures clock skew between this host and a monitored machine. It gets both times through
 * SystemTimeCollector and returns the absolute difference in seconds. It skips unknown machines,
 * one fixed machine id, and samples that took more than three minutes to collect.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.ai.group.SystemTimeCollector;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 服务器时间偏差告警，返回服务器时间与本地时间的差值
 */
public class SystemTimeWarning implements WarnData{

    /**
     * 日志处理
     */
    private static final Logger logger = Logger.getLogger(SystemTimeWarning.class);


    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        Object machineIdOb = conditions.get("machine_id");
        if(machineIdOb==null){
            return null;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineIdOb.toString());
        if (machineInfo == null) {
            return null;
        }
        // This one machine id is always excluded from the check.
        if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
            return null;
        }
        String ip =machineInfo.getIp();

        // 请求开始时的响应时间
        long startTime = System.currentTimeMillis();

        // 获取本地时间与服务器时间
        Long localTime = new SystemTimeCollector().getLocalSystemTime();
        // A null server time means the remote time could not be read, so no value is reported.
        Long serverTime = new SystemTimeCollector().getOtherSystemTime(ip);

        if(serverTime==null){
            return null;
        }

        // 服务端时间与本地系统时间的实际差值
        long wrongTime = Math.abs(serverTime-localTime);

        // 请求返回时响应时间
        long endTime = System.currentTimeMillis();

        // 请求耗时超过3分钟时结果不可信，不进行告警
        if(endTime-startTime>180*1000){
            // The elapsed time covers both collector calls. A skew measured over a longer span is
            // discarded.
            return null;
        }

        // Only skews over 180000 ms are logged, but the value is returned either way. For example,
        // a skew of 200000 ms is logged and returned as 200.0.
        if(wrongTime>180*1000){
            logger.info("ip={},localTime={},serverTime={}",ip,localTime,serverTime);
        }

        // 返回单位为秒
        return WarnRawDataList.newWarnRawDataList(wrongTime/1000d);
    }
}
