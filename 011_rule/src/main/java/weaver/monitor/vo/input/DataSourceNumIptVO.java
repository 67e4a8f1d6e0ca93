package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tool page's system parameters (getSystemSetting.json / updateSystemSetting.json).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceNumIptVO {
    private Integer datasourceNum;
    private String agentUpgrade;
    private Boolean autoUpgrade;
    private Integer openStatus;
    private Integer temporaryUpDown;
    private Integer autoRestart;
    private Boolean h2ConsoleEnable;
    private Integer batchStartServerNum;
    private Boolean hostOpen;
    private List hostList;
}
