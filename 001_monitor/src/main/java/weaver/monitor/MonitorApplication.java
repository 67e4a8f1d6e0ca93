package weaver.monitor;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SystemUtils;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MonitorPropertyPlaceholderConfigurer;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.SpringContextUtil;

/**
 * The monitor server. Its settings are core.properties of the config directory; the paths
 * RuntimeUtil reads (webapp.root, configFilePath, ...) default to the working directory.
 */
@SpringBootApplication
@MapperScan("weaver.monitor.rule.common.mapper")
@PropertySource(value = "file:${configFilePath}/core.properties", encoding = "UTF-8")
public class MonitorApplication {

    public static void main(String[] args) {
        MonitorPropertyPlaceholderConfigurer.initSystemProp();
        SpringApplication.run(MonitorApplication.class, args);
    }

    /**
     * SpringContextUtil before every other bean: several take beans from it in their field
     * initialisers, the JWT filter already while the web server starts. The RuleRecorder bean is
     * the one RuleRecorder.getInstance() hands out.
     */
    @Bean
    public static BeanFactoryPostProcessor springContextUtilFirst() {
        return beanFactory -> {
            beanFactory.getBean(SpringContextUtil.class);
            beanFactory.getBeanDefinition("ruleRecorder").setFactoryMethodName("getInstance");
        };
    }

    /**
     * Runs before InitEnv and the other start-up beans: starts MonitorAgentManager's status thread,
     * and on the first start records the monitor's own machine and its agent row (later only a
     * change of the local ip records it again: the robot of this machine takes the row when it joins).
     */
    @PostConstruct
    public void registerMaster() {
        MonitorAgentManager agents = MonitorAgentManager.getInstance();
        if (MachineInfoManager.getInstance().getLocalMachine() == null) {
            SpringContextUtil.getBean(JdbcTemplate.class).update(
                    "insert into machine_info(id, ip, machine_name, machine_type, monitor_dir, enable) values(?,?,?,?,?,'1')",
                    MachineInfoManager.MASTER_MACHINE_ID, AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(),
                    "master", SystemUtils.OS_NAME, RuntimeUtil.getMonitorPath());
            agents.setLocalAgent();
        }
    }
}
