package weaver.monitor.rule.secondev.manager.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A secondary-development warn way jar as SecondDevManager read it: its main class (the warn
 * way), the way's name, and the warn options it is to be added to (by name), or all default
 * options.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecondevJarParseResult {

    private String jarPath;

    private Class<?> mainClasses;

    private String warnWayName;

    private List<String> cusDefaultWarnOption;

    private boolean allDefaultWarnOption;
}
