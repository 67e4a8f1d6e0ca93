/*
 * Holds one watched file: machine id, absolute path, owning server and the text fragments to
 * check; Lombok adds accessors and an all-field constructor.
 */
package weaver.monitor.rule.listening.common.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import weaver.monitor.rule.common.entity.ServerInfo;

@Data
@AllArgsConstructor
public class MachineFilePath {

    private String machineId;
    private String filePath;
    private ServerInfo serverInfo;
    private List<String> ops;
}
