package weaver.monitor;

import com.alibaba.fastjson.JSON;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Base64;
import java.util.Collections;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.JwtUtil;

/**
 * The tests' sign-in; no monitor home of its own, so any test base may use it.
 */
public final class TestLogin {

    private TestLogin() {
    }

    /**
     * A token of a signed-in user, signed with the monitor's key, as the login handlers leave it.
     */
    public static String login(String userName) {
        String key = SystemSetting.getProperty(JwtUtil.JWT_KEY_SETTING);
        if (key == null) {
            try {
                JwtUtil.parseJWT("none"); // makes the key
            } catch (Exception expected) {
                key = SystemSetting.getProperty(JwtUtil.JWT_KEY_SETTING);
            }
        }
        String token = Jwts.builder().setSubject(userName).setId(String.valueOf(System.nanoTime()))
                .signWith(SignatureAlgorithm.HS256, Base64.getDecoder().decode(key)).compact();
        MonitorUser user = new MonitorUser("id-" + userName, userName, null, null);
        System.setProperty("login:" + token, JSON.toJSONString(new LoginUser(user, Collections.emptyList())));
        return token;
    }
}
