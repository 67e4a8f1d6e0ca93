package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of monitor_user: a login of the monitor. passWord is the MD5 hex of the password; perms
 * lists the user's permissions separated by commas.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "monitor_user")
public class MonitorUser implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "user_name")
    private String userName;

    @TableField(value = "pass_word")
    private String passWord;

    @TableField(value = "perms")
    private String perms;
}
