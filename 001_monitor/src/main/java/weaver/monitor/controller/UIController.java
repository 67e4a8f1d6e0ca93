package weaver.monitor.controller;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.ResponseUtil;

/**
 * The UI's requests, answered by the loaded UI rule of highest priority, and the state of the
 * monitor the UI rules look at: whether rules are being loaded, and whether the monitor is
 * shutting down.
 */
@Controller
public class UIController {

    public static volatile boolean isLoadingRules = false;

    public static volatile boolean isShutDown = false;

    @ResponseBody
    @RequestMapping({"/cp/**", "/cg/**", "/cd/**", "/sapi/**"})
    public Object ui(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (isShutDown) {
            return ResponseUtil.failBaseError("503", "运维平台维护中，请稍后再试");
        }
        UIExecutable rule = RuleRecorder.getInstance().getHighPriorityUIRule();
        if (rule == null) {
            return ResponseUtil.failBaseError("503", isLoadingRules ? "规则加载中，请稍后再试" : "界面规则未加载");
        }
        return rule.handle(request, response);
    }

    @PreDestroy
    public void shutdown() {
        isShutDown = true;
    }
}
