/*
 * Serves the monitoring web consoles under /system. GET requests return static pages and assets,
 * read from the WEB-INF/classes folder on disk or else from the classpath. POST requests to each
 * console are dispatched on the last path segment to a service obtained through getInstance. The
 * command console reads command statistics and agent IPs. The base-data console lists and saves
 * server-machine records and their option lists. The settings console reads and updates
 * configuration with a verify key and code. exportAll packs one agent's command logs into a zip
 * under the web root and streams it back as a download.
 */
package weaver.monitor.controller;

import cn.hutool.core.date.DateTime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.service.system.ServerMachineManageService;
import weaver.monitor.rule.common.service.system.cmd.CommandStatisticsService;
import weaver.monitor.rule.common.service.system.common.SystemCommonService;
import weaver.monitor.service.system.SystemSettingConsoleService;

@Controller
@SuppressWarnings({"unchecked","rawtypes"})
public class SystemController {

    // Shared static logger; in this class only exportAll writes to it.
    private static final Logger log = Logger.getLogger(SystemController.class);

    /**
     * 添加静态文件访问支持
     */
    @RequestMapping(value = "/system/**", method = org.springframework.web.bind.annotation.RequestMethod.GET)
    public void serveSystemResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestURI = request.getRequestURI();

        // The request URI carries no query string, and dropping its leading slash gives a relative
        // path. For example, "/system/cmd-console/index.html" becomes
        // "system/cmd-console/index.html".
        String resourcePath = requestURI.substring(1);

