package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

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

    /**
     * Runs the rule of rule-ui every two seconds instead of on its production schedule; called
     * from a test class's static block, before the monitor loads the cluster.
     */
    protected static void everyTwoSeconds(String ruleClass) {
        try {
            Path settings = HOME.resolve("rules/rule-ui/rule.properties");
            Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^(" + Pattern.quote(ruleClass) + "\\.cron)=.*$", "$1=*/2 * * * * ?"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void ruleUiLoaded() throws InterruptedException {
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-ui") != null, 60, "rule-ui not loaded");
    }

    protected String signIn(String user, String password) {
        JSONObject answer = post("/cp/logindo.json", Map.of("userName", user, "passWord", password), null);
        return answer.getJSONObject("data") == null ? answer.getString("msg") : answer.getJSONObject("data").getString("token");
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
