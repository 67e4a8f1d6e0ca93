package weaver.monitor.rule.common.ui.dto;

import java.util.List;

import lombok.Data;

/**
 * The longest running and the most frequent statements of a database, ten of each.
 */
@Data
public class MysqlResultDTO {
    private List<MysqlRuntimeDTO> runtimeTop;
    private List<MysqlFrequencyDTO> frequencyTop;
}
