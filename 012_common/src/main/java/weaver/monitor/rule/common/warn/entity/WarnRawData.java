package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.rule.common.warn.WarnLevel;

/**
 * One raw value of a warn data source: data is a number (resultType 1), a boolean (2) or a text
 * (3); detail is appended to the warning text; ip names another machine the value is about;
 * warnLevel, when set, overrides the option's level for a text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRawData {

    private Object data;

    private String detail;

    private String stackTrace;

    private String ip;

    private WarnLevel warnLevel;
}
