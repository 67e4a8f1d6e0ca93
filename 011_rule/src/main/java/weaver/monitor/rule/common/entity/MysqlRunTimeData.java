package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A row of mysql_runtime_data: a long running statement as SqlUtils collected it.
 */
@Data
@TableName("mysql_runtime_data")
public class MysqlRunTimeData {
    @TableId(value = "row_id", type = IdType.ASSIGN_UUID)
    private String rowId;
    @TableField("user_name")
    private String user;
    private String host;
    private String db;
    @TableField("run_time")
    private Long time;
    private String status;
    private String info;
    @TableField("create_time")
    private Date createTime;
}
