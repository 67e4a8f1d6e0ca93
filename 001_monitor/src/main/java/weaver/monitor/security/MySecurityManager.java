package weaver.monitor.security;

import java.security.Permission;

import weaver.monitor.core.RuleClassLoader;

/**
 * Keeps rule code from ending the monitor: System.exit is refused while a class loaded from a
 * rule cluster is on the call stack. Everything else is allowed.
 */
public class MySecurityManager extends SecurityManager {

    @Override
    public void checkPermission(Permission perm) {
        // every other permission is granted
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // every other permission is granted
    }

    @Override
    public void checkExit(int status) {
        for (Class<?> clazz : getClassContext()) {
            if (clazz.getClassLoader() instanceof RuleClassLoader) {
                throw new SecurityException("规则类 " + clazz.getName() + " 不允许退出运维平台进程");
            }
        }
    }
}
