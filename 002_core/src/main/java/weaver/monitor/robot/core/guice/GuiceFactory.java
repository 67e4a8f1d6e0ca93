package weaver.monitor.robot.core.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Holds the robot's one Guice injector; classes marked @Singleton are shared by every caller.
 */
public class GuiceFactory {

    private final Injector injector = Guice.createInjector();

    private GuiceFactory() {
    }

    public static GuiceFactory getInstance() {
        return GuiceFactoryHolder.instance;
    }

    public <T> T get(Class<T> clazz) {
        return injector.getInstance(clazz);
    }

    private static class GuiceFactoryHolder {
        private static final GuiceFactory instance = new GuiceFactory();
    }
}
