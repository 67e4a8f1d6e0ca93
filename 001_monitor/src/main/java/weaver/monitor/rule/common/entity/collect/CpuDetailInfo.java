package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description CPU信息
 */
@TableName(value = "cpu_detail_info")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CpuDetailInfo implements Serializable {

    /**
     * id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 记录时间
     */
    @TableField(value = "info_time")
    private Date infoTime;

    /**
     * 用户空间占用CPU百分比
     */
    @TableField(value = "us")
    private Float us;

    /**
     * 内核空间占用CPU百分比
     */
    @TableField(value = "sy")
    private Float sy;

    /**
     * 用户进程空间内改变过优先级的进程占用CPU百分比
     */
    @TableField(value = "ni")
    private Float ni;

    /**
     * 空闲CPU百分比
     */
    @TableField(value = "id_val")
    private Float idVal;

    /**
     * 等待输入输出的CPU时间百分比
     */
    @TableField(value = "wa")
    private Float wa;

    /**
     * 硬件中断
     */
    @TableField(value = "hi")
    private Float hi;

    /**
     * 软件中断
     */
    @TableField(value = "si")
    private Float si;

    /**
     * 虚拟机占用百分比
     */
    @TableField(value = "st")
    private Float st;

    /**
     * ip
     */
    @TableField(value = "ip")
    private String ip;
}
