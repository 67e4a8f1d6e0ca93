/*
 * Reads the platform's startup settings from app.properties and the installer's install.properties
 * into public static fields, and exposes them through static predicates that compare the
 * configured middleware type strings with MidType values. When Spring initializes the bean, init
 * validates the type names, derives the three MidType enums, and resolves the absolute middleware
 * home directory from the middlepath system property or from a property specific to that
 * middleware. If no directory is found and the type is not fwcn, startup fails. Unless
 * install.properties already marks it done, init also installs a systemd unit on a background
 * thread and records the flag. The service and robot type accessors fall back to midType when
 * their own value is empty, and two refresh methods change flags at runtime and persist them to
 * app.properties.
 */
package weaver.monitor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

import weaver.monitor.common.MidType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.monitor.common.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * 当前运维平台启动函数各种参数配置获取配置
 */
@DependsOn("ansibleConfig")
@Configuration
public class PlatformConfigHelper {

    /**    lib配置包启动标识    */
    public static boolean withJar = false;
    /**    中间件类型    */
    public static String midType;

    /**    代理中间件类型  */
    public static String robotMidType;

    /**    微服务架构中间件类型 */
    public static String ServicesMidType;

    /**    迁移检测的目的产品类型    */
    public static String migrationTarget;

    /**    安装包的私钥路径 */
    public static String priKeyPath;

    /**    中间件类型,MidType中的                  */
    public static MidType midTypeEnum;
    /**    中间件类型,ServicesMidType中的                  */
    public static MidType ServicesMidTypeEnum;
    /**    中间件类型,robotMidType中的                  */
    public static MidType robotmidTypeEnum;

    /**    自定义部署的中间件路径    */
    public static String customMidPath;

    /**    默认不关闭shell     */
    public static boolean disableShell = false;

    /**
     * 默认是使用免密方式
     */
    public static boolean withAnsible = true;
    /**    jre地址                 */
    public static String jdkPath;
    /**
     * init replaces this default with only "jdk17" or "jdk8".
     */
    public static String usejdk = "jdk17";
    /**
     * Stays "0" when install.properties has no useipv6 key; any value that is present is kept as
     * read.
     */
    public static String useipv6 = "0";

    /**    当前运维平台所使用的中间件地址                 */
    public static String monitorMidPath;
    /**    是否1对多                 */
    public static boolean OnetoMany=false;
    /**    免密部署下相关命令是否管理员权限                 */
    public static boolean withsudo;
    /**
     * True unless app.properties holds exactly "false", so a missing key counts as true.
     */
    public static boolean besWithPasswd;
    /**    是否是新部署方式    */
    public static boolean newDeployType;
    /**
     * True only when app.properties holds exactly "true".
     */
    public static boolean allContainer;
    /**    robot的部署方式    */
    public static boolean newRobotDeployType;


