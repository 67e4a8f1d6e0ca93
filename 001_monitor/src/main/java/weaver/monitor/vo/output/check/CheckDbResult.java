package weaver.monitor.vo.output.check;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a database connection check: msg and stackTrace hold the driver's error.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckDbResult {
    private Boolean success;
    private String msg;
    private String stackTrace;
}
