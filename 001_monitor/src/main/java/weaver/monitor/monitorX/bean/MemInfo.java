package weaver.monitor.monitorX.bean;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One sample of a service's JVM memory for the charts and the metaspace warning; sizes in KB.
 */
@Data
@NoArgsConstructor
public class MemInfo implements Serializable {
    /** when the sample was taken, epoch milliseconds */
    private long currentTime;
    /** metaspace used */
    private long pUsed;
    /** the service's MaxMetaspaceSize */
    private long maxMetaspace;
}
