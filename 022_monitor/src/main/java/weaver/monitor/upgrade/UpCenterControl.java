package weaver.monitor.upgrade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * The upgrade centre's routes, /cp/emonitorUp_&lt;module&gt;_&lt;method&gt;.json: the module's
 * handlers (upcenter: the upgrade chain and its packages; uptools: the upgrade tools) are asked
 * in turn for a public method of that name taking the request, the first one having it answers.
 * The request's parameters and JSON fields become request attributes, as the handlers read them.
 * A handler not in the cluster's jars is skipped.
 */
public class UpCenterControl extends BaseControl {
    private static final Logger logger = Logger.getLogger(UpCenterControl.class);
    private static final Pattern ROUTE = Pattern.compile("^emonitorUp_([A-Za-z0-9]+)_([A-Za-z0-9]+)\\.json$");

    private static final Map<String, String[]> HANDLERS = Map.of(
            "upcenter", new String[]{
                    "weaver.monitor.upgrade.microup.UpBatchStateHandler",
                    "weaver.monitor.upgrade.microup.UpPackageFileUtil",
                    "weaver.monitor.upgrade.microup.UpgDownloadOnline",
                    "weaver.monitor.upgrade.microup.UpgradeAfterInstall",
                    "weaver.monitor.upgrade.microup.VersionExprotUtil",
                    "weaver.monitor.upgrade.microup.UpgradeReportUtil"},
            "uptools", new String[]{
                    "weaver.monitor.upgrade.microup.tools.DBTestTools",
                    "weaver.monitor.upgrade.microup.tools.JvmConfigUtil"});

    private final Map<String, Object> instances = new ConcurrentHashMap<>();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        Matcher route = ROUTE.matcher(operation);
        if (!route.matches() || !HANDLERS.containsKey(route.group(1))) {
            return null;
        }
        requestBody.forEach((name, value) -> request.setAttribute(name,
                value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value));
        for (String className : handlersOf(route.group(1))) {
            Method method;
            Object handler;
            try {
                Class<?> type = Class.forName(className, true, getClass().getClassLoader());
                method = type.getMethod(route.group(2), HttpServletRequest.class);
                handler = instances.computeIfAbsent(className, name -> newHandler(type));
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                continue;
            }
            try {
                return method.invoke(handler, request);
            } catch (InvocationTargetException e) {
                logger.error("升级中心请求失败: " + operation, e.getCause());
                return UpHelper.failed("执行失败：" + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * The module's handlers; in a container environment (the switch containerType docker or k8s)
     * the container upgrade chain answers the upcenter module first.
     */
    private static List<String> handlersOf(String module) {
        List<String> handlers = new ArrayList<>(Arrays.asList(HANDLERS.get(module)));
        if ("upcenter".equals(module) && Arrays.asList("docker", "k8s").contains(UpSettingEnum.CONTAINER_TYPE.getPropVal("0").toLowerCase())) {
            handlers.add(0, "weaver.monitor.upgrade.dockerup.UpDockerStateHandler");
        }
        return handlers;
    }

    /**
     * The handler's one instance (getInstance) where it has one, else a new one.
     */
    private static Object newHandler(Class<?> type) {
        try {
            try {
                return type.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                return type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("升级中心处理类创建失败: " + type.getName(), e);
        }
    }
}
