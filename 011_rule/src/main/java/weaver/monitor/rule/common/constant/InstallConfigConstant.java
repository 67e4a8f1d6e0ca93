package weaver.monitor.rule.common.constant;

import java.io.File;

/**
 * 安装配置文件的位置
 */
public class InstallConfigConstant {

    /** 安装配置 package/config/install.properties（如 nacos.push），PlatformConfigHelper 也读它 */
    public static final String INSTALL_CONFIG_PATH = InstallConstant.PACKAGE_PATH + "config" + File.separator + "install.properties";
}
