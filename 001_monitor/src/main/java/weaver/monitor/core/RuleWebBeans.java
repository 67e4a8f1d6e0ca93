package weaver.monitor.core;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * The Spring web classes of a rule cluster's jar join the monitor: its @Service and
 * @Controller/@RestController classes become beans of the monitor's context (made at first use,
 * by their class names), and the controllers' request mappings join the monitor's routes. A
 * cluster loaded again replaces the beans and routes of its former classes.
 */
public class RuleWebBeans {

    private static final Logger log = Logger.getLogger(RuleWebBeans.class);

    private static final Method DETECT_HANDLER_METHODS = ReflectionUtils.findMethod(RequestMappingHandlerMapping.class, "detectHandlerMethods", Object.class);

    public static void register(ClassLoader classLoader, List<String> classNames) {
        ApplicationContext context = SpringContextUtil.getApplicationContext();
        if (!(context instanceof ConfigurableApplicationContext) || !context.containsBean("requestMappingHandlerMapping")) {
            return;
        }
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) context).getBeanFactory();
        RequestMappingHandlerMapping mapping = context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class);
        for (String className : classNames) {
            try {
                Class<?> clazz = classLoader.loadClass(className);
                boolean controller = AnnotatedElementUtils.hasAnnotation(clazz, Controller.class);
                if (!controller && !AnnotatedElementUtils.hasAnnotation(clazz, Service.class)) {
                    continue;
                }
                if (beanFactory.containsBeanDefinition(className)) {
                    mapping.getHandlerMethods().forEach((info, handlerMethod) -> {
                        if (className.equals(handlerMethod.getBeanType().getName())) {
                            mapping.unregisterMapping(info);
                        }
                    });
                    beanFactory.removeBeanDefinition(className);
                }
                RootBeanDefinition definition = new RootBeanDefinition(clazz);
                definition.setLazyInit(true);
                beanFactory.registerBeanDefinition(className, definition);
                if (controller) {
                    ReflectionUtils.makeAccessible(DETECT_HANDLER_METHODS);
                    ReflectionUtils.invokeMethod(DETECT_HANDLER_METHODS, mapping, className);
                    log.info("rule controller joined the routes: {}", className);
                }
            } catch (Throwable e) {
                log.error("rule web class not registered: " + className, e);
            }
        }
    }
}
