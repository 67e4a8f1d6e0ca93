package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of monitor_ip_req: an address that sent requests; status "1" when it is let through
 * while the network limit is on.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "monitor_ip_req")
public class MonitorIpReq implements Serializable {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField(value = "ip")
    private String ip;

    @TableField(value = "status")
    private String status;
}
