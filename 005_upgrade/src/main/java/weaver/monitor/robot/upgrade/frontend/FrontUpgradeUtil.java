/*
 * Runs a front-end upgrade of a web application directory. upgrade checks and normalizes the
 * application root and the optional module directory, refreshes the HTML and moduleversion.json
 * versions through refreshVersion, and then passes the same paths to the file version manager that
 * keeps per-file history. refreshVersion can also be called on its own, and because it is
 * synchronized on the class two refreshes never overlap. main is a hand-run example that upgrades
 * one module and then rolls it back through MultiPathService.
 */
package weaver.monitor.robot.upgrade.frontend;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.upgrade.frontend.biz.E10FrontFileVManageBiz;
import weaver.monitor.robot.upgrade.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.robot.upgrade.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.robot.upgrade.frontend.biz.MultiPathService;
import weaver.monitor.robot.upgrade.frontend.util.FrontLogUtil;
import weaver.monitor.robot.upgrade.frontend.util.FrontUtil;
import weaver.monitor.robot.upgrade.frontend.util.NumberUtil;

public class FrontUpgradeUtil {

    /**
     * Example run: upgrade module "ui" keeping 3 versions per file and 1 day of history, then roll
     * it back with the settings object built below.
     */
    public static void main(String[] args) {
        // 示例：
        // 升级“ui”模块下的前端文件，每个文件保留3份版本，历史文件保留1天，然后执行回滚
        String workDir = "D:\\tmp\\robot\\front\\build";
        String moduleName = "ui";
        upgrade(workDir, moduleName, "3", "1");

        JSONObject object = new JSONObject();
        object.put("baseProjectPath", workDir);
        object.put("publicUrlstatic","/second");
        object.put("enableWx","0");
        object.put("publicUrlapi","");
        object.put("wxScriptOld","");
        object.put("publicDomainstatic","");
        object.put("title","");
        object.put("publicUrlfileSource","");
        object.put("wxScript","");
        object.put("fileTypes","html,htm,css");
        object.put("moduleKey",moduleName);
        // The rollback settings use the same root as baseProjectPath and the module key, and
        // fileTypes limits the rollback to html, htm and css files.
        new MultiPathService().rollback(object);
    }

    /**
     * 升级（升级逻辑：html版本、moduleversion.json、文件历史版本管理）
     *
     * @param workDir               应用目录（根目录）
     * @param moduleParam           模块key
     * @param fileVersionCount      每个文件历史版本数量（默认10）
     * @param historyFileRetention  历史文件保留天数（默认30）
     */
    public static void upgrade(String workDir, String moduleParam, String fileVersionCount, String historyFileRetention) {

        // The module key is mapped to its directory name before any check, so the validation and
        // every later step work with the directory, not the key.
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);
        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】升级开始 -> workDir: 【" + workDir
                + "】, moduleParam: 【" + moduleParam + "】, moduleName: 【" + moduleName
                + "】, fileVersionCount: 【" + fileVersionCount + "】, historyFileRetention: 【" + historyFileRetention + "】");
        if (StringUtil.isEmpty(workDir)) {
            throw new IllegalArgumentException("workDir不能为空");
        }
        // Only one trailing separator is removed, e.g. "D:\tmp\build\" becomes "D:\tmp\build", so
        // the root + separator + module join below does not double the separator.
        if (workDir.endsWith(File.separator)) {
            workDir = workDir.substring(0, workDir.length() - 1);
        }
        File workDirFile = new File(workDir);
        if (!workDirFile.exists()) {
            throw new IllegalArgumentException("【" + workDirFile.getAbsolutePath() + "】对应文件不存在");
        } else if (!workDirFile.isDirectory()) {
            throw new IllegalArgumentException("【" + workDirFile.getAbsolutePath() + "】不是目录");
        }
        workDir = workDirFile.getAbsolutePath();
        // Leading and trailing separators are stripped, so "/ui/" becomes "ui" before it is joined
        // to the root. An empty module name becomes null, and the later steps receive null in
        // place of a module.
        if (StringUtil.isNotEmpty(moduleName)) {
            if (moduleName.startsWith(File.separator)) {
                moduleName = moduleName.substring(1);
            }
            if (moduleName.endsWith(File.separator)) {
                moduleName = moduleName.substring(0, moduleName.length() - 1);
            }
            File moduleDir = new File(workDir + File.separator + moduleName);
            if (!moduleDir.exists()) {
                throw new IllegalArgumentException("【" + moduleDir.getAbsolutePath() + "】对应文件不存在");
            } else if (!moduleDir.isDirectory()) {
                throw new IllegalArgumentException("【" + moduleDir.getAbsolutePath() + "】不是目录");
            }
        } else {
            moduleName = null;
        }

        // 刷新版本（html版本、moduleversion.json）
        refreshVersion(workDir, moduleName);

        // 文件版本管理历史数据
        try {
            // 10 versions and 30 days are passed as the fallback values when the string settings
            // are not usable.
            int versionCount = NumberUtil.parseInt(fileVersionCount, 10);
            int historyFileRetentionDay = NumberUtil.parseInt(historyFileRetention, 30);
            E10FrontFileVManageBiz frontFileVService = new E10FrontFileVManageBiz(workDir, versionCount, historyFileRetentionDay);
            frontFileVService.doUpgrade(moduleName);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】文件版本管理升级出现异常：", e);
        }
        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】升级完成\n");
    }

    /**
     * 刷新版本（html版本、moduleversion.json）
     *
     * @param workDirParam      应用目录
     * @param moduleParam       模块
     */
    public static synchronized void refreshVersion(String workDirParam, String moduleParam) {
        // Unlike upgrade, this only checks that the path exists, so a plain file path passes here.
        // The path is made absolute before use.
        File workDirFile = new File(workDirParam);
        String workDir = workDirParam;
        if (workDirFile.exists()) {
            workDir = workDirFile.getAbsolutePath();
        } else {
            throw new IllegalArgumentException("【" + workDir + "】对应路径不存在");
        }
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);

        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】请求参数：workDirParam【" + workDirParam
                + "】, workDir【" + workDir + "】, moduleParam【" + moduleParam
                + "】, moduleName【" + moduleName + "】");
        FrontLogUtil.printStackTrace();

        // html版本处理
        try {
            // Each refresh step has its own try block, so a failure in the HTML version refresh
            // still lets moduleversion.json be updated.
            E10FrontVCacheBiz.refreshCommonModuleVersion(workDir, moduleName);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】刷新html版本出现异常：", e);
        }

        // jsonversion版本处理
        try {
            ModuleLibVersionBiz libVersionService = new ModuleLibVersionBiz();
            JSONObject object = new JSONObject();
            //插入单次执行的目录
            object.put("baseProjectPath", workDir);
            // moduleKey is set only for a non-empty module, so with no module the request carries
            // just the root path.
            if (StringUtil.isNotEmpty(moduleName)) {
                object.put("moduleKey", moduleName);
            }
            libVersionService.handleMainFest(object);
        } catch (Exception e) {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】更新moduleversion.json出现异常：", e);
        }

        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】操作完成\n");
    }

}
