package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which services to gather for the monitor pages: by type and a name filter (empty: all).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetMonitorIpIptVO {
    private List<String> types;
    private String serverName;
    private String searchInput;
}
