package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Space of one root of a robot's machine in MB, as its server plugin sends it; percentage is
 * used / total.
 */
@Data
@TableName("disk_info")
public class EntityDisk {
    private String shellPath;
    private Integer total;
    private Integer used;
    private Integer unused;
    private BigDecimal percentage;
    private String ip;
}
