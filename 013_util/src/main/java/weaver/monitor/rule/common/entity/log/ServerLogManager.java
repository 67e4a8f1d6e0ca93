package weaver.monitor.rule.common.entity.log;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of server_log_manager: a log clear rule for files named fileName under logPath on a
 * machine; clearTimeRange is the kept time, e.g. "7d".
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "server_log_manager")
public class ServerLogManager implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "machine_id")
    private String machineId;

    @TableField(value = "log_path")
    private String logPath;

    @TableField(value = "file_name")
    private String fileName;

    @TableField(value = "clear_time_range")
    private String clearTimeRange;
}
