package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * Output of a command or file transfer on another machine and whether it succeeded.
 */
@Data
public class XcShellResult {
    private boolean success;
    private String result;
}
