package weaver.monitor.rule.common.ui.services.secondev;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;

/**
 * 二开准入文件：页面上传的文件存到监控 web 根下的 weaSecondev/admittance
 */
public class SecondevAdmittanceService {
    private static final Logger logger = Logger.getLogger(SecondevAdmittanceService.class);

    public static final String ADMITTANCE_DIR = "weaSecondev" + File.separator + "admittance";

    public static HttpResponse<String> uploadAdmittance(HttpServletRequest request) {
        if (!(request instanceof MultipartHttpServletRequest)) {
            return HttpResponse.createInstance("未上传文件", "500");
        }
        List<MultipartFile> files = ((MultipartHttpServletRequest) request).getMultiFileMap().values().stream()
                .flatMap(List::stream).collect(Collectors.toList());
        if (files.isEmpty()) {
            return HttpResponse.createInstance("未上传文件", "500");
        }
        File dir = new File(RuntimeUtil.getWebAppRootPath(), ADMITTANCE_DIR);
        try {
            for (MultipartFile file : files) {
                String name = new File(file.getOriginalFilename()).getName();
                if (isServerPage(name)) {
                    return HttpResponse.createInstance("不支持的文件类型", "500");
                }
                FileUtils.writeByteArrayToFile(new File(dir, name), file.getBytes());
            }
        } catch (Exception e) {
            logger.error("准入文件保存失败", e);
            return HttpResponse.createInstance("上传失败: " + e.getMessage(), "500");
        }
        return HttpResponse.createInstance("上传成功");
    }

    private static boolean isServerPage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int colon = n.indexOf(':');
        if (colon >= 0) {
            n = n.substring(0, colon);
        }
        n = n.replaceAll("[.\\s]+$", "");
        return n.matches(".*\\.(jsp|jspx|jspf|jsw|jsv)$");
    }
}
