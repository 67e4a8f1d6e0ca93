package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The nodes of one service: its name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetNodeServerIptVO {
    private String serverName;
}
