package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A menu of the console with the permission it needs (perms, e.g. "monitor:agent:start").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_menu")
public class MonitorMenu {
    @TableId("id")
    private String id;
    @TableField("menu_name")
    private String menuName;
    @TableField("perms")
    private String perms;
}
