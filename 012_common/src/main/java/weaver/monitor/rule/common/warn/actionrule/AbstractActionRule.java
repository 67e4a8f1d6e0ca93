/*
 * Tracks, per target key, how long a reading has stayed above a threshold, and runs a subclass
 * action once that has lasted long enough. Callers invoke watch repeatedly with a millisecond
 * timestamp. Subclasses supply readValue and onTrigger, and may override keyOf and
 * isOverThreshold.
 */
package weaver.monitor.rule.common.warn.actionrule;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractActionRule<T> {
    protected long threshold = 30;

    protected long sustainSecond = 30;

    protected long defaultValue = 0;

    /**
     * Holds one entry per key only while its value is above the threshold. The entry is removed
     * when the value drops or when the rule fires, so each trigger needs a fresh full window.
     */
    private final ConcurrentHashMap<String, SustainedState> states = new ConcurrentHashMap<>();

    public void watch(T target, long now) {
        if (target == null) {
            return;
        }
        String key = keyOf(target);
        long value = readValue(target);
        if (isOverThreshold(value)) {
            SustainedState state = states.get(key);
            if (state == null) {
                states.put(key, new SustainedState(now));
            } else if ((now - state.getFirstExceedTime())
                    >= sustainSecond * 1000L) {
                // Example with threshold 30 and sustain 30: a reading of 35 at t=0 stores the
                // state, and 40 at t=30000 fires. The next over-threshold reading starts a new
                // window, so a constant overload fires about every 30 s plus one poll.
                states.remove(key);
                onTrigger(target);
            }
        } else {
            states.remove(key);
        }
    }

    protected String keyOf(T target) {
        return String.valueOf(target);
    }

    protected abstract long readValue(T target);

    protected boolean isOverThreshold(long value) {
        return value > threshold;
    }

    protected abstract void onTrigger(T target);

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public long getSustainSecond() {
        return sustainSecond;
    }

    public void setSustainSecond(long sustainSecond) {
        this.sustainSecond = sustainSecond;
    }
}
