package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of monitor_key_value: one stored string setting.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "monitor_key_value")
public class KeyValue implements Serializable {

    @TableField(value = "m_key")
    private String mKey;

    @TableField(value = "m_value")
    private String mValue;
}
