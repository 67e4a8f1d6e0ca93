package weaver.monitor.rule.common.ui.systemMigration.util;

/**
 * A message of the migration log and its type, as it was sent to the migration's page.
 */
public class LogEntry {
    public final String message;
    public final String type;

    public LogEntry(String message, String type) {
        this.message = message;
        this.type = type;
    }
}
