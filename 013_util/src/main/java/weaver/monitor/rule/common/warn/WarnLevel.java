package weaver.monitor.rule.common.warn;

/**
 * The level of a warning; levelMark is what warning_message.level keeps, levelName its name.
 */
public enum WarnLevel {

    HIGH(3, "HIGH"),
    MID(2, "MID"),
    LOW(1, "LOW");

    private final int levelMark;

    private final String levelName;

    WarnLevel(int levelMark, String levelName) {
        this.levelMark = levelMark;
        this.levelName = levelName;
    }

    public int getLevelMark() {
        return levelMark;
    }

    public String getLevelName() {
        return levelName;
    }

    /**
     * The level kept as levelMark, or null for an unknown or missing mark.
     */
    public static WarnLevel of(Integer levelMark) {
        for (WarnLevel level : values()) {
            if (levelMark != null && level.levelMark == levelMark) {
                return level;
            }
        }
        return null;
    }
}
