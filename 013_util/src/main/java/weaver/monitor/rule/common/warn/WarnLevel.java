package weaver.monitor.rule.common.warn;

/**
 * The level of a warning; warning_message.level keeps its mark.
 */
public enum WarnLevel {
    HIGH(1, "HIGH"),
    MID(2, "MID"),
    LOW(3, "LOW");

    private final Integer levelMark;
    private final String levelName;

    WarnLevel(Integer levelMark, String levelName) {
        this.levelMark = levelMark;
        this.levelName = levelName;
    }

    public Integer getLevelMark() {
        return levelMark;
    }

    public String getLevelName() {
        return levelName;
    }

    /**
     * The level of a mark; null for an unknown one.
     */
    public static WarnLevel of(Integer levelMark) {
        for (WarnLevel level : values()) {
            if (level.levelMark.equals(levelMark)) {
                return level;
            }
        }
        return null;
    }
}
