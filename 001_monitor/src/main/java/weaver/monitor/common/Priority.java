package weaver.monitor.common;

/**
 * Scheduling priority of a rule, carrying the thread priority it runs with.
 */
public enum Priority {
    LOW_LEVEL(Thread.MIN_PRIORITY),
    DEFALUT_LEVEL(Thread.NORM_PRIORITY),
    HIGH_LEVEL(Thread.MAX_PRIORITY);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Accepts a constant name (any case) or its numeric level, e.g. "HIGH_LEVEL" or "10"; anything
     * else gives defaultPriority.
     */
    public static Priority toPriority(String priority, Priority defaultPriority) {
        if (priority == null) {
            return defaultPriority;
        }
        String value = priority.trim();
        for (Priority p : values()) {
            if (p.name().equalsIgnoreCase(value) || String.valueOf(p.level).equals(value)) {
                return p;
            }
        }
        return defaultPriority;
    }
}
