package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of es_data: the cluster health (green, yellow, red) of the Elasticsearch on ip, taken at
 * createTime.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@TableName(value = "es_data")
public class EsData implements Serializable {

    @TableId(value = "id")
    private String id;

    @TableField(value = "ip")
    private String ip;

    @TableField(value = "status")
    private String status;

    @TableField(value = "create_time")
    private Date createTime;
}
