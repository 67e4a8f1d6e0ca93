package weaver.monitor.vo.input;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which database to query: the ip of a dbSetting row, or, given, its data source (url, username,
 * password) from a service's config.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlDataIptVO {
    private String ip;
    private Map<String, String> dbConfig;
}
