package weaver.monitor.upgrade.domain.repository;

/**
 * The versions the single services were upgraded to.
 */
public interface MicroserviceVersionRepository {

    /**
     * The highest version recorded for the single service, null when none is.
     */
    String getSingleMaxVersionByServerName(String serverName);
}
