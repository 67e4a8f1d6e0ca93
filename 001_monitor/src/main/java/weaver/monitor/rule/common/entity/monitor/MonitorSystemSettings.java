package weaver.monitor.rule.common.entity.monitor;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of monitor_system_settings: one named setting of the monitor.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "monitor_system_settings")
public class MonitorSystemSettings implements Serializable {

    @TableField(value = "set_name")
    private String setName;

    @TableField(value = "set_value")
    private String setValue;
}
