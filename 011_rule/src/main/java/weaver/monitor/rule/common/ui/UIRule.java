package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.ResponseUtil;

/**
 * The UI rule of rule-ui: UIController hands it the /cp/**, /cg/**, /cd/** and /sapi/** requests.
 * The operation is the URL's last part (/cp/logindo.json, /sapi/bs/acquireAllServiceAPI.json,
 * /cp/emonitorUp_uptools_showUpMaintenancePage.json); the controls of the cluster are asked in turn
 * and the first that serves the operation answers; one served without an answer answers nothing.
 */
public class UIRule implements UIExecutable {

    private static final Logger logger = Logger.getLogger(UIRule.class);

    /**
     * The controls of rule-ui (011_rule and 022_monitor); one not in the cluster's jars is skipped.
     */
    private static final String[] CONTROLS = {
            "weaver.monitor.rule.common.ui.control.LoginControl",
            "weaver.monitor.rule.common.ui.control.MainWarningControl",
            "weaver.monitor.rule.common.ui.control.SetingControl",
            "weaver.monitor.rule.common.ui.control.I18nControl",
            "weaver.monitor.rule.common.ui.control.ExtConfigController",
            "weaver.monitor.rule.common.ui.control.ContainerController",
            "weaver.monitor.rule.common.ui.control.XcContainerControl",
            "weaver.monitor.rule.common.ui.control.SystemBakupController",
            "weaver.monitor.rule.common.ui.control.MonitorAgentControl",
            "weaver.monitor.rule.common.ui.control.ResourceCenterControl",
            "weaver.monitor.rule.common.ui.control.ServerInspectionControl",
            "weaver.monitor.rule.common.ui.control.ServiceOPControl",
            "weaver.monitor.rule.common.ui.control.ToolControl",
            "weaver.monitor.rule.common.ui.systemMigration.control.MigrationControl",
            "weaver.monitor.rule.api.Util.MonitorMsgFroAPI",
            "weaver.monitor.upgrade.UpCenterControl"
    };

    /**
     * The operations the controls serve without an answer (startMovePath.json only when it fails).
     */
    private static final Set<String> ANSWERLESS = Set.of("restorePackPrcocess.json", "bakAndClearBasicData.json",
            "migrationTotalEntry.json", "testFixNacosProperties.json", "fixInstallAround.json", "testImportData.json",
            "startMovePath.json", "testContainerServerInfoHelper.json", "preCheck.json", "tools_collector.json");

    private volatile List<BaseControl> controls;

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public Object handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String uri = request.getRequestURI();
        String operation = uri.substring(uri.lastIndexOf('/') + 1);
        Map<String, Object> requestBody = requestBody(request);
        MultipartHttpServletRequest multipart = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (multipart != null) {
            // an upload's files reach the controls as request attributes, as the robot's controller hands them on
            multipart.getFileMap().forEach(request::setAttribute);
        }
        for (BaseControl control : controls()) {
            Object answer = control.doPost(operation, request, response, requestBody);
            if (answer != null || response.isCommitted()) {
                // a download the control wrote itself gets no JSON after it
                return response.isCommitted() ? null : answer;
            }
        }
        if (ANSWERLESS.contains(operation)) {
            // served, its work ran, with no answer
            return null;
        }
        return ResponseUtil.failBaseError("404", "未知的请求: " + operation);
    }

    /**
     * The request's parameters, with the fields of a JSON body over them.
     */
    private static Map<String, Object> requestBody(HttpServletRequest request) throws Exception {
        Map<String, Object> body = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> body.put(name, values.length == 1 ? values[0] : values));
        String contentType = request.getContentType();
        if (contentType != null && contentType.contains("json")) {
            String text = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(text)) {
                JSONObject json = JSON.parseObject(text);
                if (json != null) {
                    body.putAll(json);
                }
            }
        }
        return body;
    }

    private List<BaseControl> controls() {
        if (controls == null) {
            synchronized (this) {
                if (controls == null) {
                    List<BaseControl> found = new ArrayList<>();
                    for (String name : CONTROLS) {
                        try {
                            found.add((BaseControl) Class.forName(name, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance());
                        } catch (ClassNotFoundException e) {
                            logger.info("界面控制类不在规则包中: " + name);
                        } catch (Exception | LinkageError e) {
                            logger.error("界面控制类创建失败: " + name, e);
                        }
                    }
                    controls = found;
                }
            }
        }
        return controls;
    }
}
