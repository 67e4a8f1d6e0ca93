package weaver.monitor.rule.common.entity.warn;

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
 * A row of warning_message: a sent warning. msgType is the warn option id (or the title of an
 * outside warning), level the WarnLevel mark, inWhiteList 1 when the warning matched the white
 * list when it was sent.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "warning_message")
public class WarningMessage implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "ip")
    private String ip;

    @TableField(value = "title")
    private String title;

    @TableField(value = "msg_type")
    private String msgType;

    @TableField(value = "time")
    private Date time;

    @TableField(value = "level")
    private Integer level;

    @TableField(value = "stack_trace")
    private String stackTrace;

    @TableField(value = "server_id")
    private String serverId;

    @TableField(value = "server_name")
    private String serverName;

    @TableField(value = "in_white_list")
    private Integer inWhiteList;
}