    @PostConstruct
    public void init(){
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
        Properties properties = PropUtil.getProperties(new File(appProperties));
        //读取jdk路劲
        String installproperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package"+File.separator+"config"+File.separator+"install.properties";
        Properties installproperty = PropUtil.getProperties(new File(installproperties));
        // Becomes jdkPath as read, without being made absolute as setJdkPath does.
        String jdk_dir=installproperty.getProperty("jdk_dir");
        // Only the exact text "jdk17" keeps JDK 17; a missing key or any other value, such as
        // "JDK17", yields "jdk8".
        usejdk=PropUtil.getProperties(new File(installproperties)).getProperty("usejdk");
        if (usejdk!=null && usejdk.equals("jdk17")){
            usejdk="jdk17";
        }else {
            usejdk="jdk8";
        }
        useipv6=PropUtil.getProperties(new File(installproperties)).getProperty("useipv6");
        if (useipv6==null) useipv6 ="0";

        // Flags use different conventions. withJar and disableShell are set only by "1".
        // withAnsible is cleared only by "0". OnetoMany and besWithPasswd are cleared only by
        // "false". newDeployType and allContainer are set only by "true".
        withJar = StringUtils.equals("1", properties.getProperty("withJar"));
        midType = properties.getProperty("midType");
        priKeyPath = properties.getProperty("priKeyPath");
        migrationTarget = properties.getProperty("migrationTarget");
        robotMidType = properties.getProperty("robotMidType");
        ServicesMidType = properties.getProperty("ServicesMidType");
        // A blank or missing value becomes ""; otherwise surrounding whitespace is trimmed.
        customMidPath = StringUtils.isBlank(properties.getProperty("customMidPath")) ? "" : properties.getProperty("customMidPath").trim();
        String sudo = properties.getProperty("withsudo");
        // A missing key defaults to true; otherwise only the trimmed text "true" enables it, so "
        // true " gives true and "yes" gives false.
        withsudo = (sudo==null) ? true: StringUtils.equals("true", properties.getProperty("withsudo").trim());
        disableShell = StringUtils.equals("1", properties.getProperty("disableShell"));
        withAnsible = !StringUtils.equals("0", properties.getProperty("withAnsible"));
        jdkPath=jdk_dir;
        OnetoMany = !StringUtils.equals("false", properties.getProperty("OnetoMany"));
        besWithPasswd = !StringUtils.equals("false", properties.getProperty("besWithPasswd"));
        newDeployType = StringUtils.equals("true", properties.getProperty("newDeployType"));
        allContainer = StringUtils.equals("true", properties.getProperty("allContainer"));
        // Validation runs before the enums and the path are derived, so an unknown or missing
        // midType stops startup here.
        checkLegal();
        //中间件地址
        monitorMidPath = System.getProperty("middlepath");
        midTypeEnum = MidType.getMidTypeenum(midType);
        // The fallback accessors are used, so with no service or robot type configured these enums
        // equal midTypeEnum.
        ServicesMidTypeEnum = MidType.getMidTypeenum(ServicesMidType());
        robotmidTypeEnum = MidType.getMidTypeenum(robotMidType());
        newRobotDeployType = true;
        // Ends true only when the key is present, non-empty and not exactly "false"; for example
        // "1" gives true.
        String deployType = properties.getProperty("newRobotDeployType");
        if (StringUtils.isEmpty(deployType) || deployType.equals("false")) {
            newRobotDeployType = false;
        }
        // The else branch covers tomcat and any other type not matched above, using catalina.base.
        if(StringUtils.isEmpty(monitorMidPath)){
            //未指定时根据中间件类型获取运维平台所在中间件地址
            if(StringUtils.equals(MidType.APUSIC.getMidType(),midType)){
                // Keeps the text before the first "aas/domains"; for example
                // "/opt/as/aas/domains/d1" gives "/opt/as/".
                monitorMidPath = System.getProperty("com.apusic.aas.instanceRoot").split("aas/domains")[0];
            }else if(StringUtils.equals(MidType.TONGWEB.getMidType(),midType)){
                monitorMidPath = System.getProperty("tongweb.base");
            }else if(StringUtils.equals(MidType.BES.getMidType(),midType)){
                monitorMidPath =   System.getProperty("bes.base");
                if(monitorMidPath!=null){
                    // Keeps the prefix before "E10/instances"; if that text is absent, the whole
                    // value is kept.
                    monitorMidPath = monitorMidPath.split("E10/instances")[0];
                }
            }else if(StringUtils.equals(MidType.InforSuiteV10.getMidType(),midType)){
                // Uses the parent directory of the install root.
                monitorMidPath = Paths.get(System.getProperty("com.cvicse.loong.las.installRoot")).getParent().toAbsolutePath().toString();
            } else {
                monitorMidPath = System.getProperty("catalina.base");
             }
          }
        // fwcn is the only type allowed to continue with no directory.
        if(StringUtils.isEmpty(monitorMidPath) && !StringUtils.equals(midType,"fwcn")){
            throw new RuntimeException("当前环境为"+ midType +"环境，请确定是否使用的"+ midType +"中间件启动!");
        }
        // A resolved path is made absolute and given a trailing separator, so callers can append a
        // file name directly.
        monitorMidPath = StringUtils.isEmpty(monitorMidPath) ? monitorMidPath : new File(monitorMidPath).getAbsolutePath()+File.separator;
        System.out.println("当前运维平台使用中间件绝对地址为:"+monitorMidPath);
        System.out.println("withJar:" + withJar);
        System.out.println("midType:" + midType);
        System.out.println("customMidPath:" + customMidPath);
        System.out.println("disableShell:" + disableShell);
        System.out.println("withAnsible:" + withAnsible);
        System.out.println("jdkPath:" + jdkPath);
        System.out.println("monitorMidPath:" + monitorMidPath);
        System.out.println("OnetoMany:" + OnetoMany);
        System.out.println("newDeployType:" + newDeployType);
        System.out.println("allContainer:" + allContainer);
        System.out.println("开始添加运维平台自启动");
        //初始化自启动
        String initService = installproperty.getProperty("initService","");
        if(!initService.equalsIgnoreCase("1")) {
            initService();
        }
    }

