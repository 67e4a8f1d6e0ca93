package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of warn_center_after_operation: what runs after a warning of the option optionId.
 * operationType 1 clears the machine's logs, 3 writes jstacks of its services, 4 the top-CPU
 * threads; operationHigh/Middle/Low (1 or 0) say at which levels.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "warn_center_after_operation")
public class WarnAfterOperation implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "optionId")
    private String optionId;

    @TableField(value = "operationName")
    private String operationName;

    @TableField(value = "operationType")
    private Integer operationType;

    @TableField(value = "operationHigh")
    private Integer operationHigh;

    @TableField(value = "operationMiddle")
    private Integer operationMiddle;

    @TableField(value = "operationLow")
    private Integer operationLow;

    @TableField(value = "enable")
    private Integer enable;
}
