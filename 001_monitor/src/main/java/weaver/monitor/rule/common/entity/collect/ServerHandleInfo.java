/*
 * Maps one row of the server_handle_info table, a timed sample of the current and maximum handle
 * counts for the server at ip. Lombok generates the accessors, both constructors and the builder.
 * The id is left null on insert so the database assigns it by auto-increment.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@TableName(value = "server_handle_info")
public class ServerHandleInfo implements Serializable {
    
    /**
     * 主键
     */
    @TableId(value = "id",type = IdType.AUTO)
    private Integer id;
    
    @TableField(value = "info_time")
    private Date infoTime;
    
    @TableField(value = "current_handles")
    private Long currentHandles;
    
    @TableField(value = "max_handles")
    private Long maxHandles;
    
    @TableField(value = "ip")
    private String ip;
}
