package weaver.monitor.env;

/**
 * Run mode of the monitor, from the system property monitor.env: DEV loads rules from the source
 * tree beside the webapp, anything else (PROP, the default) from rule jars.
 */
public class MonitorProperties {

    private static final MonitorProperties INSTANCE = new MonitorProperties();

    private final String env = System.getProperty("monitor.env", "PROP").trim().toUpperCase();

    private MonitorProperties() {
    }

    public static MonitorProperties getInstance() {
        return INSTANCE;
    }

    public boolean isDEV() {
        return "DEV".equals(env);
    }

    public boolean isPROP() {
        return !isDEV();
    }
}
