package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of server_machine: a service placed on a machine by an install task. ip is the
 * machine's, filled in from machine_info.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "server_machine")
public class ServerMachine implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "server_type")
    private String serverType;

    @TableField(value = "server_name")
    private String serverName;

    @TableField(value = "machine_id")
    private String machineId;

    @TableField(value = "status")
    private Integer status;

    @TableField(value = "task_id")
    private String taskId;

    @TableField(value = "deleted")
    private Integer deleted;

    @TableField(value = "enable")
    private Integer enable;

    @TableField(value = "product_name")
    private String productName;

    @TableField(value = "server_port")
    private String serverPort;

    @TableField(value = "dubbo_port")
    private String dubboPort;

    @TableField(value = "db_id")
    private String dbId;

    @TableField(value = "db_url")
    private String dbUrl;

    @TableField(value = "install_path")
    private String installPath;

    @TableField(value = "db_bind")
    private Integer dbBind;

    @TableField(value = "create_time")
    private Date createTime;

    @TableField(exist = false)
    private String ip;
}
