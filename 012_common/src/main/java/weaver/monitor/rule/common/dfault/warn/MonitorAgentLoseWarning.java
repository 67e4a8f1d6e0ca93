/*
 * Decides whether the monitoring agent of the machine named by the machine_id condition counts as
 * lost, and returns that flag as warning data. Several checks return false first: a new container
 * deployment, one fixed machine id, a machine created under an hour ago, and the five minutes
 * after the latest version-log update. A lost agent then gets a firewall hint. When this process
 * runs off Windows, the hint comes from a remote shell check; on Windows, it comes from the
 * monitoragent table and the Defender state.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.WindowsFirewallStateUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class MonitorAgentLoseWarning implements WarnData {
    /**
     * Resolved from the Spring context when the class loads, so the context must be up before this
     * class is first used.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private MonitorAgentService server = new MonitorAgentService();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());

        String machineId = (String)conditions.get("machine_id");
        if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        // CreateServerService records creation times by IP. Within 3,600,000 ms (one hour) of that
        // mark no loss is reported, so a freshly created machine is not flagged.
        Long createTime = (Long)CreateServerService.createServerMark.get(machineInfo.getIp());
        if (createTime != null && System.currentTimeMillis() - createTime < 3600000L) {
            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
        }

        // Reads the single newest version log by update time. No loss is reported while now lies
        // strictly between that time and five minutes after it.
        MonitorVersionLogs lastUpdateLog = monitorVersionLogsMapper.selectOne(new LambdaQueryWrapper<MonitorVersionLogs>()
                .orderByDesc(MonitorVersionLogs::getUpdateTime).last("limit 1"));

        Calendar now = DateUtil.calendar(new Date());
        if (lastUpdateLog != null && lastUpdateLog.getUpdateTime() != null) {
            Date after5Min = DateUtil.offset(lastUpdateLog.getUpdateTime(), DateField.MINUTE, 5);
            if (now.before(DateUtil.calendar(after5Min))
                    && now.after(DateUtil.calendar(lastUpdateLog.getUpdateTime()))) {
                return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(false).build());
            }
        }

        boolean result = MonitorAgentStatusHelper.checkAgentLose(machineInfo);

        if (result){
            // SystemUtils checks the OS of this JVM, not of the monitored machine. The firewall
            // command runs against the machine's IP; any failure is ignored and the plain result
            // is returned.
            if (!SystemUtils.IS_OS_WINDOWS){
                try {
                    String firewallCheckCmd = buildFirewallCheckCommand(machineInfo.getMachineType());
                    Map<String, Object> firewallResult = CreateServerService.remoteExeShellForWarning(machineInfo.getIp(), firewallCheckCmd, "checkFirewall");
                    boolean firewallEnabled = parseFirewallEnabled(firewallResult);
                    // A firewall reported as on, which includes a null shell result, turns the
                    // warning into one with an HTML detail pointing to the manual.
                    if (firewallEnabled) {
                        String jwt = System.getProperty("loginJwt");
                        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(true)
                                .detail(machineInfo.getIp() + "服务器防火墙已开启,请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! ")
                                .build());
                    }
                } catch (Exception e) {
                }
            }else {
                String jwt = System.getProperty("loginJwt");
                // Looks up the agent rows for this IP. With no rows the loop is skipped and the
                // plain result is returned.
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from monitoragent where ip = ?", new Object[]{machineInfo.getIp()});

                for (Map<String, Object> stringObjectMap : mapList) {
                    // A row with monitorstatus 0 ends the loop with a detail. The detail is
                    // firewall text naming the master's IP when checkLocaleDefenderPublic is true,
                    // and agent-not-started text otherwise. data re-runs checkAgentLose, so it can
                    // differ from result.
                    if (0 == (int)stringObjectMap.get("monitorstatus")){

                        if (WindowsFirewallStateUtils.checkLocaleDefenderPublic()) {
                            MonitorInfo masterInfo = server.getMasterInfo();
                            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo))
                                    .detail(masterInfo.getIp() + "服务器防火墙已开启,请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! ")
                                    .build());
                        } else {
                            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo))
                                    .detail(machineInfo.getIp() + "服务器代理未启动,请<a href=/cd/downloadFile?fileName=重启代理参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>启动代理!")
                                    .build());
                        }
                    }
                    // 距上次检查防火墙不早于一分钟时，按缓存的Defender状态判断
                    String time = System.getProperty(machineInfo.getIp() + "CheckDefenderTime");
                    if (!WindowsFirewallStateUtils.isEarlierThanOneMinute(time)) {
                        String defender = System.getProperty(machineInfo.getIp() + "defender");
                        // For other rows, a cached defender value of "1" gives the firewall
                        // detail; any other value moves on to the next row.
                        if ("1".equals(defender)) {
                            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo))
                                    .detail(machineInfo.getIp() + "服务器防火墙已开启,请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! ")
                                    .build());
                        }
                    }
                }
            }
        }

        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(result).build());
    }

    /**
     * 构建防火墙检查命令
     */
    private String buildFirewallCheckCommand(String machineType) {
        // Builds one shell line that prints FIREWALL_ON when firewalld or iptables is active as a
        // service, any iptables rule shows REJECT or DROP, or ufw exists and reports active.
        // Otherwise it prints FIREWALL_OFF.
        String[] commandParts = new String[] {
                "if (systemctl is-active firewalld >/dev/null 2>&1) || ",
                "(systemctl is-active iptables >/dev/null 2>&1) || ",
                "(iptables -L -n 2>/dev/null | grep -q -E \"(REJECT|DROP)\") || ",
                "(command -v ufw >/dev/null 2>&1 && ufw status 2>/dev/null | grep -q \"Status: active\"); ",
                "then echo \"FIREWALL_ON\"; else echo \"FIREWALL_OFF\"; fi\n"
        };
        return String.join("", commandParts);
    }

    /**
     * 解析防火墙状态结果
     */
    private boolean parseFirewallEnabled(Map<String, Object> firewallResult) {
        // Matching ignores case, and FIREWALL_ON wins when both words appear. A missing or
        // non-string msg counts as off.
        if (firewallResult == null) {
            return true; // 默认认为防火墙开启
        }
        Object msg = firewallResult.get("msg");
        if (msg instanceof String) {
            String output = ((String) msg).toUpperCase();
            if (output.contains("FIREWALL_ON")) {
                return true;
            } else if (output.contains("FIREWALL_OFF")) {
                return false;
            }
        }
        return false; // 默认认为防火墙关闭
    }

    /**
     * 防火墙状态内部类
     */
    static class FirewallStatus {
        /**
         * Maps each profile name to whether it is on; a repeated name overwrites the earlier
         * value.
         */
        private Map<String, Boolean> profileStatus = new HashMap<>();

        public void addProfileStatus(String profileName, boolean isOn) {
            this.profileStatus.put(profileName, isOn);
        }

        /**
         * True when no profile is on, including when none were added.
         */
        public boolean isAllOff() {
            return profileStatus.values().stream()
                    .noneMatch(Boolean::booleanValue);
        }

        /**
         * Returns a new HashMap, so changes by callers do not reach the stored map.
         */
        public Map<String, Boolean> getProfileStatus() {
            return new HashMap<>(this.profileStatus);
        }
    }
}
