package weaver.monitor.rule.esearchJvm;

import lombok.Data;

/**
 * One jstat -gcutil sample of the search engine's JVM as the robot answers it: currentTime in
 * seconds since the epoch, the space usages in percent, the GC counts and times in seconds.
 */
@Data
public class EntityMem {
    private long currentTime;
    private double s0;
    private double s1;
    private double e;
    private double o;
    private double m;
    private double CCS;
    private int YGC;
    private double YGCT;
    private int FGC;
    private double FGCT;
    private double GCT;
}
