/*
 * Answers lookups over registered server instances and inserts new ones through three MyBatis-Plus
 * mappers taken from SpringContextUtil when the lazily created singleton is first built. An
 * instance counts as active when deleted = 0, enable = 1 and status = 4. The server_machine
 * queries all filter on these, and saveServerMachine writes exactly those values, so a new row
 * shows up in them at once. listActiveMachines also fills in each machine's ip from MachineInfo in
 * memory. The other methods return option lists: fixed server types, distinct column values,
 * enabled machines and task ids.
 */
package weaver.monitor.rule.common.service.system;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.entity.MachineInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.ServerInstallTaskMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.util.SpringContextUtil;

public class ServerMachineManageService {

    private ServerMachineManageService() {}

    /**
     * The holder class loads only on the first getInstance call, so the instance and its mapper
     * lookups are created lazily and only once.
     */
    private static class Holder {
        private static final ServerMachineManageService INSTANCE = new ServerMachineManageService();
    }

    public static ServerMachineManageService getInstance() {
        return Holder.INSTANCE;
    }

    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
    private MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private ServerInstallTaskMapper serverInstallTaskMapper = SpringContextUtil.getBean(ServerInstallTaskMapper.class);

    public List<ServerMachine> listActiveMachines() {
        // Active instances only, newest first; a null or empty result is returned as it is.
        List<ServerMachine> machines = serverMachineMapper.selectList(new QueryWrapper<ServerMachine>()
                .eq("deleted", 0)
                .eq("enable", 1)
                .eq("status", 4)
                .orderByDesc("create_time"));
        if (machines == null || machines.isEmpty()) {
            return machines;
        }

        // Blank or null machine ids are skipped, and the set collapses duplicates, so a single IN
        // query fetches every needed MachineInfo.
        Set<String> machineIds = machines.stream()
                .map(ServerMachine::getMachineId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());
        if (!machineIds.isEmpty()) {
            List<MachineInfo> infos = machineInfoMapper.selectList(new QueryWrapper<MachineInfo>()
                    .in("id", machineIds));
            Map<String, String> ipMap = new HashMap<>();
            for (MachineInfo info : infos) {
                if (info.getId() != null) {
                    ipMap.put(info.getId(), info.getIp());
                }
            }
            // A machine with no matching MachineInfo gets a null ip. For example, if A has
            // machineId m1, B has m2 and C has none, and only m1 is found, then A gets m1's ip
            // while B and C get null.
            for (ServerMachine m : machines) {
                m.setIp(ipMap.get(m.getMachineId()));
            }
        }
        return machines;
    }

    public boolean saveServerMachine(ServerMachine dto) {
        // Only serverType, serverName, machineId, taskId, serverPort and installPath come from
        // dto; everything else is fixed here, with dbId "1" and dbBind 0.
        ServerMachine entity = new ServerMachine();
        entity.setId(generateUuid());
        entity.setServerType(dto.getServerType());
        entity.setServerName(dto.getServerName());
        entity.setMachineId(dto.getMachineId());
        entity.setStatus(4);
        entity.setTaskId(dto.getTaskId());
        entity.setDeleted(0);
        entity.setEnable(1);
        entity.setProductName(null);
        entity.setServerPort(dto.getServerPort());
        entity.setDubboPort(null);
        entity.setDbId("1");
        entity.setDbUrl(null);
        entity.setInstallPath(dto.getInstallPath());
        entity.setDbBind(0);
        // True when the insert reports at least one affected row.
        return serverMachineMapper.insert(entity) > 0;
    }

    public List<Map<String, String>> getServerTypeOptions() {
        List<Map<String, String>> list = new ArrayList<>();
        // A fixed list; each LinkedHashMap keeps "value" before "label".
        list.add(createOption("E10_MICRO", "业务服务"));
        list.add(createOption("around_server", "周边服务"));
        list.add(createOption("E10_ELK", "ELK服务"));
        return list;
    }

    public List<String> getServerNamesByType(String serverType) {
        if (serverType == null || serverType.isEmpty()) {
            // A null or empty type yields an immutable empty list without querying.
            return Collections.emptyList();
        }
        List<Object> objs = serverMachineMapper.selectObjs(new QueryWrapper<ServerMachine>()
                .select("distinct server_name")
                .eq("server_type", serverType)
                .eq("deleted", 0)
                .eq("status", 4)
                .eq("enable", 1));
        // Unchecked cast; the elements are whatever the driver returned for server_name, with no
        // conversion.
        return (List<String>) (List<?>) objs;
    }

    public List<String> getServerPortsByName(String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> objs = serverMachineMapper.selectObjs(new QueryWrapper<ServerMachine>()
                .select("distinct server_port")
                .eq("server_name", serverName)
                .eq("deleted", 0)
                .eq("status", 4)
                .eq("enable", 1));
        // Distinct server_port values for active instances of that name, cast without conversion.
        return (List<String>) (List<?>) objs;
    }

    public List<String> getInstallPathsByName(String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> objs = serverMachineMapper.selectObjs(new QueryWrapper<ServerMachine>()
                .select("distinct install_path")
                .eq("server_name", serverName)
                .eq("deleted", 0)
                .eq("status", 4)
                .eq("enable", 1));
        // Distinct install_path values for active instances of that name, cast without conversion.
        return (List<String>) (List<?>) objs;
    }

    public List<MachineInfo> getMachineOptions() {
        // enable is compared with the string "1" here, and results are sorted by machine_name
        // ascending.
        return machineInfoMapper.selectList(new QueryWrapper<MachineInfo>()
                .eq("enable", "1")
                .orderByAsc("machine_name"));
    }

    public List<String> getTaskOptions() {
        return serverInstallTaskMapper.selectTaskIds();
    }

    private String generateUuid() {
        // UUID.toString is already lowercase, so this yields 32 hex characters once the four
        // hyphens are gone.
        return UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }

    private Map<String, String> createOption(String value, String label) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("label", label);
        return map;
    }
}
