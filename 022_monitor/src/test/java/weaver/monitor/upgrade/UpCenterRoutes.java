package weaver.monitor.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;

/**
 * The upgrade centre's tests: the monitor started on a laid-out home, its routes
 * /cp/emonitorUp_&lt;module&gt;_&lt;method&gt;.json signed in, and 022's classes as the rule-ui cluster loaded them.
 */
abstract class UpCenterRoutes extends LaidOutMonitor {

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    protected String token;

    protected JSONObject upcenter(String method, Object body) throws Exception {
        return route("upcenter", method, body);
    }

    protected JSONObject route(String module, String method, Object body) throws Exception {
        if (token == null) {
            await(() -> RuleRecorder.getInstance().getLatestRule("rule-ui") != null, 60, "rule-ui not loaded");
            token = post("/cp/logindo.json", Map.of("userName", "admin", "passWord", "Monitor@2026")).getJSONObject("data").getString("token");
        }
        return post("/cp/emonitorUp_" + module + "_" + method + ".json", body);
    }

    /**
     * A static method (or, with a receiver, an instance method) of the loaded rule-ui classes, found by
     * name, number of arguments and the first one's type.
     */
    protected static Object invoke(String className, Object receiver, String method, Object... args) throws Exception {
        Class<?> type = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(className);
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && (args.length == 0 || args[0] == null || org.springframework.util.ClassUtils.isAssignableValue(m.getParameterTypes()[0], args[0]))) {
                m.setAccessible(true);
                return m.invoke(receiver, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /**
     * A package uploaded to the task; its pgCode.
     */
    protected String upload(String taskId, String name, byte[] content) throws Exception {
        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("taskId", taskId);
        upload.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        JSONObject uploaded = upcenter("uploadPackage", upload);
        assertEquals(1, uploaded.getIntValue("status"), uploaded.toJSONString());
        return uploaded.getString("pgCode");
    }

    protected static Object create(String className) throws Exception {
        return RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(className).getDeclaredConstructor().newInstance();
    }

    protected JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(body instanceof MultiValueMap ? MediaType.MULTIPART_FORM_DATA : MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.add("token", token);
        }
        return JSON.parseObject(rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.POST,
                new HttpEntity<>(body instanceof MultiValueMap ? body : JSON.toJSONString(body), headers), String.class).getBody());
    }


    /**
     * Uploads a package (fileName, content) to the started task and chooses it; its pgCode.
     */
    protected String uploadAndChoose(String taskId, String fileName, byte[] content) throws Exception {
        String pgCode = upload(taskId, fileName, content);
        assertEquals(1, upcenter("weaverPackageUpNext", Map.of("taskId", taskId, "pgCodes", pgCode)).getIntValue("status"));
        return pgCode;
    }

    /**
     * Moves the task from one step to another as the loaded TaskManager does.
     */
    protected static void changeStatus(String taskId, String from, String to) throws Exception {
        ClassLoader ruleUi = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
        Class<? extends Enum> status = ruleUi.loadClass("weaver.monitor.upgrade.entity.Status").asSubclass(Enum.class);
        ruleUi.loadClass("weaver.monitor.upgrade.microup.TaskManager").getMethod("changeStatus", String.class, status, status)
                .invoke(null, taskId, Enum.valueOf(status, from), Enum.valueOf(status, to));
    }
}
