package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.bean.MachineInfo;

/**
 * A row of server_info: a service installed on a machine, with that machine.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "server_info")
public class ServerInfo implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "server_name")
    private String serverName;

    @TableField(value = "server_type")
    private String servertype;

    @TableField(value = "machine_id")
    private String machineId;

    @TableField(value = "install_path")
    private String installPath;

    /** "1" while the service is in use */
    @TableField(value = "enable")
    private String enable;

    @TableField(exist = false)
    private MachineInfo machineInfo;
}
