package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The network limit of the console: the addresses seen, those let through and whether the limit is on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetWorkReq {
    private String remoteAddr;
    private List<String> ipList;
    private List<String> network;
    private List<weaver.monitor.rule.common.entity.MonitorIpReq> monitorIpReqs;
    private Boolean open;
}
