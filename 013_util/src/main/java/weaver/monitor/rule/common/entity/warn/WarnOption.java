package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of warn_center_option: a warn option. category 0 is global, 1 E10 micro servers, 2
 * machines, 3 other servers, 4 all servers. high/middle/low are the level thresholds (or texts),
 * the frequencies the resend gaps in seconds, warnWayId the comma-separated warn way ids.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "warn_center_option")
public class WarnOption implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "warnName")
    private String warnName;

    @TableField(value = "description")
    private String description;

    @TableField(value = "category")
    private Integer category;

    @TableField(value = "datasourceId")
    private String datasourceId;

    @TableField(value = "warnWayId")
    private String warnWayId;

    @TableField(value = "high")
    private String high;

    @TableField(value = "middle")
    private String middle;

    @TableField(value = "low")
    private String low;

    @TableField(value = "highFrequency")
    private Long highFrequency;

    @TableField(value = "middleFrequency")
    private Long middleFrequency;

    @TableField(value = "lowFrequency")
    private Long lowFrequency;

    @TableField(value = "enable")
    private Integer enable;

    @TableField(value = "deleted")
    private Integer deleted;

    @TableField(value = "def")
    private Integer def;

    @TableField(value = "createTime")
    private Date createTime;

    @TableField(value = "modifyTime")
    private Date modifyTime;
}
