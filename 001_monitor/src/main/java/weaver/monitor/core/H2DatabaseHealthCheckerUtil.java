/*
 * Runs the H2 database check through one lazily resolved H2DatabaseHealthChecker that all callers
 * share.
 */
package weaver.monitor.core;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * H2数据库健康检测工具类
 * 提供执行健康检测的静态方法
 */
public class H2DatabaseHealthCheckerUtil {
    
    private static final Logger logger = Logger.getLogger(H2DatabaseHealthCheckerUtil.class);
    
    /** 健康检测器实例（懒加载） */
    private static volatile H2DatabaseHealthChecker healthChecker;
    
    /**
     * 获取健康检测器实例（懒加载，确保线程安全）
     */
    private static H2DatabaseHealthChecker getHealthChecker() {
        // Double-checked locking: the volatile field makes a fully assigned checker visible to
        // other threads, and the lock lets only one thread do the Spring lookup.
        if (healthChecker == null) {
            synchronized (H2DatabaseHealthCheckerUtil.class) {
                if (healthChecker == null) {
                    try {
                        // 尝试从Spring上下文获取Bean
                        healthChecker = SpringContextUtil.getBean(H2DatabaseHealthChecker.class);
                    } catch (Exception e) {
                        // 如果获取失败，使用默认实例
                        logger.warn("H2DatabaseHealthChecker Bean未初始化，使用默认实现");
                        // This fallback is created with new instead of coming from Spring, and
                        // because it is cached every later call uses it; the context lookup is
                        // never retried.
                        healthChecker = new H2DatabaseHealthChecker();
                    }
                }
            }
        }
        return healthChecker;
    }
    
    /**
     * 执行H2数据库健康检测
     */
    public static void checkAndRepairDatabase() {
        H2DatabaseHealthChecker checker = getHealthChecker();
        checker.periodicDatabaseCheck();
    }
}
