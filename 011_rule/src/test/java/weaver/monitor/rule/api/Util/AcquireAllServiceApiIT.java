package weaver.monitor.rule.api.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;
import weaver.monitor.util.IPUtil;

/**
 * Over HTTP from the monitor's start: /sapi/bs/acquireAllServiceAPI.json (no
 * sign-in) hands each ID to its group: the migration tools, the quick operations, the licence
 * push (which stays behind the licence), the data pushes of the ID set, and refuses a missing ID.
 */
class AcquireAllServiceApiIT extends UiMonitor {

    private JSONObject api(Map<String, Object> body) {
        return post("/sapi/bs/acquireAllServiceAPI.json", body, null);
    }

    @Test
    void eachIdGoesToItsGroup() throws Exception {
        ruleUiLoaded();
        JSONObject refused = api(Map.of("ID", "no-such-id"));
        assertEquals("false", refused.getString("success"));
        assertEquals("未传入正确参数", refused.getString("message"));

        assertEquals(IPUtil.getInnerIps(), api(Map.of("ID", "tetete")).getJSONArray("data").toJavaList(String.class));
        assertTrue(api(Map.of("ID", "insertClusterNodeChange")).getJSONObject("data").getString("0").endsWith("全系统迁移"));
        JSONObject quick = api(Map.of("ID", "migratequick", "type", "status")).getJSONObject("data");
        assertEquals("没有迁移记录", quick.getString("msg"));
        assertTrue(api(Map.of("ID", "xcquick", "type", "localShell", "arg01", "echo it-quick")).getString("data").contains("it-quick"));

        // no licence is made here: the special-mark push reports it did not go
        assertEquals("专项标识推送完成,推送结果:false", api(Map.of("ID", "zxbsPush")).getString("data"));

        // the cloud store's refresh writes the ecode services' data for it
        assertEquals("调用刷新完成", api(Map.of("ID", "1fc0807dae5e4f15ba3471a11198506a")).getString("data"));
        assertTrue(Files.exists(HOME.resolve("app/data/api/ecode.json")));
    }
}
