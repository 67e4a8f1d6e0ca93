package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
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
 * A row of monitor_version_logs: one version installed for a monitor type (MASTER, MASTER_ROBOT,
 * MONITOR_DOCKER). update_time defaults to the insert time.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "monitor_version_logs")
public class MonitorVersionLogs implements Serializable {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField(value = "monitor_type")
    private String monitorType;

    @TableField(value = "version")
    private String version;

    @TableField(value = "memo")
    private String memo;

    @TableField(value = "update_time")
    private Date updateTime;
}
