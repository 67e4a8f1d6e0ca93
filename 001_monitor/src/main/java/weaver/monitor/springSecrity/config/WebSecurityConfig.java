/*
 * Sets up Spring Security for a stateless, token-based web app. Password checks go through the
 * authentication manager, which pairs UserDetailsServiceImpl with the MD5PasswordEncoder bean.
 * Static assets and a few other paths skip the filter chain entirely. A fixed list of endpoints
 * and all OPTIONS requests are open to anonymous callers, and everything else needs
 * authentication. jwtAuthenticationTokenFilter authenticates each request, and the injected entry
 * point and access-denied handler shape the error responses.
 */
package weaver.monitor.springSecrity.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;

import weaver.monitor.springSecrity.UserDetailsServiceImpl;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * The token filter, placed into the chain in configure(HttpSecurity); it is the only source of
     * authentication here because no session is kept between requests.
     */
    @Autowired()
    JwtAuthenticationTokenFilter jwtAuthenticationTokenFilter;

    @Autowired
    private AuthenticationEntryPoint authenticationEntryPoint;

    @Autowired
    private UserDetailsServiceImpl userDetailsService;

    @Autowired
    private AccessDeniedHandler accessDeniedHandler;

    /**
     * Used by configure(AuthenticationManagerBuilder) to compare submitted passwords with those
     * returned by UserDetailsServiceImpl.
     */
    @Bean
    public PasswordEncoder passwordEncoder(){
        return new MD5PasswordEncoder();
    }

    @Bean
    public HttpFirewall allowUrlEncodedSlashHttpFirewall(){
        DefaultHttpFirewall firewall = new DefaultHttpFirewall();
        // Lets URLs containing an encoded slash (%2F) through instead of rejecting them at the
        // firewall.
        firewall.setAllowUrlEncodedSlash(true);
        return firewall;
    }
    @Bean
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
      return new BCryptPasswordEncoder();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Inside a @Configuration class, calling passwordEncoder() here returns the registered
        // singleton bean rather than a fresh instance.
        auth.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder());
    }
    @Override
    public void configure(WebSecurity web) throws Exception {
        super.configure(web);
        // Installs the relaxed firewall for every request; without it, the default firewall's
        // stricter checks apply.
        web.httpFirewall(allowUrlEncodedSlashHttpFirewall());
        // Ignored paths bypass the whole filter chain, so no token is read and no access rule
        // runs. For /build/, any later occurrence of "map" or "DS_Store" blocks the ignore, so
        // /build/app.js is ignored but /build/sitemap.js is not. For /static/, only a ".map" or
        // ".DS_Store" ending blocks it, so /static/a.css is ignored but /static/a.css.map goes
        // through the chain and needs authentication.
        web.ignoring()
                .antMatchers("favicon.ico", "/druid/**", "/captcha**", "/imserver/**","/websocket/**") // 设置拦截忽略文件夹
                .regexMatchers("/build/(?!.*(map|DS_Store)).*") // 针对build文件夹的正则匹配忽略
                .regexMatchers("/static/(?!.*\\.(map|DS_Store)$).*");
    }

    /**
     * Matchers are checked in declaration order and the first match wins, so anyRequest() must
     * stay last. STATELESS means no HttpSession is created or used, so every request must carry
     * its own token.
     */
    protected void configure(HttpSecurity http) throws Exception {
        http
            // cors 配置
            .cors().and()
            // csrf关闭
            .csrf().disable()
            // 允许页面被嵌入框架
            .headers().frameOptions().disable()
            .and()
            .sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .authorizeRequests()
            // 不需要认证就可以匿名访问
            .antMatchers("/cp/logindo.json", "/cp/testLogin.json", "/cp/getLoginInfo.json","/cp/hookNonce.json","/cp/hookRsaPub.json",
                    "/cp/getI18nJson.json", "/cp/systemOut.json", "/cp/monitorMenu.json", "/cp/getLicenseInfoList.json",
                    "/cp/uploadMidLicense.json", "/cp/pushMidLicense.json", "/cg/updateAllLogManagerMsg.json", "/cg/initServerLog.json","/h2-console**", "/index.html", "/", "/cp/commonDetect.json",
                        "/cp/initPass.json","/cp/relogin.json",
                    "/allRules","/pid","/sapi/bs/licenseCodeForSecurity.json","/sapi/bs/licenseStarted.json","/sapi/bs/acquireMachineServiceMsg.json","/sapi/bs/acquireAllServiceAPI.json","/sapi/bs/acquireServiceByNameAPI.json",

                    "/cp/getMonitorIp.json" , "/cp/searchServer.json"  , "/cp/createLog.json"          ,"/cp/serverNamesBrowser.json"  ,"/cp/searchApplog.json","/cp/ipBrowser.json","/cp/searchApplog.json","/cp/getServerLogList.json",
                    "/cp/getAllLogManagerMsg.json","/cp/main_appLog.json",

                    "/cp/checkHasSetPaw.json","/cp/getUIMonitorUrl.json","/cp/checkHasSetIp.json","/cp/performance_performanceApps.json",
                    "/cp/performance_log_list.json","/cp/performance_log_info.json","/cp/resourceReport.json","/cp/compareVersion.json","/cg/initFileBeat.json","/cp/getInitView.json",
                    "/cp/getImageUrl.json","/cp/secretVerify.json","/monitor/health","/fileProxy/centos7/**","/cp/syncNginxStaticFiles.json",

                    "/cp/pluginStatusCheck.json","/cp/nacosIpPortCheckGet.json","/cp/pushWarnMessage.json",

                    "/cp/readConfig.json","/cp/updatedConfig.json","/cp/emonitorUp_uptools_showUpMaintenancePage.json",
                    "/cp/env-tag-query.json")
            .permitAll()
            // option请求默认放行
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            // 除上面外的所有其他请求全部需要验证
            .anyRequest().authenticated();
            // Running the token filter before UsernamePasswordAuthenticationFilter fills the
            // security context before the authorization rules are checked.
            http.addFilterBefore(jwtAuthenticationTokenFilter, UsernamePasswordAuthenticationFilter.class);
            // The entry point handles requests that have no valid authentication; the
            // access-denied handler handles authenticated callers who are refused.
            http.exceptionHandling().authenticationEntryPoint(authenticationEntryPoint).accessDeniedHandler(accessDeniedHandler);


    }
    /**
     * 将 AuthenticationManager 暴露为 Bean，以便注入
     */
    @Bean
    @Override
    public AuthenticationManager authenticationManagerBean() throws Exception {
        // Exposes the manager built from configure(AuthenticationManagerBuilder) so other beans
        // can inject it.
        return super.authenticationManagerBean();
    }

}
