package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 资源中心添加机器前的一台机器：地址、类型、机器人目录，及检测结果
 */
@Data
public class MachineCheckInfo {
    private String ip;
    private String type;
    private String monitorDir;
    private boolean success;
    private String msg;
}
