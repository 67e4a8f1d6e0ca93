package weaver.monitor.rule.common.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sample of server_cpu_data: the CPU use of a service's process in percent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerCpuData implements Serializable {
    private long id;
    private String serverId;
    private float cpu;
    private Date createTime;
}
