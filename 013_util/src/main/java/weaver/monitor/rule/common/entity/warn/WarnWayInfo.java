package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of warn_center_way: a warn way. Ids "1" to "6" are the built-in ways; others come from
 * secondary-development jars and carry their main class name.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "warn_center_way")
public class WarnWayInfo implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "name")
    private String name;

    @TableField(value = "showName")
    private String showName;

    @TableField(value = "className")
    private String className;

    @TableField(value = "description")
    private String description;
}
