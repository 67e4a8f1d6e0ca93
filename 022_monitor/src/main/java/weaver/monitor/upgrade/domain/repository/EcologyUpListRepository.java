package weaver.monitor.upgrade.domain.repository;

/**
 * The versions the merged services were upgraded to.
 */
public interface EcologyUpListRepository {

    /**
     * The highest version recorded for the merged service, null when none is.
     */
    String getMergeMaxVersionByServerName(String serverName);
}
