/*
 * Routes POST operations for container generation to a new XcContainerService, matching the
 * operation name exactly and passing the request body through where the service needs it. Each
 * request gets its own service instance.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.XcContainerService;

public class XcContainerControl extends BaseControl {

    private static final Logger log = LoggerFactory.getLogger(XcContainerControl.class);

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Created per call, so no service state carries over from one request to the next.
        XcContainerService xcContainerService = new XcContainerService();
        if ("containerGenerate.json".equals(operation)) {
            return xcContainerService.containerGenerate(requestBody);
        } else if ("containerGeneratedFiles.json".equals(operation)) {
            return xcContainerService.containerGeneratedFiles();
        } else if ("containerDownload.json".equals(operation)) {
            return xcContainerService.containerDownload(requestBody);
        }
        // Any operation name other than the three exact matches returns null.
        return null;
    }
}
