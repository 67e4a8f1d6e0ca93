package weaver.monitor.robot.core.entity;

import lombok.Data;

/**
 * Output of a shell command and whether it exited with 0.
 */
@Data
public class XcShellResult {
    private boolean success;
    private String result;
}
