package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A system log event to watch (system_log_event_option): a line of the system log holding the
 * keyword is the event. Only enabled options (enable 1) are watched and sent to the robots, as a
 * JSON array of these fields.
 */
@Data
@TableName("system_log_event_option")
public class SystemLogEventOption {

    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    @TableField("event_name")
    private String eventName;

    @TableField("keyword")
    private String keyword;

    @TableField("enable")
    private Integer enable;
}
