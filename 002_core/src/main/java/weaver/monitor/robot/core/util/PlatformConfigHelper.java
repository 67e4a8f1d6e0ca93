/*
 * Reads the platform type and deploy mode from MonitroConfig once, when the class is first loaded,
 * and answers each platform check by comparing that cached AppType by identity. The values are not
 * read again afterwards, so later config changes are not seen.
 */
package weaver.monitor.robot.core.util;

import weaver.monitor.robot.core.constant.AppType;

/**
 * Describe: 平台配置助手，按平台区分功能是否要做
 */
public class PlatformConfigHelper {

    /**
     * 平台类型
     */
    static Enum midType ;
    static Boolean newDeployType;
    static {
        MonitroConfig.init();
        midType = MonitroConfig.appType;
        MonitroConfig.init();
        newDeployType = MonitroConfig.newDeployType;
    }



    /** 是否为OA新部署方式
     */
    public static boolean isNewDeployType() {
        return newDeployType;
    }


    public static boolean isTongWeb() {
        return midType == AppType.TONGWEB;
    }

    public static boolean isTongWeb8() {
        return midType == AppType.TONGWEB8;
    }

    public static boolean isBES955() {
        return midType ==  AppType.BES955;
    }

    public static boolean isINFORV10() {
        return midType ==  AppType.INFORV10;
    }

    public static boolean isPAS() {
        return midType == AppType.PAS;
    }

    public static boolean isAasV9() {
            return midType == AppType.AASV9;
    }

    /**
     * AAS version 10 is recognised by the APUSIC type, not by a constant of its own.
     */
    public static boolean isAasV10() {
            return midType == AppType.APUSIC;
    }

    public static boolean isBes() {
        return midType == AppType.BES;
    }

    public static boolean isTomcat() {
        return midType ==  AppType.TOMCAT;
    }

    /**
     * True for every type other than TOMCAT, including an unset type.
     */
    public static boolean isXC() {
        return midType != AppType.TOMCAT;
    }
}
