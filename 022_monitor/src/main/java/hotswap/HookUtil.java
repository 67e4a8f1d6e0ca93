package hotswap;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.upgrade.microup.hook.AutoAddNginxConfig;
import weaver.monitor.upgrade.microup.hook.BeforeRestartServerHook;

/**
 * Runs an upgrade's before-restart hooks in the restart request: the monitor's own
 * (AutoAddNginxConfig), then those the package brings in its upgradeHook folder (jars declaring
 * BeforeRestartServerHook services), loaded hot from there. Hooks named in skipHookClasses are left out.
 */
public class HookUtil {

    private static final UpgradeLogger uplogger = new UpgradeLogger();

    public static void execute(String operationType, String hookPath, Set<String> skipHookClasses) throws Exception {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        List<BeforeRestartServerHook> hooks = new ArrayList<>();
        hooks.add(new AutoAddNginxConfig());
        File[] jars = new File(hookPath).listFiles((dir, name) -> name.endsWith(".jar"));
        java.net.URLClassLoader loader = null;
        try {
            if (jars != null && jars.length > 0) {
                URL[] urls = new URL[jars.length];
                for (int i = 0; i < jars.length; i++) {
                    urls[i] = jars[i].toURI().toURL();
                }
                loader = new java.net.URLClassLoader(urls, HookUtil.class.getClassLoader());
                ServiceLoader.load(BeforeRestartServerHook.class, loader).forEach(hooks::add);
            }
            for (BeforeRestartServerHook hook : hooks) {
                String className = hook.getClass().getName();
                if (skipHookClasses != null && skipHookClasses.contains(className)) {
                    uplogger.info("跳过升级钩子：" + className + "（operationType=" + operationType + "）");
                    continue;
                }
                uplogger.info("执行升级钩子：" + className);
                try {
                    hook.execute(request);
                } catch (Exception e) {
                    throw new HookExecutionException(className, hook.getClass().getSimpleName(), "重启服务前执行的升级钩子", e);
                }
            }
        } finally {
            if (loader != null) {
                loader.close();
            }
        }
    }
}
