/*
 * Asks each enabled machine, except the master monitor, for its clock and flags any whose reported
 * time differs from this process's clock by more than 60000 ms. Machines go through
 * TraverseService.traverseAsynSyncEnd, whose callback builds one row per flagged machine and adds
 * it to a list shared under a lock; that list becomes the result data. Repair and rollback do
 * nothing and return null.
 */
package weaver.monitor.rule.examine.serverTimeCheck;

import com.weaver.common.lndevops.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ExamineType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.template.ExamineExecutableTemplate;

/**
 * 各服务器时间同步检查
 */
public class ServerTimeCheckRule extends ExamineExecutableTemplate  {

    @Override
    public String getDesc() {
        return "检查各服务器时间差是否超过1分钟";
    }

    @Override
    public ExamineType getExamineType() {
        return ExamineType.服务器;
    }

    @Override
    public String getName() {
        return "检查各服务器时间同步";
    }

    @Override
    public ExamineResult examine(Map<String,Object> data) {
        ExamineResult result = new ExamineResult();
        result.setWarning(false);
        List<Map<String,String>> rsData = new ArrayList<>();

        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        // Each item arrives as an Object and is cast back to MachineInfo; the synchronized add
        // below shows the callback may run on several threads at once.
        new TraverseService().traverseAsynSyncEnd("examine-ServerTimeCheckRule",5000L,machineInfos.size(),machineInfos,item ->{

            MachineInfo machineInfo = (MachineInfo)item;
            // The master monitor is skipped, so only the other machines are compared.
            if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) return;

            Map<String,String> rsMap = new HashMap<>();
            String ip = machineInfo.getIp();

            // Read before the request is sent, so request latency adds to the measured difference.
            Long nowTime = System.currentTimeMillis();
            String resp = HttpClient.doPostSecurityByIp("TIME","e-monitor-robot-server",ip,new HashMap<>(),60000,5000);

            // A null response or a status other than "1" adds no row and raises no warning.
            if(resp != null){
                resp = resp.trim();
                JSONObject jsonObject = new JSONObject(resp);
                if("1".equals(jsonObject.optString("status"))){
                    Long serverTime = jsonObject.getLong("data");
                    // Example: nowTime 1000 and serverTime 62000 give 61000, which is above 60000
                    // and warns; exactly 60000 does not.
                    Long wrongTime = Math.abs(serverTime-nowTime);
                    if(wrongTime > 60000L){
                        String message = "服务器:"+machineInfo.getMachineName()+",服务器时间与主程序服务器时间差超过1分钟,请及时处理！";
                        // Workers only ever set this to true, so one late or early machine marks
                        // the whole result as a warning.
                        result.setWarning(true);
                        rsMap.put("time", TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                        rsMap.put("data",  message);
                        rsMap.put("ip",  machineInfo.getIp());
                    }
                }
            }

            // The map stays empty unless the threshold was exceeded, so only flagged machines
            // reach rsData.
            if(rsMap.size() > 0) {
                synchronized (rsData) {
                    rsData.add(rsMap);
                }
            }

        });
        result.setRepairActionType(RepairActionType.GENERAL);
        result.setData(rsData);

        return result;
    }

    @Override
    public RepairResult repair(Map<String,Object> data) {
        // No repair is offered for clock drift.
        return null;
    }

    @Override
    public RepairResult rollback(Map<String,Object> data) {
        return null;
    }


}
