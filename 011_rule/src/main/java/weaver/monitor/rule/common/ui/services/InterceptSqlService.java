package weaver.monitor.rule.common.ui.services;

/**
 * The tool page's SQL interception service (one for the monitor).
 */
public class InterceptSqlService {

    private static final InterceptSqlService INSTANCE = new InterceptSqlService();

    public static InterceptSqlService getInstance() {
        return INSTANCE;
    }
}
