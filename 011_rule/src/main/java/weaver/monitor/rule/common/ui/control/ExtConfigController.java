/*
 * Serves two signed POST operations that read or overwrite a service's config-center file on
 * remote machines, but only when the system keeps its configuration locally rather than in Nacos.
 * doPost verifies the OpenAPI signature first and then dispatches to the read or update handler.
 * Both handlers resolve the target through resolveCurrentTaskTarget, which validates the input and
 * maps the requested name to the service name under the latest successful install task. Reading
 * uses the first server row of that task. Updating looks up every UpServerInfo for the name,
 * checks every file exists before writing any of them, and then clears the Nacos cache entry.
 * Content is decrypted on read and encrypted on write only when the enableConfigEncryption setting
 * is "1".
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.LocalConfigFileGuard;
import weaver.monitor.rule.common.ui.util.NacosSDK;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.OpenApiSignatureVerifier;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class ExtConfigController extends BaseControl {

    private static final String OP_READ_CONFIG = "readConfig.json";
    private static final String OP_UPDATE_CONFIG = "updatedConfig.json";
    private static final String MSG_USE_NACOS = "系统使用 Nacos，无需处理";
    private static final String MSG_READ_SUCCESS = "读取配置文件成功";
    private static final String MSG_READ_FAILED = "读取配置文件失败";
    private static final String MSG_UPDATE_SUCCESS = "更新配置成功";
    private static final String MSG_GET_SERVER_INFO_FAILED = "获取服务信息失败";
    private static final String MSG_PUSH_CONFIG_FAILED = "推送配置失败";

    @Override
    public Object doPost(String op, HttpServletRequest request, HttpServletResponse response, Map<String, Object> mapData) {
        // Signature checking applies only to the two known ops; any other op skips verification
        // and falls through to return null.
        if (OP_READ_CONFIG.equals(op) || OP_UPDATE_CONFIG.equals(op)) {
            verifyRequest(op, request, response, mapData);
        }
        if (OP_READ_CONFIG.equals(op)) {
            return handleReadConfig(mapData);
        }
        if (OP_UPDATE_CONFIG.equals(op)) {
            return handleUpdateConfig(mapData);
        }
        return null;
    }

    private void verifyRequest(String op, HttpServletRequest request, HttpServletResponse response,
            Map<String, Object> mapData) {
        // The header is set before verification, so error responses for these ops also carry
        // no-store.
        response.setHeader("Cache-Control", "no-store");
        try {
            // The verifier receives the current time in epoch seconds, which it can compare with
            // the X-OpenAPI-Timestamp header value.
            OpenApiSignatureVerifier.INSTANCE.verify(
                    OpenApiSignatureVerifier.loadPublicKey(),
                    request.getMethod(),
                    op,
                    mapData,
                    request.getHeader("X-OpenAPI-Timestamp"),
                    request.getHeader("X-OpenAPI-Signature"),
                    System.currentTimeMillis() / 1000L);
        } catch (SecurityException e) {
            // A SecurityException becomes HTTP 401, both as the response status and as the string
            // code "401" carried by the BaseException.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            throw new BaseException(HttpServletResponse.SC_UNAUTHORIZED + "",
                    e.getMessage());
        } catch (IllegalStateException e) {
            // An IllegalStateException becomes HTTP 503 in the same way.
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            throw new BaseException(HttpServletResponse.SC_SERVICE_UNAVAILABLE + "",
                    e.getMessage());
        }
    }

    // ==================== 读取配置 ====================

    private Object handleReadConfig(Map<String, Object> mapData) {
        String dataId = (String) mapData.get("dataId");
        String serverName = (String) mapData.get("serverName");

        // Blank parameters are rejected before the Nacos check, so even Nacos deployments answer
        // with an error rather than the useNacos response.
        if (StrUtil.isBlank(dataId) || StrUtil.isBlank(serverName)) {
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", "参数不能为空");
        }

        // When configuration is not local, the handler returns useNacos=true and touches no files.
        if (!NacosService.useLocalConfig()) {
            return createNacosResponse();
        }

        try {
            CurrentTaskTarget currentTaskTarget = resolveCurrentTaskTarget(serverName, dataId);
            // resolveCurrentTaskTarget throws on a null or empty list, so get(0) always has a row
            // here; only the first node's copy is read.
            Map<String, Object> map = currentTaskTarget.getServerInfos().get(0);
            String machineId = (String) map.get("machineId");
            String installPath = (String) map.get("installPath");

            String configFilePath = buildConfigFilePath(installPath, dataId);

            String content = RemoteFileUtil.readUtf8(configFilePath, machineId);
            // A null result from readUtf8 is treated as a read failure.
            if (content == null) {
                throw new BaseException("500", "配置文件读取失败");
            }
            // Passing false selects the decrypt direction, so the caller receives plain text when
            // encryption is enabled.
            content = transformConfigContent(dataId, content, false);

            JSONObject json = createSuccessResponse(MSG_READ_SUCCESS);
            json.put("content", content);
            return HttpResponse.createInstance(json);

        } catch (BaseException e) {
            // BaseExceptions are rethrown unchanged so their codes survive.
            // IllegalArgumentException from validation becomes a "参数不合法" error, and anything else
            // is logged and wrapped as 500.
            throw e;
        } catch (IllegalArgumentException e) {
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", "参数不合法: " + e.getMessage());
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, MSG_READ_FAILED);
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", MSG_READ_FAILED + ": " + e.getMessage());
        }
    }

    // ==================== 更新配置 ====================

    private Object handleUpdateConfig(Map<String, Object> mapData) {
        String serverName = (String) mapData.get("serverName");
        String content = (String) mapData.get("content");
        String dataId = (String) mapData.get("dataId");

        if (StrUtil.isBlank(serverName) || StrUtil.isBlank(content) || StrUtil.isBlank(dataId)) {
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", "参数不能为空");
        }

        if (!NacosService.useLocalConfig()) {
            return createNacosResponse();
        }

        // The flag becomes true only just before the first write, so a validation or lookup
        // failure never invalidates the cache.
        boolean clearCache = false;
        try {
            // 校验内容，并确认各节点上的配置文件已存在
            LocalConfigFileGuard.requireSafePropertiesContent(content);
            ConfigTarget configTarget = resolveConfigTarget(serverName, dataId);
            // The first pass only checks that the file exists on every node. A missing file on any
            // node aborts the update before a single node is written.
            for (UpServerInfo serverInfo : configTarget.getServerInfos()) {
                String machineId = serverInfo.getMachineInfo().getId();
                String configFilePath = buildConfigFilePath(serverInfo, dataId);
                LocalConfigFileGuard.requireExistingConfigFile(
                        dataId,
                        RemoteFileUtil.checkFileExsits(configFilePath, machineId));
            }

            // Content is encrypted once, and the same stored text goes to every node.
            String storedContent = transformConfigContent(dataId, content, true);
            LoggerUtil.writeInfoLog("更新配置开始: serverName=" + configTarget.getServerName()
                    + ", dataId=" + dataId + ", contentLength=" + content.length());
            // The flag is set before writing because a failure partway through the loop can leave
            // earlier nodes already changed. The finally block still clears the cache in that
            // case.
            clearCache = true;

            for (UpServerInfo serverInfo : configTarget.getServerInfos()) {
                String machineId = serverInfo.getMachineInfo().getId();
                String configFilePath = buildConfigFilePath(serverInfo, dataId);
                boolean result = RemoteFileUtil.writeToFilePreservePermissions(configFilePath, storedContent, machineId);
                // A false result stops the loop, so later nodes are not written while earlier ones
                // keep the new content.
                if (!result) {
                    LoggerUtil.writeInfoLog("ExtConfigController: 推送配置失败: " + configTarget.getServerName() + " " + dataId);
                    throw new BaseException("500", MSG_PUSH_CONFIG_FAILED + ": " + configTarget.getServerName() + " " + dataId);
                }
                LoggerUtil.writeInfoLog("更新配置成功: " + machineId);
            }

            JSONObject json = createSuccessResponse(MSG_UPDATE_SUCCESS);
            return HttpResponse.createInstance(json);

        } catch (BaseException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", "参数不合法: " + e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged and wrapped as a 500 carrying this message.
            LoggerUtil.writeErrorLog(e, MSG_GET_SERVER_INFO_FAILED);
            throw new BaseException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "", MSG_GET_SERVER_INFO_FAILED + ": " + e.getMessage());
        } finally {
            if (clearCache) {
                // This runs after a successful update and after a failed write alike, as long as
                // writing had begun.
                NacosUtil.invalidate(dataId, false);
            }
        }
    }

    /**
     * The task check passes through resolveCurrentTaskTarget. The UpServerInfo rows, which carry
     * the machine info and install path, are then fetched by the final name alone.
     */
    private ConfigTarget resolveConfigTarget(String requestedServerName, String dataId) throws Exception {
        CurrentTaskTarget currentTaskTarget = resolveCurrentTaskTarget(requestedServerName, dataId);
        String finalServerName = currentTaskTarget.getServerName();
        UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
        List<UpServerInfo> serverInfoList = upServerInfoManager.getServerInfosByServerName(finalServerName);
        if (serverInfoList == null || serverInfoList.isEmpty()) {
            throw new BaseException("500", "未找到对应的服务信息");
        }
        return new ConfigTarget(finalServerName, serverInfoList);
    }

    private CurrentTaskTarget resolveCurrentTaskTarget(String requestedServerName, String dataId) throws Exception {
        // dataId is checked by the guard first. serverName is trimmed and must be at most 255
        // characters with no ISO control characters, or an IllegalArgumentException is thrown.
        LocalConfigFileGuard.requireSafeDataId(dataId);
        String normalizedServerName = requestedServerName.trim();
        if (normalizedServerName.length() > 255 || containsControlCharacter(normalizedServerName)) {
            throw new IllegalArgumentException("serverName不合法");
        }

        MicroServerManager microServerManager = MicroServerManager.getInstance();
        // Only the id of a successful install task is used; a blank id means there is nothing to
        // target.
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StrUtil.isBlank(taskId)) {
            throw new BaseException("500", "未找到成功的安装任务");
        }

        String finalServerName = microServerManager.getFinalServiceName(normalizedServerName, taskId);
        // The renaming rules apply after the install-task mapping, so the adjusted name is the one
        // checked against the task below.
        finalServerName = adjustLocalConfigServerName(dataId, finalServerName, taskId);

        // This confirms the resolved service has rows under the current task; otherwise the
        // request is refused.
        List<Map<String, Object>> currentTaskServers = microServerManager.queryByServerNameAndTid(finalServerName, taskId);
        if (currentTaskServers == null || currentTaskServers.isEmpty()) {
            throw new BaseException("500", "指定服务不属于当前成功安装任务");
        }
        return new CurrentTaskTarget(finalServerName, currentTaskServers);
    }

    /**
     * The rules apply in order, and a later rule can act on an earlier result. For example, dataId
     * "weaver-im-fix.properties" gives "weaver-im", which becomes "E10" when
     * ImUtil.useSecret(taskId) is true. "weaver-gateway" or "weaver-open-gateway" always becomes
     * "E10".
     */
    private String adjustLocalConfigServerName(String dataId, String serverName, String taskId) {
        if ("weaver-im-fix.properties".equals(dataId)) {
            serverName = "weaver-im";
        }

        if ("weaver-gateway".equals(serverName) || "weaver-open-gateway".equals(serverName)) {
            serverName = "E10";
        }

        if (ImUtil.useSecret(taskId) && "weaver-im".equals(serverName)) {
            serverName = "E10";
        }

        return serverName;
    }

    // ==================== 公共方法 ====================

    /**
     * 构建配置文件路径
     */
    private String buildConfigFilePath(UpServerInfo serverInfo, String dataId) {
        return buildConfigFilePath(serverInfo.getInstallPath(), dataId);
    }

    private String buildConfigFilePath(String serverInstallPath, String dataId) {
        // formatLinuxPath runs on the install path and again on the joined path, so any separator
        // form in either part passes through it. For example, "/opt/x" with "a.properties" joins
        // to "/opt/x/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/a.properties".
        String installPath = SharedUtility.formatLinuxPath(serverInstallPath);
        return SharedUtility.formatLinuxPath(
            installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + dataId
        );
    }

    private String transformConfigContent(String dataId, String content, boolean encrypt) {
        // A missing or empty setting becomes "", which is not "1", so the content is returned
        // unchanged.
        String enableConfigEncryption = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"),
                "");
        if (!"1".equals(enableConfigEncryption)) {
            return content;
        }
        // The encrypt flag chooses the direction: true when storing, false when reading. The key
        // comes from the install configuration.
        return NacosSDK.getEncryptContent(
                dataId,
                content,
                ServerInstallConfigManager.getInstance().getConfigSecretkey(),
                encrypt);
    }

    private boolean containsControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            // isISOControl matches U+0000 to U+001F and U+007F to U+009F, which covers newlines
            // and tabs.
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建 Nacos 响应
     */
    private Object createNacosResponse() {
        JSONObject json = new JSONObject();
        // useNacos=true tells the client that no local file was read or written.
        json.put("useNacos", true);
        json.put("message", MSG_USE_NACOS);
        return HttpResponse.createInstance(json);
    }

    /**
     * 创建成功响应
     */
    private JSONObject createSuccessResponse(String message) {
        JSONObject json = new JSONObject();
        // Success responses always report useNacos=false, since they are only built on the
        // local-config path.
        json.put("useNacos", false);
        json.put("message", message);
        return json;
    }

    /**
     * Holds the final service name together with the raw task rows, which expose "machineId" and
     * "installPath" keys.
     */
    private static final class CurrentTaskTarget {
        private final String serverName;
        private final List<Map<String, Object>> serverInfos;

        private CurrentTaskTarget(String serverName, List<Map<String, Object>> serverInfos) {
            this.serverName = serverName;
            this.serverInfos = serverInfos;
        }

        private String getServerName() {
            return serverName;
        }

        private List<Map<String, Object>> getServerInfos() {
            return serverInfos;
        }
    }

    /**
     * Holds the final service name and the UpServerInfo rows that the update handler checks and
     * writes.
     */
    private static final class ConfigTarget {
        private final String serverName;
        private final List<UpServerInfo> serverInfos;

        private ConfigTarget(String serverName, List<UpServerInfo> serverInfos) {
            this.serverName = serverName;
            this.serverInfos = serverInfos;
        }

        private String getServerName() {
            return serverName;
        }

        private List<UpServerInfo> getServerInfos() {
            return serverInfos;
        }
    }
}