    /**
     * The braced placeholders are filled by initService with string replace before the unit is
     * written.
     */
    public String getServiceFileTemplate() {
        return "[Unit]\n" +
                "Description=emonitor\n" +
                "After=network.target\n" +
                "\n" +
                "[Service]\n" +
                "Type=forking\n" +
                "Environment=\"JAVA_HOME={jdkPath}\"\n" +
                "User={user}\n" +
                "Group={Group}\n" +
                "\n" +
                "# file size\n" +
                "LimitFSIZE=infinity\n" +
                "# cpu time\n" +
                "LimitCPU=infinity\n" +
                "# virtual memory size\n" +
                "LimitAS=infinity\n" +
                "# open files\n" +
                "LimitNOFILE=65535\n" +
                "# processes/threads\n" +
                "LimitNPROC=65535\n" +
                "# locked memory\n" +
                "LimitMEMLOCK=infinity\n" +
                "# total threads (user+kernel)\n" +
                "TasksMax=infinity\n" +
                "TasksAccounting=false\n" +
                "\n" +
                "ExecStart={startShPath}\n" +
                "ExecReload={reStartShPath}\n" +
                "ExecStop={stopShPath}\n" +
                "PrivateTmp=true\n" +
                "\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target";
    }

    /**
     * Runs on its own thread so init returns without waiting for the shell commands. Any exception
     * is only logged, and the initService flag is then left unset, so the next start tries again.
     */
    private void initService() {
        new Thread(() -> {
            try {
                String serviceFileTemplate = getServiceFileTemplate();
                String masterStartSh = Paths.get(monitorMidPath + "/startMonitor.sh").toString();
                String masterReStartSh = Paths.get(monitorMidPath + "/restartMonitor.sh").toString();
                String masterStopSh = Paths.get(monitorMidPath + "/stopMonitor.sh").toString();
                // Both User and Group in the unit are set to the JVM's user name.
                String user = System.getProperty("user.name");
                serviceFileTemplate = serviceFileTemplate.replace("{jdkPath}", jdkPath)
                        .replace("{startShPath}", masterStartSh)
                        .replace("{reStartShPath}", masterReStartSh)
                        .replace("{stopShPath}", masterStopSh)
                        .replace("{pidPath}", "")
                        .replace("{user}", user)
                        .replace("{Group}", user);
                // The unit is staged under the package directory and then copied into systemd's
                // directory.
                String tmpFileDir = AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/self_start_script/127.0.0.1";
                String tmpFilePath = tmpFileDir + File.separator + "emonitor-master.service";
                if (!new File(tmpFileDir).exists()) {
                    new File(tmpFileDir).mkdirs();
                }
                writeContent2File(tmpFilePath, serviceFileTemplate);
                // Reads the file back because writeContent2File does not rethrow its errors. A
                // mismatch throws, which skips the copy and leaves the flag unrecorded.
                if (!serviceFileTemplate.equals(new String(Files.readAllBytes(Paths.get(tmpFilePath)), StandardCharsets.UTF_8))) {
                    throw new IllegalStateException("写入文件失败:" + tmpFilePath);
                }
                // Copying into /etc/systemd/system needs write access there. daemon-reload makes
                // systemd see the new unit, and enable links it so it starts at boot.
                UtilShell.getInstance().doLinuxShell_java("cp " + tmpFilePath + " /etc/systemd/system", "");
                UtilShell.getInstance().doLinuxShell_java("systemctl daemon-reload", "");
                UtilShell.getInstance().doLinuxShell_java("systemctl enable  emonitor-master.service", "");
                // Re-reads install.properties so that the flag is added to its current contents
                // before they are written back.
                String installconfig = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "package"+File.separator+"config"+File.separator+"install.properties";
                Properties properties = PropUtil.getProperties(new File(installconfig));
                properties.setProperty("initService","1");
                PropUtil.putSafeObjectProperties(installconfig, new HashMap<>(properties));
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                LogUtil.writeLog("emonitorService:添加运维平台自启动失败"+e.getMessage());
            }
        }).start();
    }

