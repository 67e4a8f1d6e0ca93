/*
 * Holds the millisecond time a key first exceeded its threshold; AbstractActionRule compares it
 * with now to measure duration.
 */
package weaver.monitor.rule.common.warn.actionrule;

public class SustainedState {
    private long firstExceedTime;

    public SustainedState(long firstExceedTime) {
        this.firstExceedTime = firstExceedTime;
    }

    public long getFirstExceedTime() {
        return firstExceedTime;
    }

    public void setFirstExceedTime(long firstExceedTime) {
        this.firstExceedTime = firstExceedTime;
    }
}
