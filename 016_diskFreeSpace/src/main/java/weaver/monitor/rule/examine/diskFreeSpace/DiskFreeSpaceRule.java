/*
 * Checks disk usage on every server returned by ServerInfoManager and flags each one whose disk is
 * more than 90% used. examine hands each ServerInfo to a TraverseService callback, which gets a
 * usage string such as "93.50%" from putDiskUsage. For the master monitor machine, putDiskUsage
 * measures the disk locally through getDiskCapacity; for any other machine it posts the server
 * directory to that machine's agent and reads "data" from a reply whose status is 1. Each server
 * over the threshold adds a record with time, message and ip, and a final pass keeps one record
 * per ip.
 */
package weaver.monitor.rule.examine.diskFreeSpace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weaver.common.lndevops.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.ExamineType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.template.ExamineExecutableTemplate;

/**
 * @description: 检查磁盘剩余空间
 */
public class DiskFreeSpaceRule extends ExamineExecutableTemplate {

    static final String ResinPath = MonitorConfig.getProperty("oriServerHome") + File.separator;

    @Override
    public String getDesc() {
        return "检查应用系统磁盘空间使用情况，磁盘空间是否快满。";
    }

    @Override
    public ExamineType getExamineType() {
        return ExamineType.服务器;
    }

    @Override
    public String getName() {
        return "检查应用系统磁盘空间使用情况";
    }

    @Override
    public ExamineResult examine(Map<String, Object> data) {
        final ExamineResult result = new ExamineResult();
        result.setWarning(false);
        // Both collections are Collections.synchronized wrappers, so the traversal callback can
        // add to them without further locking.
        final List<Map<String, String>> rsData = Collections.synchronizedList(new ArrayList<>());
        final Set<String> ipCheck = Collections.synchronizedSet(new HashSet<>());
        new MonitorAgentService();
        final List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Each element reaches the lambda as Object and is cast back to ServerInfo before its disk
        // usage is read.
        new TraverseService().traverseAsynSyncEnd("examine-diskFreeSpaceRule", 5000, serverInfos.size(), serverInfos, (final Object given) -> {
            final ServerInfo serverInfo = (ServerInfo)given;
            final String diskUsage = putDiskUsage(serverInfo);
            // A null or blank result, or one with no "%", is skipped without a warning. For
            // "93.50%", splitting on "%" gives "93.50", which parses to 93.5 and passes the check;
            // "90.00%" does not.
            if (StringUtils.isNotBlank(diskUsage) && diskUsage.contains("%")) {
                final Double disk = Double.parseDouble(diskUsage.split("%")[0]);
                if (disk > 90) {
                    final Map<String, String> rsMap = new HashMap<>();
                    final String message =  "服务器:" + serverInfo.getMachineInfo().getIp() + ",所在磁盘使用率高(已使用超90%)。请及时扩展空间，或者使用：运维平台-百宝箱-日志管理，删除日志，释放磁盘空间！";
                    result.setWarning(true);
                    // When ipCheck is empty, the else branch records the first ip. After that, a
                    // record is added only for an ip not yet seen, so two servers on the same
                    // machine produce one entry.
                    if (null != ipCheck && ipCheck.size() > 0){
                        if (!ipCheck.contains(serverInfo.getMachineInfo().getIp())){
                            logger.info("FSS222:" + serverInfo.getMachineInfo().getIp() + "//");
                            rsMap.put("time", TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                            rsMap.put("data", message);
                            rsMap.put("ip", serverInfo.getMachineInfo().getIp());
                            ipCheck.add(serverInfo.getMachineInfo().getIp());
                            rsData.add(rsMap);
                        }
                    }else {
                        rsMap.put("time", TimeUtil.getFormartString(new Date(), "yyyy'-'MM'-'dd' 'HH:mm:ss"));
                        rsMap.put("data", message);
                        rsMap.put("ip", serverInfo.getMachineInfo().getIp());
                        logger.info("FSS111:" + serverInfo.getMachineInfo().getIp() + "//");
                        ipCheck.add(serverInfo.getMachineInfo().getIp());
                        rsData.add(rsMap);
                    }
                }
            }
        });
        // This pass keeps the first map for each ip in list order, so the returned data never
        // holds two entries with the same ip.
        List<Map<String, String>> newRsData = new ArrayList<>();
        if (null != rsData && rsData.size() > 0){
            Set<String> checkIpSet = new HashSet<>();
            for (Map<String, String> map : rsData){
                String ip = map.get("ip");
                logger.info("FSSSS:"+ip.length()+"///ip:" + ip);
                if (null != checkIpSet && checkIpSet.size() > 0){
                    if (!checkIpSet.contains(ip)){
                        checkIpSet.add(ip);
                        newRsData.add(map);
                    }
                }else {
                    checkIpSet.add(ip);
                    newRsData.add(map);
                }
            }
        }
        // If no server is over 90%, warning stays false and the data is an empty list.
        result.setRepairActionType(RepairActionType.GENERAL);
        result.setData(newRsData);
        return result;
    }

    public String putDiskUsage(ServerInfo serverInfo){
        // The master monitor machine is measured with local File roots instead of a remote call.
        final boolean isMasterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if (isMasterMonitor) {
            return getDiskCapacity(serverInfo.getServerDir());
        }
        String diskUsage = "";
        final Map<String, Object> rq = new HashMap<>();
        rq.put("path", serverInfo.getServerDir());
        // The request body carries only "path", set to the server directory, and is sent to the
        // server's own ip.
        final String respon = HttpClient.doPostSecurity("DiskCapacity", "e-monitor-robot-server",serverInfo.getMachineInfo().getIp(), rq);
        // An empty reply, a missing status or a status other than 1 leaves diskUsage as "", which
        // examine then skips.
        if (StringUtils.isNotEmpty(respon)) {
            final JSONObject result = JSON.parseObject(respon);
            final Integer status = (Integer) result.get("status");
            if (status != null && status == 1) {
                diskUsage = result.getString("data");
            }
        }
        return diskUsage;

    }

    /**
     * Uses the first filesystem root whose absolute path appears, ignoring case, inside the given
     * path. For example, root "C:\" matches "c:\app\server", and on Unix the single root "/"
     * matches any absolute path. If no root matches, file stays null, the catch block is reached
     * and null is returned, which examine skips.
     */
    public String getDiskCapacity(String path){
        File file = null;
        try {
            File[] roots = File.listRoots();
            for (File root : roots) {
                logger.info(root.getAbsolutePath());
                if (path.toLowerCase().contains(root.getAbsolutePath().toLowerCase())){
                    file = root;
                    break;
                }
            }
            //总的磁盘空间大小
            Long totalSpace = file.getTotalSpace();
            //剩余磁盘空间大小
            Long freeSpace = file.getFreeSpace();
            // Both sizes are taken in bytes as Double, so the percentage is not skewed by rounding.
            Double total = totalSpace.doubleValue();
            Double free = freeSpace.doubleValue();
            // With 500e9 bytes total and 40e9 free, (500e9 − 40e9) / 500e9 × 100 gives "92.00%".
            return String.format("%.2f",(total - free) / total * 100) + "%";
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null, so this rule makes no repair and no rollback.
     */
    @Override
    public RepairResult repair(Map<String, Object> data) {
        return null;
    }

    @Override
    public RepairResult rollback(Map<String, Object> data) {
        return null;
    }
}
