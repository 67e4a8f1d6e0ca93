/*
 * Calls a static method inside the class loader of the latest version of a named rule, taken from
 * RuleRecorder. Method lookups are cached in a shared map keyed by rule, class, method and
 * parameter types.
 */
package weaver.monitor.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;

public class CommonUtil {
    private static Logger logger = Logger.getLogger(CommonUtil.class);
    public static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    /**
     * 反向调用方法,仅用于反向调用静态方法
     */
    public static Object reverseInvokeStaticMethod(String ruleName, String className, String methodName, Class<?>[] paramsClass, Object[] params) {
        try {
            ClassLoader ruleLoader = RuleRecorder.getInstance().getLatestRule(ruleName).getRuleClassloader();
            // Example key: rule "r", class "a.B", method "m" with {String.class} gives
            // "r#a.B#m[class java.lang.String]".
            String cacheKey = ruleName + "#" + className + "#" + methodName + Arrays.toString(paramsClass);
            Method method = methodMap.get(cacheKey);
            // A cached Method whose class came from a different loader belongs to an earlier rule
            // version, so it is looked up again and the cache entry replaced.
            if (method == null || method.getDeclaringClass().getClassLoader() != ruleLoader) {
                Class<?> classInstance = ruleLoader.loadClass(className);
                method = classInstance.getMethod(methodName, paramsClass);
                methodMap.put(cacheKey, method);
            }
            Object rs = method.invoke(null, params);
            return rs;
        } catch (Exception e) {
            logger.error("反向调用异常", e);
            // Any failure is logged, then rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
