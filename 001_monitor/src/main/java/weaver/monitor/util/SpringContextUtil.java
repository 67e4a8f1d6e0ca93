package weaver.monitor.util;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code outside Spring (singletons, rule classes, netty handlers) the beans of the running
 * context. It is usable once Spring has created this component.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtil.applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * A mapper of a rule cluster lies outside the monitor's @MapperScan: MyBatis learns it at its
     * first lookup.
     */
    public static <T> T getBean(Class<T> clazz) {
        if (BaseMapper.class.isAssignableFrom(clazz) && applicationContext.getBeanNamesForType(clazz).length == 0) {
            SqlSessionTemplate sqlSession = applicationContext.getBean(SqlSessionTemplate.class);
            Configuration configuration = sqlSession.getConfiguration();
            synchronized (configuration) {
                if (!configuration.hasMapper(clazz)) {
                    configuration.addMapper(clazz);
                }
            }
            return sqlSession.getMapper(clazz);
        }
        return applicationContext.getBean(clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        return (T) applicationContext.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        if (BaseMapper.class.isAssignableFrom(clazz) && !applicationContext.containsBean(name)) {
            return getBean(clazz);
        }
        return applicationContext.getBean(name, clazz);
    }
}
