package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * What the robot's user may do with a path.
 */
@Data
public class FileAccessCheckResponse {
    private String path;
    private boolean exists;
    private boolean directory;
    private boolean readable;
    private boolean writable;
    private boolean executable;
    private String owner;
    private String robotUser;
    private String message;
}
