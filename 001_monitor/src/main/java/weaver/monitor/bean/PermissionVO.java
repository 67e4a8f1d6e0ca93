package weaver.monitor.bean;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Base of returned objects that carry the current user's permissions on them.
 */
@Data
public class PermissionVO implements Serializable {
    private List<PermissionDTO> permissions;
}