    /**
     * 将内容写入文件
     *
     * @param filePath
     * @param content
     */
    public static void writeContent2File(String filePath, String content) {
        // Creates missing parent directories and overwrites the file as UTF-8. Any exception is
        // printed and not rethrown, so a caller that needs certainty must check the file itself,
        // as initService does.
        try {
            if (!new File(filePath).getParentFile().exists()) {
                new File(filePath).getParentFile().mkdirs();
            }
            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(new File(filePath),
                            false), "UTF-8");
            osw.write(content);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测合法性
     */
    private void checkLegal() {
        // midType is mandatory: a null value matches no type because getMidType().equals(null) is
        // false, so a missing key also throws.
        if (Arrays.stream(MidType.values()).noneMatch(type -> type.getMidType().equals(midType))) {
            throw new RuntimeException("未知的运维平台中间件类型" + midType);
        }
        // The other three types are optional and checked only when non-empty. For a non-empty
        // value, ServicesMidType() and robotMidType() return that value itself.
        if (StringUtils.isNotEmpty(ServicesMidType) && Arrays.stream(MidType.values()).noneMatch(type -> type.getMidType().equals(ServicesMidType()))) {
            throw new RuntimeException("未知的微服务中间件类型" + ServicesMidType);
        }
        if (StringUtils.isNotEmpty(robotMidType) && Arrays.stream(MidType.values()).noneMatch(type -> type.getMidType().equals(robotMidType()))) {
            throw new RuntimeException("未知的代理中间件类型" + robotMidType);
        }
        if (StringUtils.isNotEmpty(migrationTarget) && Arrays.stream(MidType.values()).noneMatch(type -> type.getMidType().equals(migrationTarget))) {
            throw new RuntimeException("未知的目标迁移中间件类型" + migrationTarget);
        }
    }

    /**
     * 当前是否是tongweb
     *
     * @return
     */
    public static boolean isTongWeb() {
        // Like every main-type predicate below, this compares with midType through
        // StringUtils.equals, which returns false for null rather than throwing.
        return StringUtils.equals(MidType.TONGWEB.getMidType(), midType);
    }


    /**
     * 当前是否是使用AAS的模式
     *
     * @return
     */

    public static boolean isAasV9() {
        // isAasV9 tests MidType.AAS, while isAasV10 tests MidType.APUSIC.
        return StringUtils.equals(MidType.AAS.getMidType(), midType);
    }

    /**
     * 当前是否是使用apusic的模式
     *
     * @return
     */
    public static boolean isAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), midType);
    }

    /**
     * 支持inforsuitev10时使用
     *
     * @return
     */
    public static boolean isInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), midType);
    }

    /**
     * 是否是bes
     *
     * @return
     */
    public static boolean isBes() {
        return StringUtils.equals(MidType.BES.getMidType(), midType);
    }

	/**
	 * 是否是bes955
	 *
	 * @return
	 */
	public static boolean isBes955() {
		return StringUtils.equals(MidType.BES955.getMidType(), midType);
	}

	/**
	 * 是否是tomcat
	 *
	 * @return
	 */
	public static boolean isTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), midType);
    }

    /**
     * 是否是fwcn
     *
     * @return
     */
    public static boolean isFwcn() {
        return StringUtils.equals(MidType.FWCN.getMidType(), midType);
    }

    public static boolean isPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), midType);
    }

    public static boolean isTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), midType);
    }

    /**
     * Each isServices* predicate goes through ServicesMidType(), so with no service type
     * configured it answers for midType.
     */
    public static boolean isServicesTongWeb() {
        return StringUtils.equals(MidType.TONGWEB.getMidType(), ServicesMidType());
    }

    public static boolean isServicesPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWeb8() {
        return StringUtils.equals(MidType.TONGWEB8.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), ServicesMidType());
    }

    public static boolean isServicesAasV9() {
        return StringUtils.equals(MidType.AAS.getMidType(), ServicesMidType());
    }



    public static boolean isServicesAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), ServicesMidType());
    }

    public static boolean isServicesAasV10cloud() {
        return StringUtils.equals(MidType.APUSICCloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesInforSuiteV10cloud() {
        return StringUtils.equals(MidType.InforSuiteV10Cloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesBes955cloud() {
        return StringUtils.equals(MidType.BES955Cloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWebcloud() {
        return StringUtils.equals(MidType.TONGWEBCloud.getMidType(), ServicesMidType());
    }

    public static boolean isServicesTongWeb8cloud() {
        return StringUtils.equals(MidType.TONGWEB8Cloud.getMidType(), ServicesMidType());
    }


    public static boolean isServicesInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), ServicesMidType());
    }

    public static boolean isServicesBes() {
        return StringUtils.equals(MidType.BES.getMidType(), ServicesMidType());
    }

	public static boolean isServicesBes955() {
		return StringUtils.equals(MidType.BES955.getMidType(), ServicesMidType());
	}

	public static boolean isServicesTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), ServicesMidType());
    }

    /**
     * Each isRobot* predicate goes through robotMidType(), so with no robot type configured it
     * answers for midType.
     */
    public static boolean isRobotTongWeb() {
        return StringUtils.equals(MidType.TONGWEB.getMidType(), robotMidType());
    }

    public static boolean isRobotAasV9() {
        return StringUtils.equals(MidType.AAS.getMidType(), robotMidType());
    }

    public static boolean isRobotPAS() {
        return StringUtils.equals(MidType.PAS.getMidType(), robotMidType());
    }

    public static boolean isRobotTAS() {
        return StringUtils.equals(MidType.TAS.getMidType(), robotMidType());
    }

    public static boolean isRobotAasV10() {
        return StringUtils.equals(MidType.APUSIC.getMidType(), robotMidType());
    }

    public static boolean isRobotInforSuiteV10() {
        return StringUtils.equals(MidType.InforSuiteV10.getMidType(), robotMidType());
    }

    public static boolean isRobotBes() {
        return StringUtils.equals(MidType.BES.getMidType(), robotMidType());
    }

    public static boolean isRobotBes955() {
        return StringUtils.equals(MidType.BES955.getMidType(), robotMidType());
    }
    public static boolean isRobotTomcat() {
        return StringUtils.equals(MidType.TOMCAT.getMidType(), robotMidType());
    }

    public static boolean isRobotFwcn() {
        return StringUtils.equals(MidType.FWCN.getMidType(), robotMidType());
    }

    /**
     * Mirrors withJar, which init sets from the "1" flag in app.properties.
     */
    public static boolean isXC() {
        return withJar;
    }

    public static boolean isNotXC() {
        return !isXC();
    }

    public static boolean isNewDeployType() {
        return newDeployType;
    }

    public static boolean isAllContainer() {
        return allContainer;
    }

    public static void setJdkPath(String jdkPath) {
        // Null or empty becomes ""; a relative path is resolved against the working directory, so
        // "jdk" run from /opt gives "/opt/jdk".
        PlatformConfigHelper.jdkPath = StringUtils.isEmpty(jdkPath) ? "" : new File(jdkPath).getAbsolutePath();
    }

    /**
     * 动态修改是否使用免密的shell执行
     *
     * @param withAnsible
     */
    public static void refreshWithAnsible(Integer withAnsible) {
        // Only 0 and 1 are accepted; any other value, or null, returns without changing the file
        // or the flag.
        if (withAnsible == null || !(withAnsible == 0 || withAnsible == 1)) {
            return;
        }
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
        // The file is written before the field is set, so the setting persists across restarts.
        PropUtil.putSafeProperties(appProperties, "withAnsible", withAnsible + "");
        PlatformConfigHelper.withAnsible = withAnsible == 1 ? true : false;
        System.out.println("refreshWithAnsible " + withAnsible + " " + PlatformConfigHelper.withAnsible);
    }


    /**
     * 是否全程无需shell命令,只使用java的api
     *
     * @param disableShell
     */
    public static void refreshDisableShell(Integer disableShell) {
        // Any non-null value is stored. Only 1 sets the flag, so 2 is written as "2" and gives
        // false, which init also reads as false.
        if (disableShell == null) {
            return;
        }
        String appProperties = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app.properties";
        PropUtil.putSafeProperties(appProperties, "disableShell", disableShell + "");
        PlatformConfigHelper.disableShell = disableShell == 1 ? true : false;
    }

    public static String robotMidType() {
        // For example, robotMidType "" with midType "tomcat" returns "tomcat".
        return StringUtils.isNotEmpty(robotMidType) ? robotMidType : midType;
    }

    public static String ServicesMidType() {
        return StringUtils.isNotEmpty(ServicesMidType) ? ServicesMidType : midType;
    }

    public static String getCustomMidPath() {
        // Paths.get normalizes the form; on Unix, for example, a trailing separator is dropped.
        return StringUtils.isBlank(customMidPath) ? "" : Paths.get(customMidPath).toString();
    }


    /**
     * 获取运维平台启动停止等脚本的绝对路径
     *
     * @param action
     * @return
     */
    public static String getMonitorScriptPath(String action) {
        // The action is prefixed to "Monitor.sh" under monitorMidPath, so "start" gives the
        // absolute path of startMonitor.sh.
        return new File(monitorMidPath, action + "Monitor.sh").getAbsolutePath();
    }


    /**
     * The product a migration check targets (migrationTarget); empty when none is set.
     */
    public static String getMigrationTarget() {
        return migrationTarget;
    }
}
