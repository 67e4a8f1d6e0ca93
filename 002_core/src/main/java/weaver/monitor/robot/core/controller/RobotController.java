/*
 * Exposes the robot's HTTP endpoints: a plugin dispatch entry that decrypts a plugin ID and hands
 * the request JSON to a plugin held by LoaderRobotClassLoaderContainer, a package upload delegated
 * to RobotService, and version, health and netty-flag queries. register returns its map, or a
 * failed(...) result, for the framework to render. The other handlers write their own JSON body
 * through sendMsg and return null, so the body is already written and closed when they end.
 */
package weaver.monitor.robot.core.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.service.RobotService;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilJson;
import weaver.monitor.robot.core.util.UtilProperties;

@Controller
public class RobotController extends BaseController {

    @Autowired
    private RobotService robotService;


    /**
     * Reads the body as JSON via getRequestJsonObject; the pluginId field arrives AES-encrypted
     * and is decrypted with the salt from the weaver.monitor.robot.salt property before it is used
     * as a lookup key.
     */
    @PostMapping("robot")
    public Object register(HttpServletRequest request, HttpServletResponse response)throws Throwable {

        response.setHeader("Content-type", "text/html;charset=UTF-8");
        JSONObject jsonObject = getRequestJsonObject(request);
        if (null == jsonObject) {
            return failed("request is null error");
        } else {
            //获取插件ID
            String pluginId = jsonObject.getString("pluginId");
            //加密盐
            String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
            // A decrypt failure ends the call with a failed result instead of propagating, so an
            // undecryptable ID never reaches the container.
            try {
                pluginId = AESCoder.decrypt(pluginId, salt);
            } catch (Exception e) {
                logger.error("AESCoder.decrypt pluginId error ", e);
                return failed("AESCoder.decrypt pluginId error");
            }
            LoaderRobotClassLoader loaderRobotClassLoader = LoaderRobotClassLoaderContainer.getInstance().get(pluginId);
            // An ID with no registered class loader is rejected here, before executePluginMethod
            // is tried.
            if (loaderRobotClassLoader == null) {
                return failed("no plugin");
            }
            // The whole request JSON, not just pluginId, is handed to the plugin; a null map from
            // the plugin becomes the failed("no request") response.
            Map<String, Object> result = LoaderRobotClassLoaderContainer.getInstance().executePluginMethod(pluginId, jsonObject);
            return result == null ? failed("no request") : result;
        }
    }


