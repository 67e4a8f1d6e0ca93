package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.manager.MonitorSettingManager;

/**
 * The seed user signs in over HTTP through rule-ui's UI rule, reaches a control and a
 * /system/ console with the token; a wrong password is refused; readonly reads and does not write.
 */
class SignInIT extends UiMonitor {

    @Test
    void theSeedUserSignsInAndReachesAControlAndAConsole() throws Exception {
        ruleUiLoaded();
        assertEquals("用户名或密码错误", signIn("admin", "wrong"));
        String token = signIn("admin", "Monitor@2026");
        assertEquals("admin", post("/cp/getLoginInfo.json", Map.of(), token).getJSONObject("data").getString("userName"));
        assertTrue(MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.SYSTEM_SETTING_CONSOLE_ENABLE, "true"));
        assertEquals(6, post("/system/system-setting-console/generateKey", Map.of(), token).getString("key").length());
        // an operation no control serves
        assertEquals("404", post("/cp/noSuchOperation.json", Map.of(), token).getString("code"));

        jdbcTemplate.update("insert into monitor_user(id, user_name, pass_word, perms) values('ro', 'readonly', ?, '')", DigestUtils.md5Hex("ro-pass"));
        String readonly = signIn("readonly", "ro-pass");
        // a reading request passes the filter to the UI rule, a writing one is turned back
        assertEquals(true, post("/cp/createWarningSocket.json", Map.of("targetPage", "ro-page"), readonly).getBoolean("data"));
        assertEquals("TOKEN已过期,请重新登陆", post("/cp/updateSetting.json", Map.of(), readonly).getString("data"));
    }
}
