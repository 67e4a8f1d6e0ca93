package weaver.monitor.rule.common.entity.install;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of server_install_task: one install task; status 4 is a finished install.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "server_install_task")
public class ServerInstallTask implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "task_id")
    private String taskId;

    @TableField(value = "status")
    private Integer status;

    @TableField(value = "deleted")
    private Integer deleted;

    /** how the task deploys: merge, micro, standalone... */
    @TableField(value = "deploy")
    private String deploy;

    /** what the task does (DeployEnum's type: add, split, fusion...; empty for a full install) */
    @TableField(value = "install_type")
    private String installType;
}
