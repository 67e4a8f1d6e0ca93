package weaver.monitor.upgrade.dockerup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.rule.common.util.ImageRepositoryUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * The image repository settings of the container upgrade page: the repositories (passwords not
 * shown), a new one (url, username, password) and the main one (url), which the image step pushes to.
 */
public class DockerConfigureImageUtil {

    public static JSONObject getImageRepositories(HttpServletRequest request) {
        JSONArray repositories = new JSONArray();
        for (Object o : ImageRepositoryUtil.getRepositories()) {
            JSONObject repository = ((JSONObject) o).clone();
            repository.remove("password");
            repositories.add(repository);
        }
        JSONObject res = UpHelper.successed("获取镜像仓库成功");
        res.put("data", repositories);
        return res;
    }

    public static JSONObject setMainRepository(HttpServletRequest request) {
        String url = Util.null2String(request.getAttribute("url")).trim();
        return ImageRepositoryUtil.setMain(url) ? UpHelper.successed("设置主镜像仓库成功") : UpHelper.failed("未找到镜像仓库：" + url);
    }

    public static JSONObject addImageRepository(HttpServletRequest request) {
        String url = Util.null2String(request.getAttribute("url")).trim();
        if (Util.isBlank(url)) {
            return UpHelper.failed("镜像仓库地址不能为空");
        }
        if (!ImageRepositoryUtil.addRepository(url, Util.null2String(request.getAttribute("username")), Util.null2String(request.getAttribute("password")))) {
            return UpHelper.failed("镜像仓库已存在：" + url);
        }
        return UpHelper.successed("新增镜像仓库成功");
    }
}
