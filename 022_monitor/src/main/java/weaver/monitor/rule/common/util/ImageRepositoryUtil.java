package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

/**
 * The image repositories of the container upgrade and the last image tag made for each project,
 * kept in imageRepository.json beside the docker settings. The main repository is the one the
 * image step pushes to: its address and account are the docker settings' imageRepository,
 * imageRepositoryUsername and imageRepositoryPassword.
 */
public class ImageRepositoryUtil {
    private static final File STORE = new File(new File(ConfigPath.DOCKER_CONFIG_PATH).getParentFile(), "imageRepository.json");

    private static synchronized JSONObject load() {
        try {
            JSONObject store = STORE.exists() ? JSON.parseObject(new String(Files.readAllBytes(STORE.toPath()), StandardCharsets.UTF_8)) : null;
            store = store == null ? new JSONObject() : store;
            if (store.getJSONArray("repositories") == null) {
                store.put("repositories", new JSONArray());
            }
            if (store.getJSONObject("tags") == null) {
                store.put("tags", new JSONObject());
            }
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("读取镜像仓库配置失败：" + e.getMessage(), e);
        }
    }

    private static synchronized void save(JSONObject store) {
        try {
            STORE.getParentFile().mkdirs();
            Files.write(STORE.toPath(), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("保存镜像仓库配置失败：" + e.getMessage(), e);
        }
    }

    /** the repositories (url, username, password, main) */
    public static JSONArray getRepositories() {
        return load().getJSONArray("repositories");
    }

    /**
     * Adds a repository; false when one of that address is there. The first one becomes the main one.
     */
    public static synchronized boolean addRepository(String url, String username, String password) {
        JSONObject store = load();
        JSONArray repositories = store.getJSONArray("repositories");
        if (repositories.stream().map(JSONObject.class::cast).anyMatch(r -> url.equals(r.getString("url")))) {
            return false;
        }
        repositories.add(new JSONObject().fluentPut("url", url).fluentPut("username", username)
                .fluentPut("password", password).fluentPut("main", false));
        save(store);
        if (repositories.size() == 1) {
            setMain(url);
        }
        return true;
    }

    /**
     * Makes the repository of the address the main one; false when there is none of it.
     */
    public static synchronized boolean setMain(String url) {
        JSONObject store = load();
        JSONObject main = null;
        for (Object o : store.getJSONArray("repositories")) {
            JSONObject repository = (JSONObject) o;
            repository.put("main", url.equals(repository.getString("url")));
            main = url.equals(repository.getString("url")) ? repository : main;
        }
        if (main == null) {
            return false;
        }
        save(store);
        PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository", url);
        PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, "imageRepositoryUsername", main.getString("username") == null ? "" : main.getString("username"));
        PropUtil.writeProperties(ConfigPath.DOCKER_CONFIG_PATH, "imageRepositoryPassword", main.getString("password") == null ? "" : main.getString("password"));
        return true;
    }

    /** keeps the tag of the image last made for the project */
    public static synchronized void setTag(String projectName, String imageTag) {
        JSONObject store = load();
        store.getJSONObject("tags").put(projectName, imageTag);
        save(store);
    }

    /** the tag of the image last made for the project; null for none */
    public static String getTag(String projectName) {
        return load().getJSONObject("tags").getString(projectName);
    }
}
