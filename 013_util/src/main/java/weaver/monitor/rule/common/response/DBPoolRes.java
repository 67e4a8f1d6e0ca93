package weaver.monitor.rule.common.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sample of a service's druid pool of e10druidpoolinfo, in its column names; INFO_TIME in epoch
 * milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBPoolRes implements Serializable {
    private long ID;
    private String name;
    private long INFO_TIME;
    private int ActiveCount;
    private int InitialSize;
    private int MaxActive;
}
