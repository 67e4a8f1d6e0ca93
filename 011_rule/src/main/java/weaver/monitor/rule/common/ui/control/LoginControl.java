package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.JwtUtil;
import weaver.monitor.util.ResponseUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Sign-in: logindo.json checks userName and passWord against monitor_user (MD5, through the
 * monitor's AuthenticationManager), issues the token and keeps the signed-in user under
 * "login:&lt;token&gt;" where JwtAuthenticationTokenFilter reads it; getLoginInfo.json answers
 * the user of the request's token.
 */
public class LoginControl extends BaseControl {
    private static final Logger logger = Logger.getLogger(LoginControl.class);

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("logindo.json".equals(operation)) {
            String userName = String.valueOf(requestBody.get("userName"));
            LoginUser loginUser;
            try {
                Authentication authentication = SpringContextUtil.getBean(AuthenticationManager.class)
                        .authenticate(new UsernamePasswordAuthenticationToken(userName, String.valueOf(requestBody.get("passWord"))));
                loginUser = (LoginUser) authentication.getPrincipal();
            } catch (AuthenticationException e) {
                logger.info("登录失败: " + userName);
                return ResponseUtil.failBaseError("500", "用户名或密码错误");
            }
            String token = JwtUtil.createJWT(loginUser.getUser().getId());
            System.setProperty("login:" + token, JSON.toJSONString(loginUser));
            Map<String, Object> data = new HashMap<>();
            data.put("token", token);
            data.put("userName", loginUser.getUsername());
            return HttpResponse.createInstance(data);
        } else if ("getLoginInfo.json".equals(operation)) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser)) {
                return ResponseUtil.failBaseError("403", "请先登录");
            }
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            Map<String, Object> data = new HashMap<>();
            data.put("userName", loginUser.getUsername());
            data.put("permissions", loginUser.getPermissions());
            return HttpResponse.createInstance(data);
        }
        return null;
    }
}
