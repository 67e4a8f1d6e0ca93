package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of thread_pool_info: one sample of a server's thread pool. create_time defaults to the
 * insert time.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "thread_pool_info")
public class ThreadPoolInfo implements Serializable {

    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField(value = "server_id")
    private String serverId;

    @TableField(value = "pooname")
    private String pooname;

    @TableField(value = "core_pool_size")
    private Integer corePoolSize;

    @TableField(value = "maximun_pool_size")
    private Integer maximunPoolSize;

    @TableField(value = "active_thread_num")
    private Integer activeThreadNum;

    @TableField(value = "queue_thread_num")
    private Integer queueThreadNum;

    @TableField(value = "block_queue_warning_size")
    private Integer blockQueueWarningSize;

    @TableField(value = "create_time")
    private Date createTime;

    /**
     * Builds a sample from one pool entry of a server's thread report, whose keys are the field
     * names; a missing or non-numeric count stays null.
     */
    public static ThreadPoolInfo mapToDruidPoolInfo(Map<String, Object> map) {
        return ThreadPoolInfo.builder()
                .pooname(map.get("pooname") == null ? null : String.valueOf(map.get("pooname")))
                .corePoolSize(toInt(map.get("corePoolSize")))
                .maximunPoolSize(toInt(map.get("maximunPoolSize")))
                .activeThreadNum(toInt(map.get("activeThreadNum")))
                .queueThreadNum(toInt(map.get("queueThreadNum")))
                .blockQueueWarningSize(toInt(map.get("blockQueueWarningSize")))
                .build();
    }

    private static Integer toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
