package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;

/**
 * The laid-out monitor with rule-ui loaded, and the UI's requests to it over HTTP.
 */
public abstract class UiMonitor extends LaidOutMonitor {

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    protected static void ruleUiLoaded() throws InterruptedException {
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-ui") != null, 60, "rule-ui not loaded");
    }

    /**
     * Posts body as JSON with the token as the UI sends it (header) and as the consoles do (cookie).
     */
    protected JSONObject post(String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.add("token", token);
            headers.add(HttpHeaders.COOKIE, "userToken=" + token);
        }
        String answer = rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.POST,
                new HttpEntity<>(JSON.toJSONString(body), headers), String.class).getBody();
        return JSON.parseObject(answer);
    }
}
