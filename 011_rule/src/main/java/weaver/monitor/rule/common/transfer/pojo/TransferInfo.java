package weaver.monitor.rule.common.transfer.pojo;

import lombok.Data;

/**
 * 一个服务打包（生成 war）的结果：所在机器、服务名、在监控端的路径，失败时的原因
 */
@Data
public class TransferInfo {
    private String ip;
    private String name;
    private String serverPathInEmonitor;
    private boolean success;
    private String reason;
}
