package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of machine_info: a machine a robot runs on. deleted is the isDeleted column, null while
 * the machine is in use.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "machine_info")
public class MachineInfo implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "ip")
    private String ip;

    @TableField(value = "machine_name")
    private String machineName;

    @TableField(value = "machine_type")
    private String machineType;

    @TableField(value = "monitor_dir")
    private String monitorDir;

    @TableField(value = "enable")
    private String enable;

    @TableField(value = "isDeleted")
    private Integer deleted;
}