        // Any path containing ".." is refused with 400 before it reaches the file lookup below.
        if (resourcePath.contains("..")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // A bare console folder, with or without a trailing slash, redirects to that console's
        // index.html. The context path is prepended so the redirect target matches the deployment
        // prefix.
        if ("system/cmd-console".equals(resourcePath) || "system/cmd-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/cmd-console/index.html");
            return;
        }
        if ("system/base-data-console".equals(resourcePath) || "system/base-data-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/base-data-console/index.html");
            return;
        }
        if ("system/system-setting-console".equals(resourcePath) || "system/system-setting-console/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/system-setting-console/index.html");
            return;
        }
        // The root folder itself redirects to the top-level index page.
        if ("system".equals(resourcePath) || "system/".equals(resourcePath)) {
            response.sendRedirect(request.getContextPath() + "/system/index.html");
            return;
        }

        // Stays null until one of the two sources below yields the resource.
        InputStream is = null;

        // A copy on disk under WEB-INF/classes wins over the classpath copy. A directory with the
        // same name is ignored because isFile is required. For example, "system/index.html"
        // resolves to <classes>/system/index.html.
        File targetFile = new File(RuntimeUtil.getWebAppRootWEBINFClassesPath(), resourcePath);
        if (targetFile.exists() && targetFile.isFile()) {
            is = new FileInputStream(targetFile);
        }

        // Falls back to the class loader, which also finds resources packed inside jars.
        if (is == null) {
            is = getClass().getClassLoader().getResourceAsStream(resourcePath);
        }

        if (is == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentType("text/html;charset=UTF-8");
            // The requested path is HTML-escaped before it is echoed into the 404 page.
            response.getWriter().write("<h1>404 - Resource not found: " + HtmlUtils.htmlEscape(resourcePath) + "</h1>");
            return;
        }

        // The type is chosen from the extension alone; the content is not inspected.
        String contentType = getContentType(resourcePath);
        response.setContentType(contentType);

        if (contentType.startsWith("text/") || contentType.equals("application/javascript") || contentType.equals("application/json")) {
            // Content of text types is decoded as UTF-8 and written through the response writer.
            // Closing the reader also closes the underlying stream.
            try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                 PrintWriter writer = response.getWriter()) {
                char[] buffer = new char[2048];
                int length;
                while ((length = isr.read(buffer)) != -1) {
                    writer.write(buffer, 0, length);
                }
            }
        } else {
            // Everything sent through the byte branch is marked cacheable for one hour.
            response.setHeader("Cache-Control", "max-age=3600");
            // Binding is to input so the stream is closed at the end; the loop reads is, which is
            // the same object.
            try (InputStream input = is; OutputStream os = response.getOutputStream()) {
                byte[] buffer = new byte[2048];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * 根据文件扩展名确定MIME类型
     */
    private String getContentType(String path) {
        // Checks run in order and compare case-sensitive suffixes. For example, "logo.PNG" falls
        // through to application/octet-stream.
        if (path.endsWith(".html")) return "text/html;charset=UTF-8";
        if (path.endsWith(".css")) return "text/css;charset=UTF-8";
        if (path.endsWith(".js")) return "application/javascript;charset=UTF-8";
        if (path.endsWith(".json")) return "application/json;charset=UTF-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    @ResponseBody
    @RequestMapping(value = "/system/cmd-console/{operation:.+}", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    public Object cmdPost(@PathVariable String operation,
                          HttpServletRequest request,
                          HttpServletResponse response,
                          @RequestBody Map<String, Object> requestBody) throws IOException {

        // Operation names must match exactly. An unknown operation returns null, which leaves the
        // response body empty.
        if (operation.equals("getAllCommands")) {
            String ip = (String) requestBody.get("ip");
            return CommandStatisticsService.getInstance().getAllCommands(ip);
        } else if (operation.equals("getRealTimeCmdLogs")) {
            String ip = (String) requestBody.get("ip");
            // The casts unbox Integer values parsed from the JSON body, so page and pageSize must
            // be present as whole numbers in int range. A missing field throws
            // NullPointerException.
            int page = (int) requestBody.get("page");
            int pageSize = (int) requestBody.get("pageSize");

            return CommandStatisticsService.getInstance().getRealTimeCmdLogs(ip, page, pageSize);
        } else if (operation.equals("getAllAgentIp")) {
            return SystemCommonService.getInstance().getAllAgentIp();
        }
        return null;
    }

    /**
     * 服务器/机器/实例 基础数据维护台 POST.
     * operation:
     *   - list                        : 返回全部有效实例
     *   - save                        : body 字段 serverType/serverName/machineId/taskId/serverPort/installPath
     *   - getServerTypes              : serverType 选项
     *   - getServerNames              : body {serverType}
     *   - getServerPorts              : body {serverName}
     *   - getInstallPaths             : body {serverName}
     *   - getMachines                 : 机器选项
     *   - getTasks                    : 任务选项
     */
    @ResponseBody
    @RequestMapping(value = "/system/base-data-console/{operation:.+}", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    public Object baseDataPost(@PathVariable String operation, @RequestBody Map<String, Object> requestBody) {
        // The service is fetched once and shared by every branch of the switch.
        ServerMachineManageService svc = ServerMachineManageService.getInstance();
        switch (operation) {
            case "list": {
                return svc.listActiveMachines();
            }
            case "save": {
                // Every field is cast to String. A value sent as a JSON number, such as a port
                // given as 8080 without quotes, makes the cast throw ClassCastException.
                ServerMachine dto = new ServerMachine();
                dto.setServerType(((String) requestBody.get("serverType")));
                dto.setServerName(((String) requestBody.get("serverName")));
                dto.setMachineId(((String) requestBody.get("machineId")));
                dto.setTaskId(((String) requestBody.get("taskId")));
                dto.setServerPort(((String) requestBody.get("serverPort")));
                dto.setInstallPath(((String) requestBody.get("installPath")));
                boolean success = svc.saveServerMachine(dto);
                // Wraps the boolean so the client receives {"success": true} or {"success":
                // false}.
                return java.util.Collections.singletonMap("success", success);
            }
            case "getServerTypes": {
                return svc.getServerTypeOptions();
            }
            case "getServerNames": {
                return svc.getServerNamesByType(((String) requestBody.get("serverType")));
            }
            case "getServerPorts": {
                return svc.getServerPortsByName(((String) requestBody.get("serverName")));
            }
            case "getInstallPaths": {
                return svc.getInstallPathsByName(((String) requestBody.get("serverName")));
            }
            case "getMachines": {
                return svc.getMachineOptions();
            }
            case "getTasks": {
                return svc.getTaskOptions();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * 系统配置维护台 POST.
     * operation:
     *   - getConfig                          : 获取当前配置
     *   - generateKey                        : 生成新 key
     *   - save       body {_verifyKey,_verifyCode, 各 key:value...} : 更新
     *   - addCustom  body {_verifyKey,_verifyCode, key, value}      : 新增自定义
     */
    @ResponseBody
    @RequestMapping(value = "/system/system-setting-console/{operation:.+}",
            method = org.springframework.web.bind.annotation.RequestMethod.POST)
    public Object systemSettingPost(@PathVariable String operation, @RequestBody Map<String, Object> requestBody) {
        switch (operation) {
            case "getConfig":
                return SystemSettingConsoleService.getInstance().getConfig();
            case "generateKey":
                return SystemSettingConsoleService.getInstance().generateKey();
            case "save": {
                // Removing the two verification fields leaves only configuration keys in the body
                // for the copy below. A missing field turns into the text "null" through
                // String.valueOf.
                String verifyKey = String.valueOf(requestBody.remove("_verifyKey"));
                String verifyCode = String.valueOf(requestBody.remove("_verifyCode"));
                Map<String, String> saveBody = new java.util.HashMap<>();
                for (Map.Entry<String, Object> e : requestBody.entrySet()) {
                    // A null value is stored as an empty string, and any other value as its text
                    // form. For example, true becomes "true" and 30 becomes "30".
                    saveBody.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
                return SystemSettingConsoleService.getInstance().save(saveBody, verifyKey, verifyCode);
            }
            case "addCustom": {
                // The verification fields are taken out in the same way. The key and value must be
                // JSON strings, or the casts below throw.
                String verifyKey = String.valueOf(requestBody.remove("_verifyKey"));
                String verifyCode = String.valueOf(requestBody.remove("_verifyCode"));
                return SystemSettingConsoleService.getInstance().addCustomConfig((String) requestBody.get("key"),
                        (String) requestBody.get("value"), verifyKey, verifyCode);
            }
            default:
                return null;
        }
    }

    @ResponseBody
    @RequestMapping(value = "/system/cmd-console/exportAll", method = org.springframework.web.bind.annotation.RequestMethod.GET)
    public Object exportAll(HttpServletRequest request, HttpServletResponse response,
                            @RequestParam Map<String, Object> requestParam) throws Throwable {

        // The ip is read directly from the query string; the requestParam map is not consulted.
        String ip = request.getParameter("ip");
        // Stripping spaces, colons and dashes from the "yyyy-MM-dd HH:mm:ss" text leaves only
        // digits, giving a name like "CMD_<ip>_yyyyMMddHHmmss.zip". A missing ip gives
        // "CMD_null_...".
        String timeStr = DateTime.now().toStringDefaultTimeZone().replace(" ", "").replace(":", "").replace("-", "");
        String filename = "CMD_" + ip + "_" + timeStr + ".zip";

        // Because the ip comes from the query, a name containing ".." is refused with 400 before
        // any file path is built.
        if (StringUtils.isBlank(filename) || filename.contains("..")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        // The archive is placed in the system folder under the web app root, and normalize
        // collapses redundant path segments.
        String filepath = Paths.get(RuntimeUtil.getWebAppRootPath(), "system", filename).normalize().toString();
        File file = new File(filepath);

        // The archive is written first; the existence check below then decides between sending it
        // and logging.
        CommandStatisticsService.getInstance().packing(ip, file, timeStr);

        try {
            // If packing produced no file, the error is only logged and the request ends with an
            // empty body.
            if (file.exists()) {
                response.setHeader("content-type", "application/octet-stream");
                response.setContentType("application/octet-stream");
                // The name is URL-encoded so the header carries only ASCII characters.
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
                byte[] buffer = new byte[1024];
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(file);
                    // Content-Length is taken from available() on the freshly opened stream,
                    // before any byte is read.
                    response.setHeader("Content-Length", String.valueOf(fis.available()));
                    bis = new BufferedInputStream(fis);
                    OutputStream os = response.getOutputStream();
                    int i = bis.read(buffer);
                    while (i != -1) {
                        os.write(buffer, 0, i);
                        i = bis.read(buffer);
                    }
                } catch (Exception e) {
                    // errors during the download are passed on to the outer handler, which logs them
                    throw e;
                } finally {
                    // The buffered stream is closed before the file stream. Failures while closing
                    // are only printed, so they do not replace an error thrown during the copy.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                log.error("file DownLog Err, " + filename);
            }
        } catch (Throwable e) {
            // Any failure is logged with the file name and rethrown to Spring's handling.
            log.error("customPost error, " + filename, e);
            e.printStackTrace();
            throw e;
        }
        // Returns null because the archive has already been written directly to the response
        // output stream.
        return null;
    }

}
