package weaver.monitor.robot.e10.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * e10插件的请求入口：解密 action 与参数后分发给 {@link ActionECology}
 */
public class ControllerECology implements PluginController {

    private static final Logger logger = LogManager.getLogger(ControllerECology.class.getName());

    /** 机器人自身 /robotHttpHealth.json 发来的检测动作，不加密 */
    private static final String ROBOT_HTTP_HEALTH_TEST = "robotHttpHealthTest";

    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    @Override
    public Map<String, Object> execute(Object req) {
        JSONObject param = (JSONObject) req;
        String action = param.getString("action");
        ActionECology ae = ActionECology.getInstance();
        if (ROBOT_HTTP_HEALTH_TEST.equals(action)) {
            return ae.robotHttpHealthTest();
        }
        try {
            action = AESCoder.decrypt(action, getSalt());
        } catch (Exception e) {
            logger.error("AESCoder.decrypt action error ", e);
            return buildResult(0, "decrypt action error");
        }
        if (UtilString.isEmpty(action)) {
            return buildResult(0, "Please set the action parameter");
        }

        try {
            if ("robotIpChange".equals(action)) {
                return ae.robotIpChange(decrypt(param, "stage"), decrypt(param, "bakId"), decrypt(param, "masterIp"),
                        decrypt(param, "changeIpMap"), decrypt(param, "deployMode"), decrypt(param, "serverJson"));
            } else if ("migrationZipByIp".equals(action)) {
                return ae.migrationZipByIp(decrypt(param, "ip"), decrypt(param, "migration_uuid"),
                        decrypt(param, "xc_robot_serverInstallStr"), decrypt(param, "IMMigraitonFlag"));
            } else if ("nginxPackageLogic".equals(action)) {
                return ae.nginxPackageLogic(decrypt(param, "installPath"), decrypt(param, "migration_uuid"),
                        decrypt(param, "nginxZipName"));
            } else if ("alreadyPackServer".equals(action)) {
                return ae.alreadyPackServer(decrypt(param, "alreadyPackServer"));
            } else if ("migrationStandAloneNacos".equals(action)) {
                return ae.migrationStandAloneNacos(decrypt(param, "sourceNacosPath"), decrypt(param, "migration_uuid"),
                        decrypt(param, "servername"));
            } else if ("packageNginxConfigDir".equals(action)) {
                return ae.packageNginxConfigDir(decrypt(param, "nginxConfigDir"), decrypt(param, "migration_uuid"));
            } else if ("packageJDK17".equals(action)) {
                return ae.packageJDK17(decrypt(param, "jdk17Path"), decrypt(param, "migration_uuid"));
            } else if ("bakupReplaceConfig".equals(action)) {
                return ae.bakupReplaceConfig(decrypt(param, "installPath"), decrypt(param, "serverName"),
                        decrypt(param, "dataStr"));
            } else if ("checkZipFileExist".equals(action)) {
                return ae.checkZipFileExist(decrypt(param, "checkFilePath"));
            } else if ("CREATE_JSTACK_TIMES".equals(action)) {
                return ae.createJstackTimes(decrypt(param, "serverId"), Integer.parseInt(decrypt(param, "times")),
                        Integer.parseInt(decrypt(param, "interval")));
            } else if ("RESTART_STATUS".equals(action)) {
                return ae.restartStatus();
            } else if ("mergeNginxAndFrontFlag".equals(action)) {
                return ae.mergeNginxAndFrontFlag(decrypt(param, "buildPath"));
            } else if ("checkNacosAuthMigration".equals(action)) {
                return ae.checkNacosAuthMigration(decrypt(param, "catalinaFilePath"));
            } else if ("collectImConfig".equals(action)) {
                return ae.collectImConfig(decrypt(param, "migration_uuid"));
            } else if ("checkInstallPathDiskSpace".equals(action) || "checkEnvNodeCopy".equals(action)) {
                return ae.checkInstallPathDiskSpace(decrypt(param, "installPath"));
            } else if ("dockerMongoUnzip".equals(action)) {
                return ae.dockerMongoUnzip(decrypt(param, "installPath"));
            } else if ("handlerBackServerApplication".equals(action)) {
                return ae.handlerBackServerApplication(decrypt(param, "appProFilePath"), decrypt(param, "redisHost"),
                        decrypt(param, "redisPort"));
            } else if ("closeNacosAuthByMigration".equals(action)) {
                return ae.closeNacosAuthByMigration(decrypt(param, "appProFilePath"));
            } else if ("migrationPortCheck".equals(action)) {
                return ae.migrationPortCheck(decrypt(param, "installPath"));
            } else if ("DO_LINUXSHELL".equals(action)) {
                return ae.doLinuxShell(decrypt(param, "shell"));
            } else if ("DELETE_OS".equals(action)) {
                return ae.deleteOs();
            } else if ("getDepList".equals(action)) {
                return ae.getDepList(decrypt(param, "libPath"), decrypt(param, "secJarList"));
            } else if ("nodeCopyMethod".equals(action)) {
                return ae.nodeCopyMethod(decrypt(param, "serverName"), decrypt(param, "nodeCopyFileDir"), decrypt(param, "installPath"),
                        decrypt(param, "serverPort"));
            } else if ("nodeCopyClearBeforeTrans".equals(action)) {
                return ae.nodeCopyClearBeforeTrans(decrypt(param, "checkFilePath"));
            } else if ("robotCopyNodeHandle".equals(action)) {
                return ae.robotCopyNodeHandle(decrypt(param, "installPath"), decrypt(param, "zipFileName"), decrypt(param, "serverPort"),
                        decrypt(param, "javaPath"), decrypt(param, "serverName"), decrypt(param, "soucePort"),
                        decrypt(param, "sourceInstallPath"), decrypt(param, "sourceIp"));
            } else if ("renameServerInstallPath".equals(action)) {
                return ae.renameServerInstallPath(decrypt(param, "installPath"), decrypt(param, "dataStr"));
            }
        } catch (Exception e) {
            logger.error("execute action " + action + " error ", e);
            return buildResult(0, e.toString());
        }
        logger.error("The Action : " + action + " is not supported");
        return buildResult(0, "The Action : " + action + " is not supported");
    }

    /** 取出并解密参数，参数不存在时返回 null */
    private static String decrypt(JSONObject param, String key) throws Exception {
        String value = param.getString(key);
        return value == null ? null : AESCoder.decrypt(value, getSalt());
    }

    private Map<String, Object> buildResult(int status, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        return result;
    }
}
