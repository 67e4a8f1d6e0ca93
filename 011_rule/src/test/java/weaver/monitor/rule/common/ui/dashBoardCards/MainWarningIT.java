package weaver.monitor.rule.common.ui.dashBoardCards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.websocket.Session;

import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.UiMonitor;

/**
 * MainWarningSocketRule pushes the last minute's high warnings to the page the signed-in
 * user registered, with its checks: without a licence (none is made) the licence warning.
 */
class MainWarningIT extends UiMonitor {

    static {
        everyTwoSeconds("weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule");
    }

    @Test
    void theLastMinutesHighWarningsAndTheLicenceCheckReachTheRegisteredPage() throws Exception {
        ruleUiLoaded();
        long now = System.currentTimeMillis();
        int high = 1;
        int low = 3; // the marks of WarnLevel (rule-base)
        String insert = "insert into warning_message(id, ip, title, msg_type, time, level) values(?, '10.0.0.5', ?, 'opt', ?, ?)";
        jdbcTemplate.update(insert, "w1", "磁盘将满", new Date(now), high);
        jdbcTemplate.update(insert, "w2", "五分钟前的告警", new Date(now - 300_000), high);
        jdbcTemplate.update(insert, "w3", "低级告警", new Date(now), low);

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = openPage("main-page", received);
        try {
            assertEquals(true, post("/cp/createWarningSocket.json", Map.of("targetPage", "main-page"), signIn("admin", "Monitor@2026")).getBoolean("data"));
            String pushed = received.poll(30, TimeUnit.SECONDS);
            assertNotNull(pushed, "nothing pushed");
            JSONArray warnings = JSON.parseArray(pushed);
            String descriptions = warnings.stream().map(w -> ((Map<?, ?>) w).get("EVENT_DESC") + "").collect(Collectors.joining("|"));
            assertTrue(descriptions.contains("磁盘将满"), descriptions);
            assertTrue(!descriptions.contains("五分钟前的告警") && !descriptions.contains("低级告警"), descriptions);
            assertTrue(descriptions.contains("未获取到License信息，请确认License已提交"), descriptions);
        } finally {
            session.close();
        }
    }
}
