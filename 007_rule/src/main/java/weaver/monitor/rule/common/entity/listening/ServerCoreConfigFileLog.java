package weaver.monitor.rule.common.entity.listening;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change of a watched core config file: ADD or DELETE (ListeningRule's watched texts),
 * INSERT or DELETE (ServerCoreConfigListener's diff lines, lineNums the zero-based first line),
 * or as a robot reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_core_config_file_log")
public class ServerCoreConfigFileLog {
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String fileName;
    private String filePath;
    private String machineId;
    private Date changeTime;
    private String lineNums;
    private String changeType;
    private String changeContents;
}
