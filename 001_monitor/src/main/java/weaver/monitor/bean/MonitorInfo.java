package weaver.monitor.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description监控信息的返回对象
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class MonitorInfo extends PermissionVO implements Serializable {
	/**
	 * 机器名称： matrixId_machineId
	 */
	private String machineName;
	/**
	 * 机器id
	 */
	private String machineId;
	/**
	 * 监听ip
	 */
	private String ip;
	/**
	 * 监听端口
	 */
	private String port;
	/**
	 * serverId
	 */
	private String serverId;
	/**
	 * 监控状态：0 国产化 1未知 2正常 3不正常
	 */
	private Integer monitorStatus;
	/**
	 * 提示消息
	 */
	private String message;
	/**
	 * 心跳状态：1 未知 2正常 3不正常
	 */
	private Integer nettyStatus;
	/**
	 * 异常时的消息体，类似于探针上报的最后一次心跳
	 */
	private String errorMessage;
	/**
	 * 配置的目录地址
	 */
	private String monitorDir;
	/**
	 * 是否高亮
	 */
	private Boolean highlight;
	/**
	 * 是否展示
	 */
	private Boolean display;
	/**
	 * 平台命令类型： 1 支持 0 不支持
	 */
	private Integer type;
	/**
	 * 探针中版本
	 */
	private String version;

	/**
	 * 日志收集百分比
	 */
	private BigDecimal percent;

	/**
	 * 自检信息
	 */
	private List<AgentCheckItem> checkItems;
}
