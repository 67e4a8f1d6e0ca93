package weaver.monitor.rule.common.ui.services.aroundService;

/**
 * Upgrades one kind of middleware (MiddlewareType) of the managed system from an uploaded package.
 */
public interface MiddlewareUpgrader {

    /**
     * Throws when this system may not upgrade the middleware.
     */
    void checkEnvironment();

    /**
     * Upgrades every deployment of the middleware with the package fileName, reporting its steps
     * to the page targetId.
     */
    void upgradeMiddleware(String fileName, String targetId);

    /**
     * The type it upgrades, as MiddlewareType names it.
     */
    String getType();
}
