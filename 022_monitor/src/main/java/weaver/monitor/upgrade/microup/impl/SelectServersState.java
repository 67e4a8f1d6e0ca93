package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.util.Util;

/**
 * The servers of the task: getAllServers offers the E10 service nodes in the batches of the
 * task's policy (one batch, or the half policy's two); selectServers takes the chosen ones
 * (selectedServerIds, or for the half policy batch1ServerIds and batch2ServerIds, checked and
 * saved as the half configuration) as the task's batches, the first one to run.
 */
public class SelectServersState extends State {
    private final UpProcessMapper upProcessMapper = new UpProcessMapper();

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        List<SelectServerVO> vos = upServerInfoManager.getE10ServerInfoList().stream()
                .map(u -> new SelectServerVO(u.getServerId(), u.getServerName(), u.getMachineInfo() == null ? "" : u.getMachineInfo().getIp()))
                .collect(Collectors.toList());
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> batches;
        if (upTask.getUpPolicy() == UpPolicyEnum.HALF) {
            try {
                batches = new Half().getResult(vos);
            } catch (Exception e) {
                return failed(e.getMessage());
            }
        } else {
            batches = new LinkedHashMap<>();
            batches.put("升级批次1", new LinkedHashSet<>(vos));
        }
        JSONObject res = successed("获取服务成功");
        res.put("data", batches);
        JSONArray buttons = new JSONArray();
        buttons.add(Half.getButton());
        res.put("upPolicyButtons", buttons);
        return res;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        UpTask upTask = taskManager.getUpTaskByTaskId((String) request.getAttribute("taskId"));
        List<List<String>> batches = new ArrayList<>();
        if (upTask.getUpPolicy() == UpPolicyEnum.HALF) {
            batches.add(ids(request, "batch1ServerIds"));
            batches.add(ids(request, "batch2ServerIds"));
        } else {
            batches.add(ids(request, "selectedServerIds"));
        }
        Map<String, UpServerInfo> servers = new LinkedHashMap<>();
        for (UpServerInfo usi : upServerInfoManager.getE10ServerInfoList()) {
            servers.put(usi.getServerId(), usi);
        }
        upTask.getUpProcessMap().clear();
        for (List<String> batch : batches) {
            for (String serverId : batch) {
                UpServerInfo usi = servers.get(serverId);
                if (usi == null) {
                    return failed("未找到服务节点（serverId=" + serverId + "）");
                }
                UpProcess upProcess = new UpProcess();
                upProcess.setTaskId(upTask.getTaskId());
                upProcess.setUpServerInfo(usi);
                upProcess.setInMonitorMaster(usi.getMachineInfo() != null && MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId()) ? 1 : 0);
                // the directory under bakRecord/<project>/ its files are backed up into
                upProcess.setBakupDirName(usi.getServerName() + "_" + DateUtil.format(new Date(), "yyyy-MM-dd-HHmmss") + "_" + upTask.getTaskId());
                upTask.getUpProcessMap().put(serverId, upProcess);
            }
        }
        if (upTask.getUpProcessMap().isEmpty()) {
            return failed("请选择要升级的服务!");
        }
        if (upTask.getUpPolicy() == UpPolicyEnum.HALF) {
            JSONObject checked = Half.validateBatches(batches.get(0), batches.get(1), upTask);
            if (checked.getIntValue("status") != 1) {
                return checked;
            }
            JSONObject saved = Half.mergeAndSaveConfig(batches.get(0), batches.get(1), upTask);
            if (saved.getIntValue("status") != 1) {
                return saved;
            }
        }
        upTask.setSelectedServerIdsList(batches);
        upTask.setRunningSelectServerIds(new ArrayList<>(batches.get(0)));
        upTask.setCurrentBatch(1);
        for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
            UpServerInfo usi = upProcess.getUpServerInfo();
            UpProcessDo upProcessDo = new UpProcessDo();
            upProcessDo.setTaskId(upTask.getTaskId());
            upProcessDo.setServerId(usi.getServerId());
            upProcessDo.setServerName(usi.getServerName());
            upProcessDo.setIp(usi.getMachineInfo() == null ? "" : usi.getMachineInfo().getIp());
            upProcessDo.setProcessStatus(upProcess.getProcessStatus().name());
            upProcessDo.setInMonitorMaster(upProcess.getInMonitorMaster());
            upProcessDo.setBakupDirName(upProcess.getBakupDirName());
            upProcessMapper.saveOrUpdate(upProcessDo);
        }
        return successed("选择服务成功");
    }

    private static List<String> ids(HttpServletRequest request, String name) {
        String ids = Util.null2String(request.getAttribute(name));
        return Util.isBlank(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }
}
