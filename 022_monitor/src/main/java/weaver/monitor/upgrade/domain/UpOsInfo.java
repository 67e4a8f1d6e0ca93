package weaver.monitor.upgrade.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A machine's OS name and architecture, as the version export reports them per service (and
 * keeps in upOsInfo.json for machines whose robot does not answer).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpOsInfo {
    private String machineId;
    private String osName;
    private String osArch;
    private String ip;
}
