package weaver.monitor.rule.common.commondetect.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * Files and directories of the monitor's root; a directory path ends with a separator.
 */
public class ConfigPath {

    public static final String EMONITOR_ROOT_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator;
    /** the monitor's settings directory (app/config) */
    public static final String CONFIG_PATH = EMONITOR_ROOT_PATH + "app" + File.separator + "config" + File.separator;
    /** settings of the platform's operations: config center account, upgrade switches... */
    public static final String PARAM_PATH = CONFIG_PATH + "param.properties";
    public static final String TEMP_DIR_PATH = EMONITOR_ROOT_PATH + "temp" + File.separator;
    /** where the daily tasks put their backups */
    public static final String DAILY_TASK_PATH = EMONITOR_ROOT_PATH + "dailytask" + File.separator;
    public static final String HOT_SWAP_PATH = EMONITOR_ROOT_PATH + "hotswap" + File.separator;
    /** the versionupgrade directory, that docker builds mount */
    public static final String MOUNT_FILE_PATH = EMONITOR_ROOT_PATH + "versionupgrade";
    public static final String DOCKER_CONFIG_PATH = EMONITOR_ROOT_PATH + "app" + File.separator + "upgradeCenter" + File.separator + "config"
            + File.separator + "dockerSetting.properties";
    public static final String DOCKER_IMAGE_PATH = MOUNT_FILE_PATH + File.separator + "dockerimage" + File.separator;
    public static final String DOCKER_URL_PATH = MOUNT_FILE_PATH + File.separator + "dockerurl" + File.separator;
    /** the local git repositories the images' sources are pushed from */
    public static final String GIT_PUSH = MOUNT_FILE_PATH + File.separator + "gitpush" + File.separator;
}
