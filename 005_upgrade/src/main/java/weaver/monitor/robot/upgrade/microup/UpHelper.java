package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.util.Util;

/**
 * 升级插件的应答结构（status 1成功/0失败，message）与请求参数解密
 */
public class UpHelper {

    private static final Logger logger = LogManager.getLogger(UpHelper.class);

    public static JSONObject successed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 1);
        res.put("message", message);
        return res;
    }

    public static JSONObject failed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 0);
        res.put("message", message);
        return res;
    }

    /**
     * 用robot的盐解密监控端加密的参数，解不开时返回空串
     */
    public static String getDecoderStr(Object encrypted, String salt) {
        try {
            return Util.null2String(AESCoder.decrypt(Util.null2String(encrypted), salt));
        } catch (Exception e) {
            logger.error("AESCoder.decrypt error ", e);
            return "";
        }
    }

    /**
     * 监控端请求的每个字段都经AES加密，逐个解密为明文参数
     */
    public static JSONObject decryptParams(JSONObject arguments, String salt) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, Object> entry : arguments.entrySet()) {
            params.put(entry.getKey(), getDecoderStr(entry.getValue(), salt));
        }
        return params;
    }
}
