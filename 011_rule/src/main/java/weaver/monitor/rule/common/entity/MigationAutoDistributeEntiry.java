package weaver.monitor.rule.common.entity;

import java.util.List;

import lombok.Data;
import weaver.monitor.rule.common.ui.bean.ServerMachine;

/**
 * 节点复制任务的自动分配结果：分配好的服务-机器列表，目标安装路径与 JDK 路径
 */
@Data
public class MigationAutoDistributeEntiry {
    private String taskId;
    private List<ServerMachine> serverMachineList;
    private String installPath;
    private String javaPath;
}
