package weaver.monitor.rule.warning.serverLocalCollectRule.entity;

import lombok.Data;

/**
 * The handle counts of /proc/sys/fs/file-nr at one time (seconds).
 */
@Data
public class EntityServerHandle {
    private long time;
    private long currentHandles;
    private long maxHandles;
}
