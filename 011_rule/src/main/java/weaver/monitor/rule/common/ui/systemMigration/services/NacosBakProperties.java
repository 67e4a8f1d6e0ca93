package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * nacos 配置的备份与配置文件的改写
 */
public class NacosBakProperties {

    /**
     * 把 nacos 的全部配置下载到目录 dir，每个配置一个文件，文件名为 dataId
     */
    public static boolean DownloadNacosData(String nacosUrl, String dir) {
        String url = nacosUrl + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=3000&tenant=&search=accurate";
        try {
            if (NacosUtil.isAuthEnabled()) {
                Map<String, String> authParams = NacosUtil.getAuthParams();
                if (authParams != null && authParams.get("username") != null && authParams.get("password") != null) {
                    url += "&username=" + authParams.get("username") + "&password=" + authParams.get("password");
                }
            }
            JSONObject result = JSONObject.parseObject(HttpClient.doGetForLicense(url).entity);
            JSONArray pageItems = result == null ? null : result.getJSONArray("pageItems");
            if (pageItems == null) {
                SystemMigrationLogger.info("nacos配置清单获取失败:" + nacosUrl);
                return false;
            }
            new File(dir).mkdirs();
            for (int i = 0; i < pageItems.size(); i++) {
                JSONObject item = pageItems.getJSONObject(i);
                String dataId = item.getString("dataId");
                if (StringUtils.isBlank(dataId)) {
                    continue;
                }
                String content = item.getString("content");
                Files.write(Paths.get(dir, dataId), (content == null ? "" : content).getBytes());
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("下载nacos配置异常:" + e.toString());
            return false;
        }
    }

    /**
     * 替换文件中的指定字符串（字面替换，全部出现处）
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            String str = ZookeeperService.readFileToString(filePath);
            Files.write(Paths.get(filePath), str.replace(sourceStr, targetStr).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
