package weaver.monitor.robot.core;

import java.io.File;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.elasticsearch.ElasticsearchRestClientAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.core.env.Environment;

import weaver.monitor.robot.core.connect.NettyClient;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.job.JobScanApp;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * Start class of the robot. Its class loader is the parent of every plugin's class loader. The
 * monitor's security, database and Elasticsearch beans that 001_monitor brings stay off.
 */
@SpringBootApplication(exclude = {SecurityAutoConfiguration.class, SecurityFilterAutoConfiguration.class,
        UserDetailsServiceAutoConfiguration.class, DataSourceAutoConfiguration.class,
        ElasticsearchRestClientAutoConfiguration.class})
public class MonitorRobot implements ApplicationRunner {

    private final Environment environment;

    public MonitorRobot(Environment environment) {
        this.environment = environment;
    }

    public static void main(String[] args) {
        // typed logs of the monitor's netty classes go under <robot home>/log
        if (System.getProperty("webapp.root") == null) {
            System.setProperty("webapp.root", RuntimeUtil.getAppPath());
        }
        SpringApplication application = new SpringApplication(MonitorRobot.class);
        // conf/robot.properties, server.port included
        application.setDefaultProperties(UtilProperties.getInstance());
        application.run(args);
    }

    /**
     * Starts the job scheduler with the service scan, loads every plugin directory of
     * &lt;robot home&gt;/plugins and opens the link to the monitor. A robot started again joins again:
     * it first drops the nettyMarkOff_&lt;ip&gt; that NettyShutdown (stopAgent) left.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        GuiceFactory.getInstance().get(GuiceSchedulerRobot.class).addJob(new JobScanApp());
        File[] pluginDirs = new File(RuntimeUtil.getAppPath(), "plugins").listFiles(File::isDirectory);
        if (pluginDirs != null) {
            for (File pluginDir : pluginDirs) {
                LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(pluginDir);
            }
        }
        if (UtilProperties.getInstance().remove("nettyMarkOff_" + IPUtil.getInnerIp()) != null) {
            UtilProperties.saveProp();
        }
        NettyClient.fromSettings(environment.getProperty("local.server.port", Integer.class, 0)).connect();
    }
}
