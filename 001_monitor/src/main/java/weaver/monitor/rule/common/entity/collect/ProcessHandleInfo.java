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
 * @Description Windows进程句柄
 */
@TableName(value = "process_handle_info")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessHandleInfo implements Serializable {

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
     * 机器id
     */
    @TableField(value = "server_id")
    private String serverId;

    /**
     * 进程id
     */
    @TableField(value = "pid")
    private String pid;

    /**
     * 进程名
     */
    @TableField(value = "process_name")
    private String processName;

    /**
     * 当前句柄数
     */
    @TableField(value = "current_handles")
    private Long currentHandles;

    /**
     * 最大句柄数
     */
    @TableField(value = "max_handles")
    private Long maxHandles;

    /**
     * ip
     */
    @TableField(value = "ip")
    private String ip;


}
