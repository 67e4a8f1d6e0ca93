/*
 * On Linux hosts, starts a system event listener and, on each scheduled run, pushes the enabled
 * system log event options from the database to every enabled machine's robot service before
 * calling watch again. The options rows with enable equal to 1 are serialized to JSON and posted
 * as the value of one property key in one properties file on each machine. A failure on one
 * machine is logged or printed and the loop moves on to the next, so one unreachable host does not
 * block the rest.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;
import weaver.monitor.rule.common.mapper.SystemLogEventOptionMapper;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.listener.SystemEventListener;
import weaver.monitor.util.SpringContextUtil;

public class SystemEventLocalRule extends CronScheduledExecutableTemplate {

    /**
     * Resolved from the Spring context when the rule object is created, so the context must be up
     * before construction.
     */
    private SystemLogEventOptionMapper systemLogEventOptionMapper = SpringContextUtil.getBean(SystemLogEventOptionMapper.class);

    public SystemEventLocalRule() {
        // On Linux the listener starts as soon as the rule is built, without waiting for the first
        // scheduled run; on other systems neither this nor process does anything.
        if(SystemUtils.IS_OS_LINUX){
            SystemEventListener.getInstance().watch();
        }
    }

    @Override
    public void process() {
        if(SystemUtils.IS_OS_LINUX){
            //监控key从数据库里查，然后发送robot服务修改配置文件
            sendOptionsToRobot();
            //启动listener
            SystemEventListener.getInstance().watch();
        }
    }

    private void sendOptionsToRobot() {
        // Enabled machines, minus the single machine whose id equals the fixed value below.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo().
                stream().
                filter(machineInfo -> !machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")).
                collect(Collectors.toList());
        for(MachineInfo machineInfo : machineInfos) {
            try {
                // The query runs once per machine inside the loop, so each machine receives
                // whatever is enabled at the moment it is reached.
                List<SystemLogEventOption> systemLogEventOptions = systemLogEventOptionMapper
                        .selectList(new LambdaQueryWrapper<SystemLogEventOption>().eq(SystemLogEventOption::getEnable, 1));
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("config", "system-event-options.properties");
                paramMap.put("key", "systemLogEventOptions");
                paramMap.put("value", JSON.toJSONString(systemLogEventOptions));
                // Both timeouts are 1800000 ms, that is 30 minutes, so one slow robot can hold up
                // the loop for a long time.
                String response = HttpClient.doPostSecurity("setMonitorProp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800000, 1800000);
                if (StringUtils.isNotEmpty(response)) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    Integer status = (Integer) jsonObject.get("status");
                    // Only a JSON status of exactly 1 counts as success; a missing status or any
                    // other value is logged as a failure.
                    if (status == null || status != 1) {
                        this.logger.error("发送robot操作系统事件监听配置失败：{}");
                    }
                } else {
                    this.logger.error("发送robot操作系统事件监听配置错误：{}");
                }
            } catch (Exception e) {
                // Catching per machine keeps the remaining machines in the loop after an HTTP or
                // parse error.
                e.printStackTrace();
            }
        }
    }

}
