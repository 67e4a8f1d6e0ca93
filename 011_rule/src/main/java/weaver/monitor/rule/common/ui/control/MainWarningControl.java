package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule;

/**
 * The dashboard's main warnings: createWarningSocket.json registers the page (targetPage, the
 * page of its /imserver/{page} websocket) of the signed-in user for MainWarningSocketRule's pushes.
 */
public class MainWarningControl extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("createWarningSocket.json".equals(operation)) {
            MainWarningSocketRule.addTargetPage(String.valueOf(requestBody.get("targetPage")));
            return HttpResponse.createInstance(true);
        }
        return null;
    }
}
