/*
 * A once-per-request servlet filter that runs a request through a fixed series of gates. In order,
 * it checks the client IP against a cached table of known addresses, then an optional Host
 * allow-list, then whether the requested /system console is enabled, then token authentication. A
 * token is accepted only if a LoginUser JSON is stored in the system property "login:"+token. On
 * success it fills the Spring SecurityContext and userNameCache, blocks URLs that match an active
 * MonitorCheck, and limits the "readonly" user to a fixed set of URL fragments before continuing
 * the chain. Each refusal writes a JSON HttpResponse through printContent and returns without
 * calling the chain. Requests without a usable token go straight down the chain.
 */
package weaver.monitor.springSecrity.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.filter.OncePerRequestFilter;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.MonitorCheck;
import weaver.monitor.rule.common.entity.MonitorIpReq;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.JwtUtil;
import weaver.monitor.util.ResponseUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    private static Logger logger = Logger.getLogger(JwtAuthenticationTokenFilter.class);

    /**
     * Both mappers are fetched from the Spring context when the filter is constructed, so the
     * context must already supply them by then.
     */
    private MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);
    private MonitorIpReqMapper monitorIpReqMapper = SpringContextUtil.getBean(MonitorIpReqMapper.class);
    /**
     * One cached IP list is shared by every request this filter instance handles. It is replaced
     * on reload and appended to when a new IP is recorded.
     */
    private List<MonitorIpReq> monitorIpReqs = new ArrayList<>();

    /**
     * Static and inheritable: holds the authenticated username for the request thread and any
     * child threads it starts. It is set only after successful authentication.
     */
    public static InheritableThreadLocal<String> userNameCache = new InheritableThreadLocal<>();

    /**
     * Returned by systemPageAuthorization in place of a token; it means a response has already
     * been written and the chain must stop.
     */
    private static final String SYSTEM_PAGE_FORBIDDEN = "__SYSTEM_PAGE_FORBIDDEN__";

    /**
     * Each row holds a URI prefix, the menu name used in the refusal message, and a
     * MonitorSettingsName constant name. Rows are tried in order and the first match wins, so the
     * bare "/system" row must stay last or it would shadow the specific consoles.
     */
    private static final String[][] SYSTEM_PAGE_MAPPINGS = {
            {"/system/h2-console",             "h2",             "H2_CONSOLE_ENABLE"},
            {"/system/cmd-console",            "cmd",            "CMD_CONSOLE_ENABLE"},
            {"/system/base-data-console",      "base-data",      "BASE_DATA_CONSOLE_ENABLE"},
            {"/system/system-setting-console", "system-setting", "SYSTEM_SETTING_CONSOLE_ENABLE"},
            {"/system",                        "main",           "CONSOLE_ENABLE"}
    };

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token = request.getHeader("token");
        String ipAddress = request.getRemoteAddr();
        String networkFlush = System.getProperty("networkFlush");
        // Reloads when the cache is empty or the networkFlush property is "1", then resets the
        // flag, so one flagged request triggers one reload. If the query fails, the cache becomes
        // an empty list and the next request retries.
        if (CollectionUtils.isEmpty(monitorIpReqs) || "1".equals(networkFlush)) {
            List<MonitorIpReq> monitorIpReqss = new ArrayList<>();
            try {
                monitorIpReqss = monitorIpReqMapper.selectList(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.setProperty("networkFlush", "0");
            monitorIpReqs = monitorIpReqss;
        }
        List<String> collect = new ArrayList<>();
        try {
            collect = monitorIpReqs.stream().map(MonitorIpReq::getIp).collect(Collectors.toList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The system property wins; otherwise the stored networkOpen setting is used, and a failed
        // read counts as "0" (restriction off).
        String networkOpen = System.getProperty("networkOpen");
        if (StringUtils.isEmpty(networkOpen)) {
            try {
                networkOpen = MonitorSettingManager.getInstance().getSetting("networkOpen");
            } catch (Exception e) {
                networkOpen = "0";
            }
        }
        // With restriction on, an unknown IP is recorded with status "0" and refused. A known IP
        // is refused unless its record's status is "1", so access depends on that record being set
        // to "1".
        if ("1".equals(networkOpen)) {
            if (!collect.contains(ipAddress)) {
                try {
                    monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ipAddress).status("0").build());
                } catch (Exception e) {
                }
                HttpResponse<String> instance = HttpResponse.createInstance("网段限制,请开放网段后重试", "403");
                String content = JSON.toJSONString(instance);
                printContent(response, content);
                return;
            } else {
                for (MonitorIpReq monitorIpReq : monitorIpReqs) {
                    if (monitorIpReq.getIp().equals(ipAddress) && !"1".equals(monitorIpReq.getStatus())) {
                        HttpResponse<String> instance = HttpResponse.createInstance("网段限制,请开放网段后重试", "403");
                        String content = JSON.toJSONString(instance);
                        printContent(response, content);
                        return;
                    }
                }
            }
        }
        // With restriction off, a new IP is still recorded with status "0" in the table and in the
        // cache, so later requests from it skip the insert. Insert failures are ignored.
        if (!collect.contains(ipAddress)) {
            try {
                monitorIpReqMapper.insert(MonitorIpReq.builder().ip(ipAddress).status("0").build());
            } catch (Exception e) {
            }
            monitorIpReqs.add(MonitorIpReq.builder().ip(ipAddress).status("0").build());
        }


        String domain = request.getHeader("Host");
        System.out.println("访问域名或ip: " + domain);
        String hostOpen = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_STATUS);
        if (!StringUtils.isEmpty(hostOpen) && "1".equals(hostOpen)) {
            String hostList = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.HOST_LIST);
            List LIST = new ArrayList();
            if (!StringUtils.isEmpty(hostList)) {
                LIST = JSONObject.parseObject(hostList, List.class);
                Boolean pass = false;
                for (Object o : LIST) {
                    String str = (String) o;
                    //任意一个匹配即可通过
                    if (domain.contains(str)) {
                        pass = true;
                    }
                }
                if (!pass) {
                    HttpResponse<String> instance = ResponseUtil.failBaseError("500", "域名限制，禁止登录");
                    String content = JSON.toJSONString(instance);
                    printContent(response, content);
                    return;
                }
            }
        }

        String method = request.getMethod();
        // GET requests take the token from the query string instead of the header; if the
        // parameter is absent, the token becomes null.
        if ("GET".equals(method)) {
            token = request.getParameter("token");
        }
        // For /system pages, this may replace the token with the userToken cookie, or return the
        // sentinel after writing a 403 body.
        token = systemPageAuthorization(request, response, token);
        if (SYSTEM_PAGE_FORBIDDEN.equals(token)) {
            return;
        }
        // Blank values and the literal strings "null" and "undefined" are treated as no token, so
        // such requests reach the chain unauthenticated.
        if (org.springframework.util.StringUtils.hasText(token) && !"null".equals(token) && !"undefined".equals(token)) {
            Claims claims;
            try {
                // Any parse failure gets the same token-expired body as a missing session.
                claims = JwtUtil.parseJWT(token);
                claims.getSubject();
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("token解析失败");
                printJson(response);
                return;
            }
            //从系统属性中获取用户信息
            String loginUserStr = System.getProperty("login:" + token);
            //如果获取不到,说明登录过期,提示重新登录
            if (org.springframework.util.StringUtils.isEmpty(loginUserStr)) {
                // A valid signature is not enough: the token must also have a stored LoginUser
                // JSON, and an empty property counts as an expired login.
                logger.info("token用户信息获取失败");
                printJson(response);
                return;
            } else {
                LoginUser loginUser = JSONObject.parseObject(loginUserStr, LoginUser.class);
                if (Objects.isNull(loginUser)) {
                    logger.info("token转化失败");
                    printJson(response);
                    return;
                }
                //存入SecurityContextHolder
                UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(loginUser, null, null);
                // The three-argument constructor yields a token marked authenticated, with no
                // authorities. userNameCache gets the name Spring derives from the LoginUser
                // principal.
                SecurityContextHolder.getContext().setAuthentication(authenticationToken);
                userNameCache.set(authenticationToken.getName());
                // Takes the last path segment of the URL; ".../backup.json" gives "backup.json".
                // Any MonitorCheck whose check_json equals it blocks the request, quoting the
                // first row's memo.
                String[] split = request.getRequestURL().toString().split("/");
                Map<String, Object> map = new HashMap<>();
                map.put("check_json", split[split.length - 1]);
                List<MonitorCheck> monitorChecks = monitorCheckMapper.selectByMap(map);
                if (!CollectionUtils.isEmpty(monitorChecks)) {
                    HttpResponse<String> instance = ResponseUtil.failBaseError("500", "目前正在进行:" + monitorChecks.get(0).getMemo() + "，请稍后再试");
                    String content = JSON.toJSONString(instance);
                    printContent(response, content);
                    return;
                }
                //只读账号权限检查
                if ("readonly".equals(loginUser.getUser().getUserName())
                        && !request.getRequestURL().toString().contains("checkInstalled.json")
                        && !request.getRequestURL().toString().contains("isContainerEnv.json")
                        && !request.getRequestURL().toString().contains("isContainer.json")
                        && !request.getRequestURL().toString().contains("getMonitorList.json")
                        && !request.getRequestURL().toString().contains("checkBackupSetting.json")
                        && !request.getRequestURL().toString().contains("createLog.json")
                        && !request.getRequestURL().toString().contains("checkCreateLog.json")
                        && !request.getRequestURL().toString().contains("getLicenseCodeByService.json")
                        && !request.getRequestURL().toString().contains("getE10Version.json")
                        && !request.getRequestURL().toString().contains("getOtherStepNew.json")
                        && !request.getRequestURL().toString().contains("createWarningSocket.json")
                        && !request.getRequestURL().toString().contains("getMachineList.json")
                        && !request.getRequestURL().toString().contains("commonDetect.json")
                        && !request.getRequestURL().toString().contains("checkDeploy.json")
                        && !request.getRequestURL().toString().contains("env-tag-query.json")
                        && !request.getRequestURL().toString().contains("getDockerStatus.json")
                        && !request.getRequestURL().toString().contains("getMenu.json")
                        && !request.getRequestURL().toString().contains("reSetPass.json")
                        && !request.getRequestURL().toString().contains("hookRsaPub.json")

                        && !request.getRequestURL().toString().contains("needMidLicense.json")
                        && !request.getRequestURL().toString().contains("emonitorUp_upcenter_getEnvType")
                        && !request.getRequestURL().toString().contains("emonitorUp_upcenter_checkNeedUpgradeAfterInstall.json")
                        && !request.getRequestURL().toString().contains("showOtherMenu.json")
                        && !request.getRequestURL().toString().contains("getActiveDashBoardLayout.json")
                        && !request.getRequestURL().toString().contains("downloadFile")
                        && !request.getRequestURL().toString().contains("strongPassword.json")

                ) {
                    // A readonly user whose full URL contains none of the fragments listed above
                    // is refused with the same token-expired body as a bad token. Each match is a
                    // plain substring test anywhere in the URL.
                    printJson(response);
                    return;
                }
                // This return keeps the request from reaching the second doFilter below, which
                // would run the chain twice.
                filterChain.doFilter(request, response);
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    /**
     * Leaves the token untouched for URIs outside /system. Because "/system" is itself a prefix
     * row, any URI starting with it maps to some menu, including "/systemx", which maps to "main".
     * The mapped setting must equal "true", ignoring case and surrounding spaces; null or anything
     * else writes a 403 body and returns the sentinel. When the page is enabled, a userToken
     * cookie, if present, replaces the header or query token.
     */
    private static String systemPageAuthorization(HttpServletRequest request, HttpServletResponse response, String token) {
        String uri = request.getRequestURI();
        if (!uri.startsWith("/system")) {
            return token;
        }
        String menu = null;
        MonitorSettingManager.MonitorSettingsName settingsName = null;
        for (String[] mapping : SYSTEM_PAGE_MAPPINGS) {
            if (uri.startsWith(mapping[0])) {
                menu = mapping[1];
                settingsName = MonitorSettingManager.MonitorSettingsName.valueOf(mapping[2]);
                break;
            }
        }
        if (menu == null) {
            return token;
        }
        String settingValue = MonitorSettingManager.getInstance().getSetting(settingsName);
        String menuEnable = settingValue == null ? null : settingValue.trim();
        if (!StringUtils.equalsIgnoreCase(menuEnable, "true")) {
            HttpResponse<String> instance = ResponseUtil.failBaseError("403", menu + "控制台已关闭！");
            String content = JSON.toJSONString(instance);
            printContent(response, content);
            return SYSTEM_PAGE_FORBIDDEN;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("userToken".equals(cookie.getName())) {
                    token = cookie.getValue();
                    break;
                }
            }
        }
        return token;
    }

    /**
     * Shared refusal body for token, session and readonly failures.
     */
    private static void printJson(HttpServletResponse response) {
        HttpResponse<String> instance = HttpResponse.createInstance("TOKEN已过期,请重新登陆", "403");
        String content = JSON.toJSONString(instance);
        printContent(response, content);
    }

    /**
     * reset() clears any headers and buffered body already set, and it throws if the response is
     * already committed; that exception is caught and printed. No HTTP status is set here, so the
     * "403" or "500" code travels only inside the JSON body.
     */
    private static void printContent(HttpServletResponse response, String content) {
        try {
            response.reset();
            response.setContentType("application/json");
            response.setHeader("Cache-Control", "no-store");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pw = response.getWriter();
            pw.write(content);
            pw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
