package weaver.monitor.log;

/**
 * Named log channels; LoggerUtil gives each one its own rolling file, named after getName()
 * without the "Logger" suffix.
 */
public enum LoggerType {
    NETTY_LOGGER("NettyLogger"),
    WARN_LOGGER("WarnLogger"),
    H2_LOGGER("H2Logger"),
    BACKUP_MONITOR_LOGGER("BackupMonitorLogger");

    private final String name;

    LoggerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
