/*
 * Resumes the most recent failed server install task. It first cleans up enabled servers left in
 * status 5, then re-runs the install type recorded for the task and sets the task status to 4 on
 * success or 5 on failure. Whether cleanup deletes physically is read once, at class
 * initialization, from E10ServiceDelete.properties in the external config directory; the file is
 * created with enable=false if absent. Repeat requests are blocked through thread names: under a
 * lock, the calling thread is renamed install_<taskId>, and a request is refused if another thread
 * in the same group already has that name.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.control.ServerControl;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 继续安装
 *
 */
@Service
public class ContinueInstallMain {

    /**
     * Helper instances are created per ContinueInstallMain instance, not injected.
     */
    private CleanE10Services cleanE10Services = new CleanE10Services();
    private CleanAroundServices cleanAroundServices = new CleanAroundServices();
    /**
     * Fetched once from the Spring context when the class is initialized, shared by all instances.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Becomes true only when the file's enable property is exactly "true"; a missing file, a
     * failed load, or any other value leaves it false.
     */
    private static Boolean PHYSICALLY_DELETE = false;
    static {
        //读取E10ServiceDelete.properties配置,判断E10应用清理时是否物理删除
        File proFile = new File(RuntimeUtil.getExtConfigFilePath(), "E10ServiceDelete.properties");
        // When the file is absent it is created with enable=false. A write failure is only
        // printed, and the flag stays false.
        if (!proFile.exists()) {
            //文件不存在
            Properties pro = new Properties();
            //新建
            pro.setProperty("enable", "false");
            try {
                try (PrintStream ps = new PrintStream(proFile)) {
                    // The second argument to Properties.store is a comment line written at the top
                    // of the file, not a charset.
                    pro.store(ps, "utf-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            PHYSICALLY_DELETE = false;
        } else {
            //存在
            Properties pro = new Properties();
            try {
                try (FileInputStream fis = new FileInputStream(proFile)) {
                    pro.load(fis);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String enable = pro.getProperty("enable");
            if ("true".equals(enable)) {
                PHYSICALLY_DELETE = true;
            } else {
                PHYSICALLY_DELETE = false;
            }
        }
    }

    /**
     * Cleanup runs before the failed-task lookup, so it happens even when there is no task to
     * resume.
     */
    public JsonResponse installServices() {
        CleanService();
        String currentTaskId = ServerInstallTaskManager.getInstance().getLastFailedTaskId();
        if (StringUtils.isBlank(currentTaskId)) {
            return new JsonResponse(false, "未查询到存在失败的安装任务记录");
        }
        //防止重复点击
        synchronized (ServerControl.class) {
            String newName = "install_" + currentTaskId;
            ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
            int noThreads = currentGroup.activeCount();
            // activeCount is an estimate, so the loop is bounded by the count enumerate actually
            // filled in.
            Thread[] lstThreads = new Thread[noThreads];
            int enumerated = currentGroup.enumerate(lstThreads);
            for (int i = 0; i < enumerated; i++) {
                String threadName = lstThreads[i].getName();
                if (newName.equals(threadName)) {
                    return new JsonResponse(false, "正在安装中，请不要重复点击");
                }
            }
            Thread.currentThread().setName(newName);
        }
        try {
        JsonResponse jsonResponse=null;
        String installTypeByTaskId = new InstallBaseService().getInstallTypeByTaskId(currentTaskId);
        // Only "normal" (full install) and "add" (incremental install) are handled; any other type
        // leaves jsonResponse null and falls into the unknown-type failure below.
        if ("normal".equals(installTypeByTaskId)) {
            // 全量安装
            if(new InstallBaseService().isStandAlone(currentTaskId)){
                jsonResponse = new InstallAloneService().autoInstall(currentTaskId, 0, 0);
            }else{
                jsonResponse = new InstallMicroService().autoInstall(currentTaskId, 0, 0);
            }
        } else if ("add".equals(installTypeByTaskId)) {
            // 增量安装
            InstallMicroService installMicroService = new InstallMicroService();
            try {
                // The front-only path returns straight away after renaming the thread and does not
                // update the task status in this method.
                if (installMicroService.onlyFront()) {
                    // 仅安装前端页面
                     boolean bool = installMicroService.incrementFrontOnly(currentTaskId);
                    Thread.currentThread().setName(bool ? "ServerInstallTaskManager-4" : "ServerInstallTaskManager-5");
                    return new JsonResponse(bool, "");
                } else {
                    if (installMicroService.isAddStandAlone(currentTaskId)) {
                        if (NacosService.onlySecondev(currentTaskId)) {
                            jsonResponse = installMicroService.incrementInstallSecondev(currentTaskId);
                        } else {
                            jsonResponse = new InstallAloneService().incrementInstall(currentTaskId);
                        }
                    } else {
                        jsonResponse = installMicroService.incrementInstall(currentTaskId);
                    }

                    // On success this also runs the split-server task update when existing servers
                    // may be added, or when the task is a stand-alone addition that is secondev
                    // only.
                    if (jsonResponse.getCode() == 0) {
                        ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
                        if (installMicroService.isAllowAddExistServer(currentTaskId) || (installMicroService.isAddStandAlone(currentTaskId)) && NacosService.onlySecondev(currentTaskId)) {
                            new InstallAloneService().SplitServerUpdateTaskId(currentTaskId);
                        }
                        Thread.currentThread().setName("ServerInstallTaskManager-4");
                    } else {
                        ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                        Thread.currentThread().setName("ServerInstallTaskManager-5");
                    }
                }
            } catch (InterruptedException e) {
                ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                LogUtil.writeErrorLog("补充安装失败，原因：", e);
                return new JsonResponse(false, "补充安装失败");
            }
        }
        if (jsonResponse == null) {
            jsonResponse = new JsonResponse(false, "未知的安装类型");
        }
        // A code of 0 counts as success (status 4); every other code, including the unknown-type
        // response, gives status 5.
        if (jsonResponse.getCode() == 0) {
            LogUtil.writeLog("安装完成，更新安装状态为4");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
            Thread.currentThread().setName("ServerInstallTaskManager-4");
        } else {
            LogUtil.writeLog("安装完成，更新安装状态为5");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
            Thread.currentThread().setName("ServerInstallTaskManager-5");
        }
        return jsonResponse;
        } finally {
            // The name is still install_<taskId> only when an exception escaped before any rename.
            // Resetting it then keeps a later call from being refused because of a stale name.
            if (("install_" + currentTaskId).equals(Thread.currentThread().getName())) {
                Thread.currentThread().setName("ServerInstallTaskManager-5");
            }
        }
    }

    /**
     * Reads non-deleted, enabled server_machine rows in status 5 and splits them by server_type
     * into E10/E10_MICRO and around_server groups. Each group is cleaned only when non-empty,
     * using the configured delete mode. Rows of other types are ignored, and the method always
     * returns true.
     */
    public Boolean CleanService() {
        //续装时默认安装失败的应用已被清理
        //清理E10服务：
        String sql = "select * from server_machine where deleted=0 and enable=1 and status=5";
        List<Map<String, Object>> server_machineList = jdbcTemplate.queryForList(sql);
        //筛选出E10相关服务
        List<Map<String, Object>> E10ServicesList = server_machineList.stream().filter(map -> (map.get("server_type").equals("E10") || map.get("server_type").equals("E10_MICRO"))).collect(Collectors.toList());
        if (!E10ServicesList.isEmpty()) {
            cleanE10Services.cleanE10Service(E10ServicesList, PHYSICALLY_DELETE);
        }
        //清理周边应用
        List<Map<String, Object>> AroundServicesList = server_machineList.stream().filter(map -> map.get("server_type").equals("around_server")).collect(Collectors.toList());
        if (!AroundServicesList.isEmpty()) {
            cleanAroundServices.cleanAroundServices(AroundServicesList, PHYSICALLY_DELETE);
        }
        return true;
    }
}
