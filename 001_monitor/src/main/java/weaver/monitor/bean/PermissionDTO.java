package weaver.monitor.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One permission the current user has on a listed object: its menu name and its last perms
 * segment.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class PermissionDTO implements Serializable {
    private String permissionName;
    private String permission;
}
