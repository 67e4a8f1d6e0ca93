package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of monitor_check: an operation in progress that blocks the request named check_json;
 * memo says what runs.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "monitor_check")
public class MonitorCheck implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "check_json")
    private String checkJson;

    @TableField(value = "memo")
    private String memo;
}
