package weaver.monitor.robot.server.entity;

import java.util.List;

import lombok.Data;

/**
 * Owner of a path and of its children, with the user the robot runs as.
 */
@Data
public class FilePermissionInfoVO {
    private String path;
    private String user;
    private String robotUser;
    private List<FilePermissionInfoVO> childUser;
}
