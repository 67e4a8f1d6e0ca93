package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个服务在一台机器上迁移安装的四步结果（发送、安装、其他处理、保存数据），存于安装结果文件，续传时跳过已成功的步骤
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigrationInstallResult {
    private String ip;
    private String name;
    private Boolean sendResult;
    private Boolean installResult;
    private Boolean otherResult;
    private Boolean saveDataResult;

    /** 四步都成功 */
    public boolean isAllSuccess() {
        return Boolean.TRUE.equals(sendResult) && Boolean.TRUE.equals(installResult)
                && Boolean.TRUE.equals(otherResult) && Boolean.TRUE.equals(saveDataResult);
    }
}
