package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A row of mysql_frequency_data: a frequent statement as SqlUtils collected it.
 */
@Data
@TableName("mysql_frequency_data")
public class MysqlFrequencyData {
    @TableId(value = "row_id", type = IdType.ASSIGN_UUID)
    private String rowId;
    @TableField("sql_count")
    private Long count;
    private String info;
    @TableField("create_time")
    private Date createTime;
}
