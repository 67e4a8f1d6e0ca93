package weaver.monitor.common;

/**
 * Database products the monitor's own database can run on.
 */
public enum PlatformDBType {
    H2,
    MYSQL,
    ORACLE,
    PG
}