    /**
     * Handles a multipart package upload. Each incoming cookie is echoed back as a Set-Cookie
     * header with Path=/, HttpOnly and SameSite=Lax added, and three browser hardening headers are
     * set before the service runs.
     */
    @PostMapping("/cu/uploadFile/updateMasterAndAgentPackage.json")
    public Object customUpload(HttpServletRequest request,HttpServletResponse response,
                               @RequestParam(value = "file", required = true) MultipartFile file) {

        try {
            Cookie[] cookies = request.getCookies(); //获取请求中的cookie
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    response.addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue() + ";Path=/;HttpOnly;SameSite=Lax");
                }
            }
            response.addHeader("X-XSS-Protection", "1;mode=block");
            response.addHeader("X-Content-Type-Options", "nosniff");
            response.addHeader("X-Frame-Options", "SAMEORIGIN");
            // RobotService.updatePackage takes only the request, so the uploaded part is stored as
            // the file attribute for it to read.
            request.setAttribute("file", file);
            String updateResult = this.robotService.updatePackage(request);
            PrintWriter pw = null;
            try {
                pw = response.getWriter();
            } catch (IOException e) {
                e.printStackTrace();
            }
            response.setStatus(200);
            // Whatever string the service returns is reported as the message with code 200; the
            // status does not reflect how the update went.
            Map result = new HashMap();
            result.put("code", 200);
            result.put("message", updateResult);
            this.sendMsg(pw, result);
            // Null tells the framework there is nothing more to render, since sendMsg has already
            // written and closed the body.
            return null;
        } catch (Throwable e) {
            throw e;
        }
    }
    /**
     * description:返回版本
     */
    @GetMapping("/version.json")
    public String getRobotVersion(HttpServletRequest request, HttpServletResponse response) {
        // Replies with code 200 and the string from RobotService.getVersion as the message.
        String version = this.robotService.getVersion();
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.setStatus(200);
        Map result = new HashMap();
        result.put("code", 200);
        result.put("message", version);
        this.sendMsg(pw, result);
        return null;
    }

    /**
     * Builds the same version reply as /version.json but sends it only when the
     * e-monitor-robot-e10 plugin is not loaded; when it is loaded, the plugin's own map is sent in
     * its place.
     */
    @GetMapping("/robotHttpHealth.json")
    public String getRobotHealth(HttpServletRequest request, HttpServletResponse response) {
        //返回版本
        String version = this.robotService.getVersion();
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.setStatus(200);
        Map result = new HashMap();
        result.put("code", 200);
        result.put("message", version);

        //请求获取
        String pluginId = "e-monitor-robot-e10";
        LoaderRobotClassLoader loaderRobotClassLoader = LoaderRobotClassLoaderContainer.getInstance().get(pluginId);
        if (loaderRobotClassLoader == null) {
            logger.info("pluginId:{},is null", pluginId);
            this.sendMsg(pw, result);
            return null;
        }
        try {
            // A fresh instance of the plugin's execute class is created on each health call, and
            // its execute method is invoked reflectively with action set to robotHttpHealthTest.
            Class<?> executeClass = loaderRobotClassLoader.getExecuteClass();
        Method execute = loaderRobotClassLoader.getExecuteMethod();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","robotHttpHealthTest");
        Object object = execute.invoke(executeClass.newInstance(), jsonObject);
        // The plugin's return value is cast to Map; a value of another type throws and lands in
        // the catch below.
        Map<String,Object> result2 = (Map)object;
        //返回结果
        this.sendMsg(pw, result2);
        } catch (Exception e) {
            logger.error("robotHttpHealthTest error", e);
            // On any failure in the plugin call the status becomes 500 and this handler writes no
            // body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**描述：获取nettyMarkOff_<innerIp>配置
     * */
    @GetMapping("/nettyMarkOff.json")
    public String getNettyMarkOff(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        // 获取本机IP，并读取nettyMarkOff_<ip>配置
        String innerIp = IPUtil.getInnerIp();
        // The key is built per host: an inner IP of <ip> reads nettyMarkOff_<ip>, so each node can
        // carry its own flag.
        String nettyMarkOff = (String) UtilProperties.getInstance().get("nettyMarkOff_" + innerIp);
        logger.info("nettyMarkOff_" + innerIp + " = " + nettyMarkOff);
        //输出内容，配置了netty标志则直接返回，否则返回""
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
        } catch (IOException e) {
            // If the writer cannot be obtained, the handler returns without writing a body.
            logger.error("getNettyMarkOff error", e);
            return null;
        }
        response.setStatus(200);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", 200);
        result.put("innerIp", innerIp);
        // An unset flag is sent as an empty string rather than null, so the nettyMarkOff key is
        // present in every reply.
        result.put("nettyMarkOff", nettyMarkOff == null ? "" : nettyMarkOff);
        // 发送消息
        sendMsg(pw, result);
        return null;
    }

    /**
     * Serialises result with UtilJson and writes it to pw; serialisation or write errors are only
     * logged. The writer is closed in every case, which ends the response body, so this must be
     * the last write a handler makes.
     */
    protected void sendMsg(PrintWriter pw, Map<String, Object> result) {
        try {
            pw.write(UtilJson.toJson(result));
            pw.flush();
        } catch (Exception e) {
            logger.error("sendMsg error", e);
        } finally {
            pw.close();
        }
    }

}
