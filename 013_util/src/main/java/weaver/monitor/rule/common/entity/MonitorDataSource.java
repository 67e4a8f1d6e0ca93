package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of warn_center_datasource: a warn data source. className is "rule-id/full.class.Name";
 * conditionFields names the condition key the target's ip or id goes under; resultType 1 is a
 * number, 2 a boolean, 3 a text.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "warn_center_datasource")
public class MonitorDataSource implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "datasourceName")
    private String datasourceName;

    @TableField(value = "className")
    private String className;

    @TableField(value = "conditionFields")
    private String conditionFields;

    @TableField(value = "resultType")
    private Integer resultType;

    @TableField(value = "enable")
    private Integer enable;
}
