package weaver.monitor.robot.core.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Base of the robot's controllers; the values handlers return are written as JSON.
 */
@ResponseBody
public abstract class BaseController {

    protected final Logger logger = LogManager.getLogger(getClass());

    /**
     * The request body as a JSON object; null when the body is empty or not a JSON object.
     */
    protected JSONObject getRequestJsonObject(HttpServletRequest request) {
        try {
            String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
            if (body == null || body.trim().isEmpty()) {
                return null;
            }
            return JSON.parseObject(body);
        } catch (Exception e) {
            logger.error("read request json error", e);
            return null;
        }
    }

    /**
     * A result with status 0 and the message, the shape the plugins answer in.
     */
    protected Map<String, Object> failed(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", 0);
        result.put("msg", msg);
        return result;
    }
}
