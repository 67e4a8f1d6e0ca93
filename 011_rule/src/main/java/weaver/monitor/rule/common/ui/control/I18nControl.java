/*
 * Dispatches localization and branding requests by op name. getI18nJson.json returns a
 * per-language JSON file read from app/build/emonitor/i18nJson under the working directory, but
 * only if the path stays inside that directory. getCNKey.json resolves label text for three
 * Chinese keys, and getImageUrl.json returns logo and login image settings cached in static fields
 * shared by every instance. doTransferMultilanguageCache.json posts the serialized label cache to
 * agent nodes, and getLanguage.json returns the default language, which is "1" when unset.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.i18n.cache.LabelComInfo;
import weaver.monitor.i18n.common.SystemEnv;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.BaseControl;

public class I18nControl extends BaseControl {
    private static Logger logger = Logger.getLogger(I18nControl.class);

    @Override
    public Object doPost(String op, HttpServletRequest request, HttpServletResponse response, Map<String, Object> mapData) {
        if ("getI18nJson.json".equals(op)) {
            String langId = (String)mapData.get("langId");
            // A final File.separator+"bin" is removed from user.dir, so "/srv/app/bin" gives
            // "/srv/app" and the base directory becomes "/srv/app/app/build/emonitor/i18nJson".
            String path = File.separator + "app" + File.separator + "build" + File.separator + "emonitor" + File.separator + "i18nJson";
            String dir = System.getProperty("user.dir");
            String currentPath = dir.endsWith(File.separator + "bin") ? dir.substring(0, dir.length() - (File.separator + "bin").length()) : dir;
            logger.info("abc_根目录"+ currentPath);
            File baseDir = new File(currentPath + path);
            // The file name is langId plus "_monitor.json", so langId "7" reads "7_monitor.json"
            // and a null langId gives "null_monitor.json".
            path = currentPath + path + File.separator + langId + "_monitor.json";
            File file = new File(path);
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // Both paths are canonicalized and compared with a trailing separator, so a langId
                // such as "../x" that resolves outside the base directory is rejected.
                String basePath = baseDir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("invalid langId: " + langId);
                }
                // 将json文件读取为Map
                return HttpResponse.createInstance4FrontJson(objectMapper.readValue(file, Map.class));
            } catch (IOException e) {
                // Both the containment failure and JSON read errors surface as
                // HttpInternalServerErrorException.
                throw new HttpInternalServerErrorException("getI18nJson.json", e);
            }
        }
        if("getCNKey.json".equals(op)){
            String CNKey1 = (String)mapData.get("CNKey1");
            String CNKey2 = (String)mapData.get("CNKey2");
            String CNKey3 = (String)mapData.get("CNKey3");
              // The list always holds three entries in key order, including nulls for absent keys.
              List<String> CNKeys = new ArrayList<>();
            CNKeys.add(CNKey1);
            CNKeys.add(CNKey2);
            CNKeys.add(CNKey3);
            String htmlLabelName4CNKey = SystemEnv.getHtmlLabelName4CNKey(CNKeys);
            try {
                return HttpResponse.createInstance4FrontJson(htmlLabelName4CNKey);
            } catch (Exception e) {
                throw new HttpInternalServerErrorException("getCNKey.json", e);
            }
        }
        if("getImageUrl.json".equals(op)){
            // Settings are reread on each request only while userDefined equals "0". Once they
            // load any other value, the static cache is never refreshed.
            if("0".equals(userDefined)){
                String defined = MonitorSettingManager.getInstance().getSetting("userDefined");
                String imageLogo = MonitorSettingManager.getInstance().getSetting("imageLogo");
                String imageLogin = MonitorSettingManager.getInstance().getSetting("imageLogin");
                userDefined = defined;
                definedImageLogo = imageLogo;
                definedLogin = imageLogin;

            }
            HashMap<String, String> map = new HashMap<>();
            // Image settings are exposed only when the flag is exactly "1"; any other value
            // reports "0".
            if("1".equals(userDefined)){
                map.put("imageLogo",definedImageLogo);
                map.put("imageLogin",definedLogin);
                map.put("userDefined","1");
            }else{
                map.put("userDefined","0");
            }
            return HttpResponse.createInstance(map);
        }
        if ("doTransferMultilanguageCache.json".equals(op)) {
            try {
                return HttpResponse.createInstance(transferMultilanguageCache());
            } catch (Exception e) {
                throw new HttpInternalServerErrorException("doTransferMultilanguageCache.json", e);
            }
        }
        if("getLanguage.json".equals(op)){
            return HttpResponse.createInstance4FrontJson(SystemSetting.getRealProperty("defaultLanguage","1"));
        }
        return null;
    }

    /**
     * These statics are shared by every instance and start at "0", which triggers the first load.
     */
    private static String userDefined = "0";
    private static String definedImageLogo = "0";
    private static String definedLogin = "0";
    /**
     * Walks every machine except the main node, builds each agent's URL from its registered port,
     * and posts the serialized label cache through doPostSecurity. It returns the licenseCode from
     * the first node that answers, an empty string when the reply has no data or an exception
     * occurs, and resMsg when no node is posted to.
     */
    public String transferMultilanguageCache() {
        LabelComInfo comInfo = new LabelComInfo();
        String resMsg = "";
//        获取所有节点信息
        List<MachineInfo> lists = MachineInfoManager.getInstance().getAllMachinInfo();

//        遍历向agent发送请求，推送多语言缓存
        try {
            for (MachineInfo machineInfo : lists) {
                // The main node is recognized by comparing its name with the localized label text.
                if (machineInfo.getMachineName().equals(SystemEnv.getHtmlLabelName(161425, "运维平台主节点"))) {
                    continue;
                }
                String ip = machineInfo.getIp();
                Map<String, Object> map = new HashMap<>();
                MonitorAgentService service = new MonitorAgentService();
                Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
                // The agent URL travels inside the request map passed to doPostSecurity, together
                // with the label data.
                String url = "http://" + ip + ":" + monitoragent.get("port") + "/sapi/bs/license/transferMultilanguageCache";
                map.put("url", url);
                String labelInfo = mapConvertString(comInfo.getlabelInfo());
                map.put("labelInfo", labelInfo);
                String respon = HttpClient.doPostSecurity("transferMultilanguageCache", "e-monitor-robot-e10", ip, map);

                // 开始解析已拿到的数据
                JSONObject jsonObject = JSON.parseObject(respon);
                JSONObject data = jsonObject.getJSONObject("data");
                // A reply without a "data" object ends the call with an empty string.
                if (null == data) {
                    logger.info("调用代理节点获取License接口异常,无返回值");
                    return resMsg;
                }
                String licenseCode = data.getString("licenseCode");
                logger.info("getLicenseCodeByService调用代理节点获取Licesne信息:" + licenseCode);
                return licenseCode;
            }
        }catch (Exception e) {
            logger.error("getLicenseCode------>:" + e.getMessage());
            return "";
        }
        return resMsg;
    }

    /**
     * Joins entries as key=trimmed value separated by "~" in keySet order, so {a=" 1 ", b="2"}
     * gives "a=1~b=2". A null value is rendered as "null" by String.valueOf.
     */
    public static String mapConvertString(Map<String, String> map) {
        Set<String> keySet = map.keySet();
        // 将set集合转换为数组
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        // 因为String拼接效率会很低的，所以转用StringBuilder
        StringBuilder sb = new StringBuilder();
        // 拼接时，不能确定最后一个~是哪一个元素的，所以要现在for循环里处理，要不然最后还得去掉最后那字符~
        for (int i = 0; i < keyArray.length; i++) {
            if(String.valueOf(map.get(keyArray[i])).trim().length() > 0)
            {
                sb.append(keyArray[i]).append("=")
                        .append(String.valueOf(map.get(keyArray[i])).trim());
            }
            // The separator depends only on position, so it is added after every key but the last
            // whether or not that entry was appended.
            if (i != keyArray.length - 1) {
                sb.append("~");
            }
        }
        return sb.toString();
    }
}
