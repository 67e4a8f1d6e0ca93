package weaver.monitor.bean;

import java.io.File;

/**
 * Fills the path system properties RuntimeUtil and PlatformConfigHelper read, for a start without
 * them: webapp.root is the working directory, the others lie under it or are its folder. A property
 * already set is kept.
 */
public class MonitorPropertyPlaceholderConfigurer {

    public static void initSystemProp() {
        String root = System.getProperty("webapp.root");
        if (root == null) {
            root = new File(System.getProperty("user.dir")).getAbsolutePath();
            System.setProperty("webapp.root", root);
        }
        setIfAbsent("configFilePath", root + File.separator + "config");
        setIfAbsent("ruleDataFilePath", root + File.separator + "data" + File.separator + "rule");
        setIfAbsent("upgradeFilePath", root + File.separator + "upgrade");
        // the middleware the monitor runs in is its home (the folder of webapp.root), where its start scripts lie:
        // the embedded Tomcat's catalina.base is a temporary folder
        setIfAbsent("middlepath", new File(root).getAbsoluteFile().getParent());
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
