package weaver.monitor.springSecrity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

import weaver.monitor.MonitorTestBase;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;

class SecurityChainTest extends MonitorTestBase {

    private static final String GENERATE_KEY = "/system/system-setting-console/generateKey";

    @Autowired
    private AuthenticationManager authenticationManager;

    private String token;

    @BeforeAll
    void openSettingConsole() {
        token = login("admin");
        setting(MonitorSettingsName.SYSTEM_SETTING_CONSOLE_ENABLE, "true");
    }

    private JSONObject answer(String path, String token) {
        return JSON.parseObject(post(path, new HashMap<>(), token));
    }

    @Test
    void consoleSwitchJwtFilterAndAllowListsGuardEachRequest() {
        // console switch: a closed console refuses even a signed-in user
        setting(MonitorSettingsName.CMD_CONSOLE_ENABLE, "false");
        assertEquals("cmd控制台已关闭！", answer("/system/cmd-console/getAllAgentIp", token).getString("msg"));
        // JWT filter: a valid token passes, none is turned away by the entry point
        assertEquals(6, answer(GENERATE_KEY, token).getString("key").length());
        assertEquals("请先登录", answer(GENERATE_KEY, null).getString("data"));
        // IP allow-list: while on, an address passes only once it is let through
        setting(MonitorSettingsName.NETWORK_OPEN, "1");
        try {
            assertEquals("网段限制,请开放网段后重试", answer(GENERATE_KEY, token).getString("data"));
            assertEquals(1, jdbcTemplate.update("update monitor_ip_req set status='1' where ip='127.0.0.1'"));
            System.setProperty("networkFlush", "1");
            assertEquals(6, answer(GENERATE_KEY, token).getString("key").length());
        } finally {
            setting(MonitorSettingsName.NETWORK_OPEN, "0");
        }
        // host allow-list: while on, the Host header must contain one of the listed names
        setting(MonitorSettingsName.HOST_LIST, "[\"monitor.example\"]");
        setting(MonitorSettingsName.HOST_STATUS, "1");
        try {
            assertEquals("域名限制，禁止登录", answer(GENERATE_KEY, token).getString("msg"));
            setting(MonitorSettingsName.HOST_LIST, "[\"monitor.example\",\"127.0.0.1\"]");
            assertEquals(6, answer(GENERATE_KEY, token).getString("key").length());
        } finally {
            setting(MonitorSettingsName.HOST_STATUS, "0");
        }
    }

    @Test
    void tokensThatAreForgedUnknownOrOfTheReadonlyUserAreRefused() {
        String expired = "TOKEN已过期,请重新登陆";
        assertEquals(expired, answer(GENERATE_KEY, "not-a-jwt").getString("data"));
        String foreign = Jwts.builder().setSubject("admin").signWith(SignatureAlgorithm.HS256, "another-key".getBytes()).compact();
        assertEquals(expired, answer(GENERATE_KEY, foreign).getString("data"));
        String loggedOut = login("admin");
        System.clearProperty("login:" + loggedOut);
        assertEquals(expired, answer(GENERATE_KEY, loggedOut).getString("data"));

        // the readonly user reaches only the whitelisted requests
        String readonly = login("readonly");
        assertEquals(expired, answer(GENERATE_KEY, readonly).getString("data"));
        assertNull(post("/system/system-setting-console/getMenu.json", new HashMap<>(), readonly));
    }

    @Test
    void aRequestIsHeldBackWhileTheOperationBlockingItRuns() {
        jdbcTemplate.update("insert into monitor_check(id, check_json, memo) values('c1', 'generateKey', '升级')");
        try {
            assertEquals("目前正在进行:升级，请稍后再试", answer(GENERATE_KEY, token).getString("msg"));
        } finally {
            jdbcTemplate.update("delete from monitor_check where id='c1'");
        }
    }

    @Test
    void loginsAreCheckedAgainstMonitorUserWithMd5Passwords() {
        jdbcTemplate.update("insert into monitor_user(id, user_name, pass_word, perms) values('u1', 'ops', ?, 'a, b')", DigestUtils.md5Hex("secret"));
        LoginUser user = (LoginUser) authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("ops", "secret")).getPrincipal();
        assertEquals(Arrays.asList("a", "b"), user.getPermissions());
        assertThrows(BadCredentialsException.class, () -> authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("ops", "wrong")));
        assertThrows(BadCredentialsException.class, () -> authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("nobody", "x")));
        assertTrue(user.isEnabled());
    }
}
